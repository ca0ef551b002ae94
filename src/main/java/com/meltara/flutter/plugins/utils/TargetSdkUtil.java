package com.meltara.flutter.plugins.utils;

import android.content.Context;

public class TargetSdkUtil {

    /**
     * The targetSdkVersion of the app that the context belongs to.
     */
    public static int getTargetSdkVersion(Context context) {
        // This is the target the app declares, not the device's API level (Build.VERSION.SDK_INT);
        // the two can differ.
        return context.getApplicationInfo().targetSdkVersion;
    }
}
