package com.tordetec.appsponsorsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Fire-and-forget event reporting: each call builds one URL from the event name and parameters and
 * hands it to a background task, with no result returned to the caller.
 */
public class Tracker {
    // Enabling INTERNAL_TESTING mode
    private static final boolean INTERNAL_TESTING = true;

    private static final String TRACKING_URL = "t.dev02.manage.com";
    private static final String MNG_TRACKING_URL = "t.manage.com";

    // For internal testing
    private static final String MNG_TEST_TRACKING_URL = "t.dev02.manage.com";

    private static boolean firstRun = false; // true if app has never run successfully
    private static final String KEY_PREVIOUSLY_RUN = "MNG_KEY_PREVIOUSLY_RUN";

    /**
     * Call this method whenever you want to track an event
     * @param event A distinct string which identifies a key event
     * @param context
     */
    public static void logEvent(Context context, String event)
    {
        logEvent(context, event, null, null);
    }

    /**
     * @param event A distinct string which identifies a key event
     * @param context
     * @param eventInt An integer value to expand the usage or value for an event (use, e.g., to track score, location id, item id, price tracking, etc.)
     * @param extras Additional parameters
     */
    public static void logEvent(Context context, String event, String eventInt, Hashtable<String, String> extras)
    {
        // Use the android id as the user identifier
        String uhID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Build basic query
        String baseURLString = "https://" + MNG_TEST_TRACKING_URL + "/%s";

        // The event name is inserted as the path segment without encoding; only the parameters
        // built below are URL-encoded.
        baseURLString = String.format(Locale.US, baseURLString, event);

        // Convert additional parameters to URI encoded string
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        // The Android ID is always the first parameter, so it leads the encoded query string.
        params.add(new BasicNameValuePair("_uh_android_id", uhID));

        // eventInt is sent only when non-null, under the "_uh_" key.
        if (eventInt != null) {
            params.add(new BasicNameValuePair("_uh_", eventInt));
        }

        if (extras != null) {
            // Hashtable allows no null keys or values, so every extra has both; its iteration
            // order is unspecified, so extras follow the fixed parameters in any order.
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
        }
        // For example, ID "abc" and eventInt "5" give "_uh_android_id=abc&_uh_=5".
        String paramsString = URLEncodedUtils.format(params, "utf-8");
        String urlString = baseURLString + "?" + paramsString;

        // Network work runs off the calling thread; logEvent returns before any connection is
        // opened.
        new AsyncTask<String, Void, Void>() {
            @Override
            public Void doInBackground(String... urls) {
                String urlString = urls[0];
                System.out.println(urlString);
                // Check Android version. If less than 2.2, disable HTTP connection pooling
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                    // This is a process-wide property, so it affects every later HTTP connection
                    // in the app, and it is set only below API level 8.
                    System.setProperty("http.keepAlive", "false");
                }
                HttpURLConnection urlConnection = null;
                try {
                    urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
                    if (urlConnection == null)
                        return null;
                    // Reading the status sends the GET.
                    urlConnection.getResponseCode();

                } catch (IOException e) {

                } finally {
                    // Released whether or not the request threw; the IOException is swallowed so a
                    // failed report never reaches the caller.
                    if (urlConnection != null) urlConnection.disconnect();
                }

                return null;
            }
        }.execute(urlString);
    }

    /**
     * @param event A distinct string which identifies a key event
     * @param context
     */
    public static void logOnFirstInstall(Context context, String event)
    {
        logOnFirstInstall(context, event, null, null);
    }

    /**
     * @param event A distinct string which identifies a key event
     * @param context
     * @param eventInt An integer value to expand the usage or value for an event (use, e.g., to track score, location id, item id, price tracking, etc.)
     * @param extras Additional parameters
     */
    public static void logOnFirstInstall(Context context, String event, String eventInt, Hashtable<String, String> extras)
    {
        SharedPreferences prefs = context.getSharedPreferences(
                "ManageTracker", Context.MODE_PRIVATE);

        // The stored flag is read only while firstRun is false; a missing key counts as never run,
        // so the event is logged.
        if (firstRun || (firstRun = !prefs.getBoolean(KEY_PREVIOUSLY_RUN, false)) ) {
            logEvent(context, event, eventInt, extras);
            prefs.edit().putBoolean(KEY_PREVIOUSLY_RUN, true).apply();
            // Reset after logging, so the next call decides again from the stored preference.
            firstRun = false;
        }
    }
}
