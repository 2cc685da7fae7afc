/*
 * Builds tracking requests and sends them in the background. init fills the static context,
 * visitor id, screen size and base URL. Each public tracker returns at once while context is null,
 * then asks newRequest for a URI with the shared parameters and hands it to send. setUser may run
 * at any time: newRequest reads the user id once per request, and only a non-empty id is sent.
 * Calls made before init are dropped, not queued.
 */
package org.calladex.messenger2.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.calladex.messenger2.BuildConfig;
import org.calladex.messenger2.config.Constants;
import org.calladex.messenger2.models.User;

/**
 * Reports screen views and events to the Matomo tracker at Constants.MATOMO_URL with plain HTTP
 * GET requests of the Matomo tracking API, sent one after another on a background thread.
 * Failures are only logged. Nothing is sent before init.
 */
public class AnalyticsUtils {

    private static final String TAG = "calladex/fhchat";
    private static final String PREFS_NAME = "matomo_prefs";

    /**
     * With one thread, requests go out in the order they were queued. A slow request holds up the
     * ones behind it, for up to the 10 second connect and read timeouts.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Random random = new Random();

    /**
     * Only the application context is kept, so this static field does not hold on to an activity.
     */
    private static Context context;
    private static String visitorId;
    private static String resolution;
    private static String baseUrl;
    /**
     * volatile because setUser and the threads that build requests may differ, and each request
     * should see the latest user.
     */
    private static volatile String userId;

    /**
     * Loads (or creates once) the 16 hex digit visitor id kept across launches.
     */
    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        visitorId = prefs.getString("visitor_id", null);
        if (visitorId == null) {
            // A UUID without its hyphens has 32 hex digits; the first 16 are kept.
            visitorId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            prefs.edit().putString("visitor_id", visitorId).apply();
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example "1080x2400", sent as the res parameter.
        resolution = metrics.widthPixels + "x" + metrics.heightPixels;
        // Each tracked URL is this value plus a path. For example, a screen path "posts/42" is
        // reported under the package name followed by "/posts/42".
        baseUrl = "https://" + context.getPackageName();
    }

    /**
     * A null user stops sending a user id.
     */
    public static void setUser(User user) {
        userId = user != null ? user.getId() : null;
    }

    /**
     * Tracks the first launch of each app version as the Matomo "Application / downloaded" event.
     */
    public static void trackAppDownload() {
        // Before init, the version flag is not written, so a call after init still reports this
        // version.
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The key includes the version code, so each new version is reported once.
        String key = "downloaded_" + BuildConfig.VERSION_CODE;
        if (prefs.getBoolean(key, false)) return;
        // The flag is saved before the request is sent, so a request that fails is not retried on
        // a later launch.
        prefs.edit().putBoolean(key, true).apply();

        Uri.Builder builder = newRequest("/" + BuildConfig.VERSION_CODE)
                .appendQueryParameter("e_c", "Application")
                .appendQueryParameter("e_a", "downloaded")
                .appendQueryParameter("e_n", BuildConfig.VERSION_NAME);
        send(builder);
    }

    /**
     * path is the screen's app path ("posts/<postId>"), title its readable name.
     */
    public static void logScreenView(String path, String title) {
        if (context == null) return;
        Uri.Builder builder = newRequest("/" + path)
                .appendQueryParameter("action_name", title);
        send(builder);
    }

    public static void log(String eventName) {
        log(eventName, null);
    }

    /**
     * Sends an event with the name as action; the bundle's entries go along as the event name,
     * written "key=value" and joined with "&".
     */
    public static void log(String eventName, Bundle params) {
        if (context == null) return;
        Uri.Builder builder = newRequest("/event/" + eventName)
                .appendQueryParameter("e_c", "event")
                .appendQueryParameter("e_a", eventName);
        // For example, a bundle holding type "photo" and count 2 gives "type=photo&count=2", in
        // the bundle's key order. appendQueryParameter encodes the "&", so the result stays one
        // e_n value.
        if (params != null && !params.isEmpty()) {
            StringBuilder name = new StringBuilder();
            for (String key : params.keySet()) {
                if (name.length() > 0) name.append('&');
                name.append(key).append('=').append(params.get(key));
            }
            builder.appendQueryParameter("e_n", name.toString());
        }
        send(builder);
    }

    private static Uri.Builder newRequest(String path) {
        // rec=1 asks the tracker to record the hit, send_image=0 asks for a response with no image
        // body, and rand gives each URL a unique value so no cache answers it.
        Uri.Builder builder = Uri.parse(Constants.MATOMO_URL).buildUpon()
                .appendQueryParameter("idsite", String.valueOf(Constants.MATOMO_SITE_ID))
                .appendQueryParameter("rec", "1")
                .appendQueryParameter("apiv", "1")
                .appendQueryParameter("send_image", "0")
                .appendQueryParameter("_id", visitorId)
                .appendQueryParameter("url", baseUrl + path)
                .appendQueryParameter("res", resolution)
                .appendQueryParameter("lang", Locale.getDefault().toLanguageTag())
                .appendQueryParameter("rand", String.valueOf(random.nextInt(Integer.MAX_VALUE)));
        // The volatile field is read once, so the check and the appended value are the same even
        // if setUser runs in between.
        String uid = userId;
        if (uid != null && !uid.isEmpty()) {
            builder.appendQueryParameter("uid", uid);
        }
        return builder;
    }

    private static void send(Uri.Builder builder) {
        // The URL is built on the calling thread, so each request holds the user and values from
        // the moment it was logged.
        final String requestUrl = builder.build().toString();
        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(requestUrl).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // Reading the status code sends the request. The body is never read, and any code
                // below 400, redirects included, counts as success.
                int code = connection.getResponseCode();
                if (code >= 400) {
                    Log.e(TAG, "Matomo tracking request failed with HTTP " + code);
                }
            } catch (Exception e) {
                Log.e(TAG, "Matomo tracking request failed: " + e.toString());
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }
}
