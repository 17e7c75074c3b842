package com.landaza.generic.manager;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.landaza.generic.interfaces.GetUrlCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();
    private final GetUrlCallback callback = new GetUrlCallback() {
        @Override
        public void onUrlFound(String url) {
            answers.add(url);
        }

        @Override
        public void onError(String message, int code) {
            answers.add(code + " " + message);
        }
    };

    @Test
    public void job1KeyWithDefaultIsAnsweredAtOnce() {
        DnsManager.getInstance().findUrlFromDns(context, DnsManager.SERVER_URL, callback);
        assertEquals("https://www.customer-site.example/", answers.get(0));
    }
}
