package com.meltara.scsp.utils;

import android.content.Context;

import java.net.NetworkInterface;

/**
 * Network helpers of the scsp layer.
 */
public class NetUtil {

    /**
     * The device's hardware MAC as "AA:BB:CC:DD:EE:FF", from eth0 or else wlan0; null when neither
     * has one.
     */
    public static String getUniqueMac(Context context) {
        for (String name : new String[]{"eth0", "wlan0"}) {
            try {
                NetworkInterface nif = NetworkInterface.getByName(name);
                byte[] mac = nif == null ? null : nif.getHardwareAddress();
                if (mac != null && mac.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
                    }
                    return sb.toString();
                }
            } catch (Exception e) {
                SLog.e("NetUtil", "getUniqueMac " + name + ": " + e);
            }
        }
        return null;
    }

    /**
     * getUniqueMac as a number (the MAC's 48 bits, never negative); 0 without a MAC.
     */
    public static long getUniqueMacNum(Context context) {
        String mac = getUniqueMac(context);
        return mac == null ? 0 : Long.parseLong(mac.replace(":", ""), 16);
    }
}
