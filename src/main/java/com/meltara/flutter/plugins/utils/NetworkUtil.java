/*
 * Works out the device's current mobile data network type as a TelephonyManager type code,
 * reporting 20 for 5G when the service state shows NR. getNetWorkType asks for the default data
 * subscription's type through a reflected per-subscription method and falls back to
 * getNetworkType. An LTE result then goes to adjustNetworkType. On Android 10 and up, with
 * READ_PHONE_STATE granted, that method reads the ServiceState the same way and checks its text
 * for nrState. getSubId supplies the default data subscription from API 24 onward.
 */
package com.meltara.flutter.plugins.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * 网络相关工具类
 *
 */

public class NetworkUtil {

    /**
     * Matches TelephonyManager.NETWORK_TYPE_NR.
     */
    public static final int NETWORK_TYPE_NR = 20;
    public static final int SDK_VERSION_Q = 29;


    /**
     * 网络类型
     */
    @SuppressWarnings("ResourceType")
    public static int getNetWorkType(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // 0 is NETWORK_TYPE_UNKNOWN. It is returned when every lookup fails, and a 0 from the
        // reflected call triggers the plain getNetworkType fallback.
        int type = 0;

        try {
            int subId = getSubId();

            if (subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                type = telephonyManager.getNetworkType();
            } else {
                try {

                    // Any failure here, such as a missing method or denied access, is caught and
                    // leaves type at 0.
                    Method getDataNetworkTypeMethod = TelephonyManager.class.getDeclaredMethod("getDataNetworkType", int.class);
                    getDataNetworkTypeMethod.setAccessible(true);

                    type = (int) getDataNetworkTypeMethod.invoke(telephonyManager, subId);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

                if (type == 0) {
                    type = telephonyManager.getNetworkType();
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }

        // Only LTE is checked further, since 5G non-standalone connections report LTE as their
        // network type.
        if (type == TelephonyManager.NETWORK_TYPE_LTE) {
            type = adjustNetworkType(context, type);
        }

        return type;
    }

    private static int adjustNetworkType(Context context, int type) {

        if (Build.VERSION.SDK_INT >= SDK_VERSION_Q) {
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                try {

                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                    ServiceState serviceState = null;

                    int subId = getSubId();

                    if (subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                        serviceState = telephonyManager.getServiceState();
                    } else {
                        try {
                            Method getServiceStateForSubscriberMethod = TelephonyManager.class.getDeclaredMethod("getServiceStateForSubscriber", int.class);
                            getServiceStateForSubscriberMethod.setAccessible(true);
                            // If this returns null or throws, the default getServiceState below is
                            // used instead.
                            serviceState = (ServiceState) getServiceStateForSubscriberMethod.invoke(telephonyManager, subId);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                        if (serviceState == null) {
                            serviceState = telephonyManager.getServiceState();
                        }
                    }

                    if (serviceState != null) {
                        // Matching works on the text of ServiceState.toString(), so it depends on
                        // that text containing "nrState=NOT_RESTRICTED" or "nrState=CONNECTED".
                        if (isServiceStateFiveGAvailable(serviceState.toString())) {
                            type = NETWORK_TYPE_NR;
                        }
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        }

        return type;
    }

    /**
     * Below API 24 this returns INVALID_SUBSCRIPTION_ID, which sends callers to the plain
     * TelephonyManager calls.
     */
    private static int getSubId() {

        int subId = SubscriptionManager.INVALID_SUBSCRIPTION_ID;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            subId = SubscriptionManager.getDefaultDataSubscriptionId();
        }

        return subId;

    }

    /**
     * Null or empty text yields false.
     */
    private static boolean isServiceStateFiveGAvailable(String serviceInfo) {
        boolean result = false;
        if (!TextUtils.isEmpty(serviceInfo)) {
            if (serviceInfo.contains("nrState=NOT_RESTRICTED") ||
                    serviceInfo.contains("nrState=CONNECTED")) {
                result = true;
            }
        }
        return result;
    }
}
