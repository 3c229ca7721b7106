/*
 * Null-safe JSON helpers: parse a string into a JSONObject, and read a string or an int with a
 * default when the object, the key or a usable value is missing.
 */
package com.valtavik.utils;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {

    /**
     * Returns null for null, empty or invalid input instead of throwing.
     */
    public static JSONObject parseString(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            Log.e("[JsonUtils] invalid JSON: " + e.getMessage());
            return null;
        }
    }

    /**
     * A number or boolean value is returned as its text; a JSON null counts as missing.
     */
    public static String getString(JSONObject json, String key, String defaultValue) {
        if (json == null || key == null || json.isNull(key)) {
            return defaultValue;
        }
        return json.optString(key, defaultValue);
    }

    /**
     * A numeric string such as "12" is read as 12; a value that is not a number gives the default.
     */
    public static int getInt(JSONObject json, String key, int defaultValue) {
        if (json == null || key == null || json.isNull(key)) {
            return defaultValue;
        }
        return json.optInt(key, defaultValue);
    }
}
