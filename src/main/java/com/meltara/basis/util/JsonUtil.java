package com.meltara.basis.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON field readers that give a default (0, "", null) for a missing, null or mistyped field
 * instead of throwing.
 */
public class JsonUtil {

    public static int jsonToInt(JSONObject json, String key) {
        return json == null ? 0 : json.optInt(key);
    }

    public static String jsonToString(JSONObject json, String key) {
        return json == null || json.isNull(key) ? "" : json.optString(key);
    }

    public static double jsonToDouble(JSONObject json, String key) {
        return json == null ? 0 : json.optDouble(key, 0);
    }

    public static JSONArray jsonToArra(JSONObject json, String key) {
        return json == null ? null : json.optJSONArray(key);
    }

    public static JSONObject jsonToObject(JSONObject json, String key) {
        return json == null ? null : json.optJSONObject(key);
    }

    public static JSONObject arrayGetObject(JSONArray array, int index) {
        return array == null ? null : array.optJSONObject(index);
    }
}
