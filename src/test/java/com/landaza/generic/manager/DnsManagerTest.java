/*
 * Robolectric tests that start a local dnsmasq serving TXT records, ask DnsManager for a key, and
 * collect everything the shared callback reports into a list. Each lookup waits until AsyncTask's
 * serial executor has drained past the refresh, then runs the main looper so that posted results
 * reach the callback. The list belongs to the test instance, so calls within one test add to it
 * until it is cleared.
 */
package com.landaza.generic.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.landaza.generic.R;
import com.landaza.generic.interfaces.GetUrlCallback;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the jobs against dnsmasq on 127.0.0.1:5354 (surefire's -Ddns.server). DnsManager's cache is static
 * and a refresh overwrites the defaults it holds, so job 1, which needs the built-in defaults, runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DnsManagerTest {
    private static Process dnsmasq;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();
    /**
     * Errors are stored as "code message" so that assertions can compare the code prefix alone.
     */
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

    @BeforeClass
    public static void startDnsServer() throws Exception {
        // Each TXT record is written as key|value, and the keyOnlyUrl record has no value part.
        dnsmasq = new ProcessBuilder("dnsmasq", "--keep-in-foreground", "--conf-file=/dev/null", "--pid-file=",
                "--port=5354", "--listen-address=127.0.0.1", "--bind-interfaces", "--no-resolv", "--no-hosts",
                "--txt-record=dns-root.example,serverUrl|https://dns.customer-site.example/",
                "--txt-record=dns-root.example,dnsOnlyUrl|https://only.customer-site.example/",
                "--txt-record=dns-root.example,keyOnlyUrl").inheritIO().start();
        // Polls with a TCP connect until dnsmasq listens: 51 tries, 100 ms apart, which is about
        // five seconds, and the last failure is rethrown.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", 5354)) {
                return;
            } catch (Exception e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopDnsServer() throws Exception {
        // Waiting after destroy makes sure the server has exited, so the port is released when the
        // class finishes.
        dnsmasq.destroy();
        dnsmasq.waitFor();
    }

    private List<String> find(String key) throws InterruptedException {
        DnsManager.getInstance().findUrlFromDns(context, key, callback);
        // The refresh runs on AsyncTask's serial executor: once a later task runs, its result is posted
        CountDownLatch refreshed = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(refreshed::countDown);
        assertTrue(refreshed.await(60, TimeUnit.SECONDS));
        // Runs the queued main-looper messages, which is where the callback results are delivered.
        shadowOf(Looper.getMainLooper()).idle();
        return answers;
    }

    @Test
    public void job1KeyWithDefaultIsAnsweredAtOnceThenFromDns() throws Exception {
        // The first lookup is expected to produce exactly one entry, the built-in default, even
        // though a refresh is also queued.
        assertEquals("[https://www.customer-site.example/]", find(DnsManager.SERVER_URL).toString());
        answers.clear();
        assertEquals("[https://dns.customer-site.example/]", find(DnsManager.SERVER_URL).toString());
        answers.clear();
        // A default that the DNS records lack outlives the refresh
        assertEquals("[https://www.customer-site.example/page.php?id=-200]", find(DnsManager.MY_ACCOUNT_URL).toString());
    }

    @Test
    public void job2KeyOnlyInDnsIsAnsweredWithoutQuotes() throws Exception {
        assertEquals("[https://only.customer-site.example/]", find("dnsOnlyUrl").toString());
    }

    @Test
    public void job3MissingKeyIsReportedOnlineAndOffline() throws Exception {
        String missing = context.getString(R.string.dns_missing_url, "noSuchUrl", "dns-root.example");
        // A key absent from the records is expected to give code -2, with a message naming both
        // the key and the root domain.
        assertEquals("[-2 " + missing + "]", find("noSuchUrl").toString());
        answers.clear();
        // With no active network info, the same lookup is expected to give code -1 with the
        // no-internet message instead.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        String offline = context.getString(R.string.networking_noInternet_message);
        assertEquals("[-1 " + offline + "]", find("noSuchUrl").toString());
    }

    @Test
    public void recordWithOnlyKeyIsMissing() throws Exception {
        // Only the code is checked, taken as the text before the first space.
        assertEquals("-2", find("keyOnlyUrl").get(0).split(" ")[0]);
    }
}
