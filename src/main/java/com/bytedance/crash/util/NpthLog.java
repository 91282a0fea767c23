/*
 * Thin wrappers over android.util.Log; w always logs under TAG, while i and e take the caller's
 * tag.
 */
package com.bytedance.crash.util;

import android.util.Log;

/**
 * Log of the crash service.
 */
public class NpthLog {
    public static final String TAG = "npth";

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
