/*
 * Stand-in for the crash service's remote settings (the APM config it fetches from its server),
 * which are not part of this project: every setting answers the default it is given.
 */
package com.bytedance.crash.runtime;

public class ApmConfig {

    /** Milliseconds from which a looper message counts as long. */
    public static int anrAtributeLongMessageTime(int defaultValue) {
        return defaultValue;
    }

    /** Milliseconds from which a looper message counts as very long. */
    public static int anrAtributeLongLongMessageTime(int defaultValue) {
        return defaultValue;
    }
}
