package com.meltara.basis.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Network type and carrier of the device.
 */
public class NetUtil {

    /**
     * The active network: -1 none, 0 another kind, 1 mobile, 2 Wi-Fi, 3 Ethernet.
     */
    public static int getNetType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                return 1;
            case ConnectivityManager.TYPE_WIFI:
                return 2;
            case ConnectivityManager.TYPE_ETHERNET:
                return 3;
            default:
                return 0;
        }
    }

    public static class Mobile {

        /**
         * The SIM's carrier by its MCC+MNC: 1 China Mobile, 2 China Telecom, 3 China Unicom,
         * 0 any other or none.
         */
        public static int getOperator(Context context) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String mccMnc = tm == null ? null : tm.getSimOperator();
            if (mccMnc == null) {
                return 0;
            }
            switch (mccMnc) {
                case "46000":
                case "46002":
                case "46004":
                case "46007":
                case "46008":
                    return 1;
                case "46003":
                case "46005":
                case "46011":
                    return 2;
                case "46001":
                case "46006":
                case "46009":
                    return 3;
                default:
                    return 0;
            }
        }
    }
}
