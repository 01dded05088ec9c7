package com.belriza.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Render and playback performance and result statistics
 */
public class SessionStats {

    // The Android context
    private Context context;

    // Data store, the data record start times
    private Map<String, Long> startTimes;

    // Data store, the data record values
    private Map<String, Object> data;

    /**
     * Creates the data store and records current device information.
     * @param context the Android context
     */
    protected SessionStats(Context context) {
        this.context = context;
        data = new HashMap<String, Object>();
        startTimes = new HashMap<String, Long>();
        // Device and network details are captured once, at construction; context must be non-null.
        recordDeviceInfo();
    }

    /**
     * Starts the timer associated with the provided key.
     * @param key the key for the timer.
     */
    protected void startTimerFor(String key) {
        // Starting the same key again replaces the earlier start time.
        startTimes.put(key, System.currentTimeMillis());
    }

    /**
     * Calculates the elapsed time between the last call to startTimerFor with the same key and
     * stores the duration with the provided key for later retrieval.
     * @param key the key for the timer.
     */
    protected void finishTimerFor(String key) {

        // Finishing a key that was never started does nothing. The start time is kept, so a later
        // finish measures from the same start and overwrites the value; for example, a start at
        // 1000 ms and a finish at 1250 ms store 250.
        Long startTime = startTimes.get(key);
        if(startTime == null) {
            return;
        }

        long duration = System.currentTimeMillis() - startTime;
        data.put(key, duration);
    }

    /**
     * Records information about the current device suitable for tracking rendering issues.
     */
    protected void recordDeviceInfo() {
        data.put("device_name", getDeviceName());

        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without network-state permission a SecurityException skips all network keys.
        try {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null) {
                return;
            }

            String connectivity = info.getTypeName();
            String subtype = info.getSubtypeName();
            if (subtype != null && subtype.length() > 0) {
                // For example, "MOBILE [LTE]"; Wi-Fi usually has no subtype and stays plain.
                connectivity = connectivity + " [" + subtype + "]";
            }

            data.put("connectivity", connectivity);
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifi = manager.getConnectionInfo();
                if (wifi != null && wifi.getSSID() != null) {
                    data.put("ssid", wifi.getSSID());
                }
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // On mobile networks the "ssid" key holds the operator name instead.
                data.put("ssid", manager.getNetworkOperatorName());
            }
        } catch (SecurityException e) {
            // no permission
        }
    }

    /**
     * @return the device name
     */
    protected String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the manufacturer when the model already begins with it; the check is
        // case-sensitive.
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * @return the internal data store.
     */
    protected Map<String, Object> getStats() {
        // Returns the live map rather than a copy, so timers finished later still appear in it.
        return data;
    }
}
