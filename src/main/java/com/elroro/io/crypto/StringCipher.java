/*
 * Shifts characters by a cyclic integer key table to encode and decode strings, and adds small
 * helpers: blank checks, JSON string reads with a fallback, joining, and a reflective lookup of an
 * Android Context whose class and method names are decoded at runtime. Encode and decode share the
 * static keys table, so a string only round-trips while the table holds the same values.
 */
package com.elroro.io.crypto;

import android.content.Context;

import org.json.JSONObject;

import java.lang.reflect.Method;

public class StringCipher {

    /**
     * Used cyclically: character i is shifted by keys[i % keys.length]; any exception in encode or
     * decode is caught and yields an empty string.
     */
    public static int[] keys = {};

    public static String decode(String enc_str) {
        if(isBlank(enc_str)) return "";
        if(!enc_str.startsWith("") || !enc_str.endsWith("")) return "";
        StringBuilder input = new StringBuilder(enc_str);
        // Only the characters between the first and the last are shifted back.
        input.deleteCharAt(0);
        input.deleteCharAt(input.length() - 1);
        char[] ca = input.toString().toCharArray();
        StringBuilder res_str = new StringBuilder();
        try {
            for(int i = 0; i < ca.length; ++i) {
                res_str.append((char)(ca[i] - keys[i % keys.length]));
            }
            return res_str.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    public static String encode(String source) {
        StringBuilder res_str = new StringBuilder();
        res_str.append("");
        char[] ca = source.toCharArray();
        try {
            for(int i = 0; i < ca.length; ++i) {
                // Example with keys {3, 5}: "abc" becomes 'd', 'g', 'f'; decode subtracts the same
                // amounts in the same order.
                res_str.append((char)(ca[i] + keys[i % keys.length]));
            }
            res_str.append("");
            return res_str.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    public static boolean isBlank(String s) {
        if (s == null)
            return true;
        if (s.trim().length() == 0) {
            return true;
        }
        return false;
    }

    public static String optString(JSONObject json, String key, String fallback) {
        try {
            if (!json.has(key)) return fallback;
            return json.getString(key);
        } catch (Exception ex) {
            ex.printStackTrace();
            return fallback;
        }
    }

    public static Context getAppContext() {
        try {
            Class<?> clazz = Class.forName(StringCipher.decode(""));
            Method method = clazz.getMethod(StringCipher.decode(""));
            // Passing the class as receiver only works for a static method; the returned object
            // then gives the Context through a second no-argument call, and any failure returns
            // null.
            Object instance = method.invoke(clazz);
            return (Context) instance.getClass().getMethod(StringCipher.decode("")).invoke(instance);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String join(String[] array) {
        String result = "";
        if (array != null && array.length > 0) {
            for (String element : array) {
                result += element + "";
            }
            // Removes one trailing character from the concatenation; a null or empty array returns
            // an empty string.
            if (result.length() > 0)
                result = result.substring(0, result.length() - 1);
        }
        return result;
    }

}
