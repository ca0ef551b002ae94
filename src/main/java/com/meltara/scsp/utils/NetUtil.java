package com.meltara.scsp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import com.meltara.scsp.SCSP;
import com.meltara.wifiinfo.WifiInfoBean;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Network helpers of the scsp layer.
 */
public class NetUtil {

    /**
     * The device's hardware MAC as "AA:BB:CC:DD:EE:FF", from eth0 or else wlan0; null when neither
     * has one.
     */
    public static String getUniqueMac(Context context) {
        // eth0 is tried first, so a device with both interfaces reports its wired MAC. An
        // interface that throws is logged and the next one is tried.
        for (String name : new String[]{"eth0", "wlan0"}) {
            try {
                NetworkInterface nif = NetworkInterface.getByName(name);
                byte[] mac = nif == null ? null : nif.getHardwareAddress();
                if (mac != null && mac.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        // %02X writes a negative byte as its unsigned value: (byte) -86 gives
                        // "AA".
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
        // A six-byte MAC is 12 hex digits (48 bits), so it fits a long and stays positive.
        // "00:1A:2B:3C:4D:5E" gives 0x001A2B3C4D5E = 112394521950.
        return mac == null ? 0 : Long.parseLong(mac.replace(":", ""), 16);
    }

    /**
     * Only a connected network counts; a connecting or disconnected one reads as none.
     */
    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info : null;
    }

    /**
     * The active network's kind as Android names it: "WIFI", "MOBILE", "ETHERNET"...; null without
     * a connection.
     */
    public static String getNetType() {
        // Uses the SDK's stored context instead of one passed in.
        NetworkInfo info = activeNetwork(SCSP.getContext());
        return info == null ? null : info.getTypeName();
    }

    /**
     * The active network as the speed-test server numbers it: 0 none or another kind, 1 Wi-Fi,
     * 3 Ethernet, and mobile by generation: 2 (2G), 4 (3G), 5 (4G), 6 (5G).
     */
    public static int getNetType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null) {
            return 0;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return 1;
            case ConnectivityManager.TYPE_ETHERNET:
                return 3;
            case ConnectivityManager.TYPE_MOBILE:
                // Mobile subtypes not listed here, UMTS, HSPA, EVDO and unknown among them, all
                // count as 3G (4), so a new radio type lands there too.
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GSM:
                        return 2;
                    // IWLAN, which carries mobile service over Wi-Fi, counts with LTE as 4G.
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                        return 5;
                    case TelephonyManager.NETWORK_TYPE_NR:
                        return 6;
                    default:
                        return 4;
                }
            default:
                return 0;
        }
    }

    private static android.net.wifi.WifiInfo wifiConnection(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getConnectionInfo();
    }

    /** The BSSID (the router's MAC) of the Wi-Fi network; null without one. */
    public static String getWifiRouterMac(Context context) {
        android.net.wifi.WifiInfo info = wifiConnection(context);
        return info == null ? null : info.getBSSID();
    }

    /** The device's IPv4 address on Wi-Fi, e.g. "192.168.1.5"; null without Wi-Fi. */
    public static String getWifiIp(Context context) {
        android.net.wifi.WifiInfo info = wifiConnection(context);
        return info == null ? null : Formatter.formatIpAddress(info.getIpAddress());
    }

    /** The Wi-Fi link speed in Mbit/s; -1 without Wi-Fi. */
    public static int getDevSpeed(Context context) {
        android.net.wifi.WifiInfo info = wifiConnection(context);
        return info == null ? -1 : info.getLinkSpeed();
    }

    /** The Wi-Fi environment: signal strength (dBm), frequency (MHz) and interference. */
    public static int[] getWifiEnv(Context context) {
        WifiInfoBean wifi = com.meltara.wifiinfo.WifiInfo.newInstance(context).wifiInfo();
        // The order is fixed as [rssi, frequency, disturb], because callers index the array.
        return new int[]{wifi.getRssi(), wifi.getFrequency(), wifi.getDisturb()};
    }

    /** eth0's IPv4 address; null when it has none. */
    public static String getEthernetIp() {
        try {
            NetworkInterface nif = NetworkInterface.getByName("eth0");
            if (nif != null) {
                // Returns the first IPv4 address in the interface's own order. IPv6 addresses are
                // skipped.
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            SLog.e("NetUtil", "getEthernetIp: " + e);
        }
        return null;
    }

    /**
     * The MAC of the active network's default gateway, from the ARP table; null when unknown.
     */
    public static String getEthernetRouterMac(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties link = cm == null ? null : cm.getLinkProperties(cm.getActiveNetwork());
        if (link == null) {
            return null;
        }
        for (RouteInfo route : link.getRoutes()) {
            if (route.isDefaultRoute() && route.getGateway() != null) {
                String gateway = route.getGateway().getHostAddress();
                // /proc/net/arp is read again for each default route that has a gateway, and the
                // first matching row wins.
                try (BufferedReader arp = new BufferedReader(new FileReader("/proc/net/arp"))) {
                    for (String line; (line = arp.readLine()) != null; ) {
                        // Rows are "IP address, HW type, Flags, HW address, Mask, Device", so
                        // column 3 is the MAC. The header row never equals a gateway address.
                        String[] row = line.trim().split("\\s+");
                        if (row.length > 3 && row[0].equals(gateway)) {
                            return row[3];
                        }
                    }
                } catch (Exception e) {
                    SLog.e("NetUtil", "getEthernetRouterMac: " + e);
                }
            }
        }
        return null;
    }

    public static class Wifi {

        /**
         * False when there is no WifiManager.
         */
        public static boolean is5GHzBandSupported(Context context) {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wm != null && wm.is5GHzBandSupported();
        }
    }
}
