/*
 * A single static put that swallows JSONException, which put throws for input such as a NaN
 * number, so serializers can chain puts without try blocks.
 */
package com.bytedance.crash.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    /**
     * Puts value under key, ignoring a JSONException, and returns json for chaining.
     */
    public static JSONObject jsonPutWithCatch(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
