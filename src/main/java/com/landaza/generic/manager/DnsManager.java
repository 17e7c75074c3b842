/*
 * Resolves named service URLs by reading TXT records of a DNS name and keeping them in a static
 * key-to-URL map that is seeded with built-in defaults. A caller asks for a key with a callback; a
 * cached value is delivered at once, and a background lookup always runs to refresh the map. The
 * lookup parses each "key|value" record into the map. Its result reaches the callback on the main
 * thread, which merges it into the cache and reports the URL or an error. getInstance must run
 * before lookups for the defaults to be present.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * Prend en charge les requêtes DNS
 **/

public class DnsManager {
    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String SERVER_URL = "serverUrl";
    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";
    private static DnsManager instance;
    /**
     * The number of extra attempts after the first, so a lookup that keeps returning nothing makes
     * up to 11 DNS queries in total.
     */
    private static final int retryCount = 10;
    /**
     * Static and shared by every caller; entries are only added or overwritten, never removed.
     */
    private static Map<String, String> cache = new HashMap<>();

    static private class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {
        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback refreshDnsCallback) {
            mRefreshDnsCallback = refreshDnsCallback;
        }

        /**
         * Gives an empty map when the name is null or the lookup returns null. Otherwise each
         * record becomes one map entry, and a later record with the same key overwrites an earlier
         * one.
         */
        protected Map<String, String> doInBackground(Pair<Context, String>... params) {
            String dnsName = params[0].second;
            if (dnsName == null) {
                return new HashMap<>();
            }
            List<String> txtRecords = lookupForTXT(params[0].first, dnsName, retryCount);
            if (txtRecords == null) {
                return new HashMap<>();
            }
            //List to Map
            Map<String, String> urlsMap = new HashMap<>();
            String[] txt;
            for (String txtRecord : txtRecords) {
                //DNS returns the TXT value with double quotes around it
                txt = (txtRecord.replace("\"", "")).split("\\|");
                // A record made only of separators, such as "|", splits into zero pieces because
                // Java drops trailing empty strings.
                if (txt.length < 1) {
                    Log.e("DNS", "Incorrect record format : " + txtRecord);
                } else if (txt.length < 2) { //only a key: store it with an empty value
                    urlsMap.put(txt[0], "");
                } else {
                    urlsMap.put(txt[0], txt[1]);
                }
            }
            return urlsMap;
        }

        protected void onPostExecute(Map<String, String> result) {
            super.onPostExecute(result);
            // Runs on the UI thread after doInBackground, so the callback may touch the UI.
            mRefreshDnsCallback.onRefreshFinished(result);
        }

