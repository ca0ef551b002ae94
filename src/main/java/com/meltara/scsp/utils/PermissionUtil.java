/*
 * Each check asks ContextCompat whether the app holds one permission now; nothing is requested, so
 * false only reports the current grant state.
 */
package com.meltara.scsp.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Whether the app holds the permissions that the telephony helpers need.
 */
public class PermissionUtil {

    /** Fine or coarse location. */
    public static boolean checkLocationPermission(Context context) {
        // The || short-circuits: coarse location is checked only when fine location is not
        // granted.
        return granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || granted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean checkReadPhoneStatePermission(Context context) {
        return granted(context, Manifest.permission.READ_PHONE_STATE);
    }

    private static boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
