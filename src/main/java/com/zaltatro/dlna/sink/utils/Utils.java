/*
 * Helpers for the DLNA sink: a device UDN kept in SharedPreferences, and conversion between
 * milliseconds and the H:MM:SS text of DLNA time fields. The test's RelTime and Seek Target values
 * use this text form.
 */
package com.zaltatro.dlna.sink.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.UUID;

public final class Utils {

    private static final String PREFS = "dlna_sink";
    private static final String KEY_UUID = "device_uuid";

    private Utils() {
    }

    /**
     * "uuid:" and an id made once per install and kept in SharedPreferences, so the device keeps
     * its UDN across starts.
     */
    public static synchronized String getDeviceUDN(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_UUID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply() writes to disk later, but the in-memory value changes at once, so the next
            // call already reads it.
            prefs.edit().putString(KEY_UUID, id).apply();
        }
        return "uuid:" + id;
    }

    /**
     * Milliseconds to "HH:MM:SS", rounding down to the second. For example 90500 gives
     * "00:01:30".
     */
    public static String changeToTime(long ms) {
        long seconds = ms / 1000;
        // Hours do not wrap: 3725000 ms is 3725 s, giving "01:02:05", and 100 hours prints
        // "100:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * "H:MM:SS[.fff]" to milliseconds. For example "00:00:30" gives 30000 and "0:01:02.5" gives
     * 62500. Fewer fields are read as the lower ones, so "30" is 30 seconds.
     */
    public static long changeToTimestamp(String time) {
        String[] parts = time.trim().split(":");
        double seconds = 0;
        for (String part : parts) {
            // Each field multiplies the total so far by 60, so "1:02:03" gives 1, then 62, then
            // 3723 s. A blank or non-numeric field makes parseDouble throw NumberFormatException,
            // so "" throws.
            seconds = seconds * 60 + Double.parseDouble(part);
        }
        // Rounds half up to whole milliseconds, so "0:00:00.0004" gives 0.
        return Math.round(seconds * 1000);
    }
}
