/*
 * Reads network facts from Android system services and Java network interfaces: Wi-Fi state and
 * DHCP gateway, a hardware MAC, a local IPv4 or IPv6 address, and the mobile data network type.
 * All methods are static and keep no state. getNetWorkType resolves the default data subscription
 * through getSubId, and when the type is LTE hands it to adjustNetworkType, which can raise it to
 * NETWORK_TYPE_NR by inspecting the ServiceState text. getGateway falls back to a fixed constant
 * when the Wi-Fi lookup returns an empty string.
 */
package com.meltara.baseutil.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.LinkedList;

public class NetUtils {

    /**
     * 5G(NR)网络类型
     */
    public static final int NETWORK_TYPE_NR = 20;


    /**
     * Android 10 版本代码
     */
    public static final int SDK_VERSION_Q = 29;
    /**
     * Default returned by getGateway when getGatewayByWifi yields an empty string.
     */
    private static final String gateway = "192.168.1.1";

    public static String getGateway(Context context) {
        // getGatewayByWifi returns an empty string only when no WifiManager is available, so that
        // is the case in which the constant is used.
        String gateway = getGatewayByWifi(context);
        if (gateway.isEmpty() || null == gateway) {
            gateway = NetUtils.gateway;
        }
        return gateway;
    }

    /**
     * Tries eth0 first, then wlan0; each hardware byte is printed as two upper-case hex digits
     * plus a colon, e.g. bytes 0A and 1B give "0A:1B:" before trimming. If neither interface
     * exists, it has no hardware address, or anything throws, the fixed placeholder MAC is
     * returned.
     */
    public static String getMac() {
        String strMacAddr = "02:00:00:00:00:02";
        try {
            StringBuilder buf = new StringBuilder();
            NetworkInterface networkInterface = NetworkInterface.getByName("eth0");
            if (networkInterface == null) {
                networkInterface = NetworkInterface.getByName("wlan0");
            }
            if (networkInterface == null) {
                return strMacAddr;
            }
            byte[] hardwareAddress = networkInterface.getHardwareAddress();
            if (hardwareAddress != null) {
                byte[] addressBytes = hardwareAddress;
                int length = hardwareAddress.length;

                for (int i = 0; i < length; ++i) {
                    byte b = addressBytes[i];
                    buf.append(String.format("%02X:", b));
                }
            }

            if (buf.length() > 0) {
                // Removes the colon appended after the last byte.
                buf.deleteCharAt(buf.length() - 1);
                strMacAddr = buf.toString();
            }
        } catch (Exception e) {
        }
        return strMacAddr;
    }


    public static boolean isWifiConnected(Context context) {
        boolean isConnected = false;
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) {
            return false;
        }
        // Only the type of the active network is checked, not its connection state; no active
        // network gives false.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            isConnected = true;// 判断网络是否已经连接
        }
        return isConnected;
    }

    public static String getGatewayByWifi(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            return "";
        }

        // The DHCP gateway is held as an int, which Formatter turns into dotted IPv4 text.
        return Formatter.formatIpAddress(wm.getDhcpInfo().gateway);

    }

    public static Boolean isWifiEnable(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wm == null)
            return false;
        else
            return wm.isWifiEnabled();

    }

    /**
     * Returns the first IPv4 address (text with no colon) or the first IPv6 address, upper-cased
     * with any zone suffix after '%' removed, e.g. "fe80::1%wlan0" gives "FE80::1". Returns an
     * empty string when no address matches or enumeration fails.
     */
    public static String getIPAddress(final boolean useIPv4) {
        try {
            // 只收集已启用且非回环网卡的地址，逆序排列
            LinkedList<InetAddress> addresses = new LinkedList<>();
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface nif = en.nextElement();
                if (nif.isUp() && !nif.isLoopback()) {
                    for (Enumeration<InetAddress> enumIpAddr = nif.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        // Prepending reverses the order, so the last interface and address
                        // enumerated are examined first.
                        addresses.addFirst(enumIpAddr.nextElement());
                    }
                }
            }
            for (InetAddress inetAddress : addresses) {
                if (!inetAddress.isLoopbackAddress()) {
                    String hostAddress = inetAddress.getHostAddress();
                    boolean isIPv4 = hostAddress.indexOf(':') < 0;
                    if (useIPv4) {
                        if (isIPv4) {
                            return hostAddress;
                        }
                    } else {
                        if (!isIPv4) {
                            int index = hostAddress.indexOf('%');
                            return index < 0 ? hostAddress.toUpperCase() : hostAddress.substring(0, index).toUpperCase();
                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }

    @SuppressLint("MissingPermission")
    public static int getNetWorkType(Context ctx) {
        // Starts at 0, the value of TelephonyManager.NETWORK_TYPE_UNKNOWN, and keeps whatever was
        // last set if a later step throws.
        int netWorkType = 0;
        try {
            TelephonyManager tel = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                int subId = getSubId();
                // Without a subscription id the device-wide type is used; otherwise
                // getDataNetworkType(int) is called by reflection, with getNetworkType as fallback
                // when that throws or reports unknown.
                if (subId == -1) {
                    netWorkType = tel.getNetworkType();
                } else {
                    try {
                        Method method = TelephonyManager.class.getDeclaredMethod("getDataNetworkType", int.class);
                        method.setAccessible(true);
                        Object obj = method.invoke(tel, subId);
                        netWorkType = (int) obj;
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    if (netWorkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                        netWorkType = tel.getNetworkType();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            //5G网络
            if (netWorkType == TelephonyManager.NETWORK_TYPE_LTE) {
                // Every type other than LTE is returned unchanged.
                netWorkType = adjustNetworkType(ctx, netWorkType);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return netWorkType;
    }

    private static int adjustNetworkType(Context ctx, int netWorkType) {
        // 小于Build.VERSION_CODES.Q，直接返回4G
        if (Build.VERSION.SDK_INT < SDK_VERSION_Q) {
            return netWorkType;
        }
        // 无急需权限，直接返回4G
        int permissionState = ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            return netWorkType;
        }
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            ServiceState serviceState = null;
            // Same pattern as getNetWorkType: reflection on getServiceStateForSubscriber for the
            // default data subscription, then the device-wide getServiceState when the reflective
            // call throws or returns null.
            int subId = getSubId();
            if (subId == -1) {
                serviceState = tm.getServiceState();
            } else {
                try {
                    Method method = TelephonyManager.class.getDeclaredMethod("getServiceStateForSubscriber", int.class);
                    method.setAccessible(true);
                    Object obj = method.invoke(tm, subId);
                    serviceState = (ServiceState) obj;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                if (serviceState == null) {
                    serviceState = tm.getServiceState();
                }
            }
            if (serviceState != null) {
                // The NR check works on the ServiceState text, not on a typed field.
                String ss = serviceState.toString();
                if (isServiceStateFiveGAvailable(ss)) {
                    netWorkType = NETWORK_TYPE_NR;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return netWorkType;
    }

    /**
     * Returns the default data subscription id on API 24 and later and -1 before that; callers
     * treat -1 as a signal to use the device-wide TelephonyManager calls.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private static int getSubId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return SubscriptionManager.getDefaultDataSubscriptionId();
        }
        return -1;
    }

    /**
     * Plain substring test: true for nrState=NOT_RESTRICTED or nrState=CONNECTED, false for null
     * or empty text and for any other nrState value.
     */
    private static boolean isServiceStateFiveGAvailable(String ss) {
        if (TextUtils.isEmpty(ss)) {
            return false;
        }
        return ss.contains("nrState=NOT_RESTRICTED")
                || ss.contains("nrState=CONNECTED");
    }

}
