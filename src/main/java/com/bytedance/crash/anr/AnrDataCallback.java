/*
 * Holds only the nested result sink, through which an analysis passes plain string pairs, split
 * into standard and custom results.
 */
package com.bytedance.crash.anr;

/**
 * Receives what the ANR analysis found.
 */
public interface AnrDataCallback {

    /**
     * Takes the keys of an attribution, e.g. "any_key" and "anr_key_detail". Values may be null.
     */
    interface AnrAnalyzeResult {
        void addResult(String key, String value);

        void addCustomResult(String key, String value);
    }
}