        /**
         * Recursive retry: each call queries once and calls itself with retryCount - 1 while
         * nothing has been collected. With retryCount 10 an empty answer gives calls at 10, 9, …
         * 0. Exceptions are logged and treated as an empty result, so they also trigger a retry.
         */
        private List<String> lookupForTXT(final Context ctx, final String searchedDomName, int retryCount) {
            Log.i("DNS", "performLookup for " + searchedDomName);
            // Names of three characters or fewer return null without querying, and doInBackground
            // maps that to an empty map.
            if (searchedDomName.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }
            final List<String> txtEntries = new ArrayList<>();
            // A new Cache is made for each attempt and cleared afterwards, so a retry cannot reuse
            // an answer stored by a previous attempt.
            Cache lookupCache = new Cache();
            try {
                Lookup lookup = new Lookup(searchedDomName, Type.TXT);
                SimpleResolver simpleResolver = new SimpleResolver();
                // Queries go over TCP rather than UDP.
                simpleResolver.setTCP(true);
                lookup.setCache(lookupCache);
                lookup.setResolver(simpleResolver);
                LookupExtKt.prepare(lookup, ctx);
                // run() may return null when there are no answers; the null check keeps txtEntries
                // empty in that case so the retry applies.
                Record[] records = lookup.run();
                if (records != null) {
                    Log.i("DNS", "Number of records found: " + records.length);
                    for (Record r : records) {
                        Log.i("DNS", r.rdataToString());
                        txtEntries.add(r.rdataToString());
                    }
                }
            } catch (TextParseException e) {
                Log.i("DNS", "TextParseException: " + e.toString());
            } catch (UnknownHostException e) {
                Log.i("DNS", "Resolver not found: " + e.toString());
            } catch (Exception e) {
                Log.i("DNS", "UnknownException: " + e.getMessage());
            }
            lookupCache.clearCache();
            // Retry while nothing was found
            return txtEntries.isEmpty() && retryCount > 0 ? lookupForTXT(ctx, searchedDomName, retryCount - 1) : txtEntries;
        }
    }

    private DnsManager() {
    }

    /**
     * Lazily creates the single instance and seeds the defaults only on that first call. Later
     * refreshes can then overwrite them.
     */
    public static DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return instance;
    }

    /**
     * The callback can fire at most once per call. It fires synchronously when the key already has
     * a non-empty cached value, otherwise later from the DNS result. Even on a cache hit, the
     * lookup still runs and refreshes the shared map.
     */
    public void findUrlFromDns(final Context context, final String urlKey, final GetUrlCallback callback) {
        // `finalCompletionCalled` is true if callback completion was called from this stack (url found in cache)
        // So we can know if we called the callback from cache, or from the DNS refresh callback
        Boolean finalCompletionCalled = false;
        // Verify if url exists in cache
        if (!TextUtils.isEmpty(cache.get(urlKey))) {
            // Url exists in cache, notify callback, and then [finalCompletionCalled] is true
            finalCompletionCalled = true;
            callback.onUrlFound(cache.get(urlKey));
        }

        // A Java anonymous class can only capture effectively final locals, hence this copy.
        final Boolean finalCompletionCalledfinal = finalCompletionCalled;
        RefreshDnsCallback refreshDnsCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> result) {
                // The whole DNS result is merged only when it holds a non-empty value for the
                // requested key. Otherwise nothing from this lookup is cached, including other
                // keys.
                if (result.containsKey(urlKey) && !TextUtils.isEmpty(result.get(urlKey))) {
                    updateCache(result);

                    // Call completion
                    // Verify if we already called callback from current stack (when url was found within cache)
                    if (!finalCompletionCalledfinal) {
                        callback.onUrlFound(result.get(urlKey));
                    }
                } else {
                    // Verify if we already called callback from current stack (when url was found within cache)
                    if (!finalCompletionCalledfinal) {
                        // Error codes distinguish the cases: -2 when online but the key is missing
                        // or empty in DNS, -1 when there is no connection.
                        if (NetworkUtils.isConnected(context)) {
                            callback.onError(context.getString(R.string.dns_missing_url, urlKey, "dns-root.example"), -2);
                        } else {
                            callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                        }
                    }
                }
            }
        };
        // Always queries the same fixed name, whatever urlKey is; urlKey only selects which entry
        // to report.
        new DnsSpotifyAsyncTask(refreshDnsCallback).execute(new Pair<>(context, "dns-root.example"));
    }

    /**
     * Builds the built-in URL set and merges it through updateCache, so the defaults sit alongside
     * values already in the map.
     */
    private static void addDefaultUrlsToCache() {
        Map<String, String> result = new HashMap<>();
        if (!TextUtils.isEmpty("https://www.customer-site.example/login_site.php#creation?webViewMode=1")) {
            result.put(ACCOUNT_CREATION_URL, "https://www.customer-site.example/login_site.php#creation?webViewMode=1");
        }
        if (!TextUtils.isEmpty("https://www.customer-site.example/gestion/api/v1")) {
            result.put(SERVER_API_URL, "https://www.customer-site.example/gestion/api/v1");
        }
        if (!TextUtils.isEmpty("https://www.customer-site.example/")) {
            result.put(SERVER_URL, "https://www.customer-site.example/");
        }
        if (!TextUtils.isEmpty("https://www.customer-site.example/gestion/api/v1.1")) {
            result.put(SERVER_API_URL_ANONYMOUS, "https://www.customer-site.example/gestion/api/v1.1");
        }
        if (!TextUtils.isEmpty("https://www.customer-site.example/oublie_login.php?webViewMode=1")) {
            result.put(FORGET_PASSWORD_URL, "https://www.customer-site.example/oublie_login.php?webViewMode=1");
        }
        if (!TextUtils.isEmpty("https://www.customer-site.example/meyclub_autoconnect.php")) {
            result.put(MEY_CLUB_URL, "https://www.customer-site.example/meyclub_autoconnect.php");
        }
        if (!TextUtils.isEmpty("https://www.customer-site.example/page.php?id=-200")) {
            result.put(MY_ACCOUNT_URL, "https://www.customer-site.example/page.php?id=-200");
        }
        updateCache(result);
    }

    /**
     * putAll overwrites existing keys, so a DNS value replaces a default with the same key.
     */
    private static void updateCache(Map<String, String> cacheUpdate) {
        cache.putAll(cacheUpdate);
    }
}
