/*
 * Passes info, warning and error lines unchanged to android.util.Log under the caller's tag.
 */
package com.zaltatro.cast.common;

import android.util.Log;

/**
 * The cast SDK's log, written to android.util.Log.
 */
public final class Logger {

    private Logger() {
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
