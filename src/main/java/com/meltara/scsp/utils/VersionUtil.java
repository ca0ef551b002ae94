/*
 * Removes the dots and parses the rest, so "1.10.2" becomes 1102; an empty or null string gives 0
 * and non-digits throw NumberFormatException.
 */
package com.meltara.scsp.utils;

import android.text.TextUtils;

public class VersionUtil {
    public static int getVersionCode(String sdkVersion) {
        if (TextUtils.isEmpty(sdkVersion)) {
            return 0;
        }
        return Integer.parseInt(sdkVersion.replaceAll("\\.", ""));
    }
}
