package com.torderel.android.util;

import org.json.JSONObject;

/**
 * Helpers for reading optional values from server JSON.
 */
public class JsonUtils {

    /**
     * The string under key, or null when the key is missing or holds JSON null (where
     * JSONObject.optString would give "" or "null").
     */
    public static String optStringOrNull(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return null;
        }
        return json.optString(key, null);
    }
}
