package com.meltara.flutter.plugins.utils

import android.telephony.TelephonyManager
import com.blankj.utilcode.util.NetworkUtils

/**
 * Network generations as numbers: 2 to 5 for 2G to 5G, 0 for none or unknown.
 */
object Utils {

    /**
     * The generation of the active connection; 0 on Wi-Fi, Ethernet or none.
     */
    fun networkType(): Int = when (NetworkUtils.getNetworkType()) {
        NetworkUtils.NetworkType.NETWORK_5G -> 5
        NetworkUtils.NetworkType.NETWORK_4G -> 4
        NetworkUtils.NetworkType.NETWORK_3G -> 3
        NetworkUtils.NetworkType.NETWORK_2G -> 2
        else -> 0
    }

    /**
     * The generation of the mobile network that the default data SIM is on (NetworkUtil), whichever
     * connection is active.
     */
    fun mobileType(): Int = when (NetworkUtil.getNetWorkType(com.blankj.utilcode.util.Utils.getApp())) {
        // The mobile type is read even while Wi-Fi carries the traffic. Any type not listed here,
        // including unknown, gives 0.
        TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA,
        TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM -> 2
        TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A,
        TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA,
        TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_HSPAP,
        TelephonyManager.NETWORK_TYPE_TD_SCDMA -> 3
        // IWLAN is counted as 4.
        TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN -> 4
        // NR is matched by NetworkUtil's own constant, not by TelephonyManager's.
        NetworkUtil.NETWORK_TYPE_NR -> 5
        else -> 0
    }
}
