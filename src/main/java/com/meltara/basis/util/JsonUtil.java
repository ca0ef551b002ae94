package com.meltara.basis.util;

import org.json.JSONObject;

/**
 * JSON field readers that give a default (0, "") for a missing, null or mistyped field instead of
 * throwing.
 */
public class JsonUtil {

    public static int jsonToInt(JSONObject json, String key) {
        return json == null ? 0 : json.optInt(key);
    }

    public static String jsonToString(JSONObject json, String key) {
        return json == null || json.isNull(key) ? "" : json.optString(key);
    }
}
