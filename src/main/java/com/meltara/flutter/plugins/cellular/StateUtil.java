/*
 * Static helpers that read device state afresh on each call: local IPv4 address, RAM, CPU load
 * from top, data-partition space, and whether mobile data, GPS and Wi-Fi are on. Mobile data is
 * read through R2D2Reflect.
 */
package com.meltara.flutter.plugins.cellular;

import android.app.ActivityManager;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class StateUtil {

    /**
     * 获取第一个网络接口上的内网 IPv4 地址
     *
     * @return
     */
    public static String getLocalIp() {
        String ip = "UNKNOWN";
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            // Only the first interface is examined. If it has no non-loopback IPv4 address, the
            // result is UNKNOWN even when another interface has one, and any exception also gives
            // UNKNOWN.
            if (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        ip = inetAddress.getHostAddress();
                        return ip;
                    }
                }
            }
        } catch (Exception ex) {
            return ip;
        }

        return ip;
    }


    /**
     * The available ram
     *
     * @param c
     * @return
     */
    public static long getAvailableMemory(Context c) {
        // 获取android当前可用内存大小

        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        // Bytes currently available, as reported by ActivityManager.
        return mi.availMem;
    }

    public static long getStateValue() {
        throw new UnsupportedOperationException("Method not decompiled: make.more.r2d2.cellular.StateUtil.m6120c():long");
    }


    /**
     * The total ram in bytes, or 0 below JELLY_BEAN
     *
     * @param context
     * @return
     */

    public static long getTotalMemory(Context context) {
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        ActivityManager actMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        actMgr.getMemoryInfo(outInfo);
        // 只有在SDK版本大于等于JELLY_BEAN才可以调用.
        long mTotalMem = 0;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            mTotalMem = outInfo.totalMem;

        }
        return mTotalMem;
    }

    /**
     * The CPU occupancy
     *
     * @return
     */
    public static int getCpuUsage() {

        try {

            // Reads the first non-blank output line and returns the User value plus the System
            // value. Example: User 12%, System 5%, IOW 0% splits at % into User 12 and , System 5,
            // giving 17. A line of another shape throws, and -1 is returned without trying later
            // lines.
            Process process = Runtime.getRuntime().exec("top -n 1");

            // read the output of the command

            BufferedReader bufReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String line = null;
            while ((line = bufReader.readLine()) != null) {
                if (line.trim().length() <= 1) continue;
                String[] cpuIndex = line.split("%");

                return (Integer.parseInt(cpuIndex[0].split("User")[1].trim())
                        + Integer.parseInt(cpuIndex[1].split("System")[1]
                        .trim()));

            }

        } catch (Exception e) {


        }
        return -1;
    }

    public static long[] getStorageSpace() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize, totalBlocks, availableBlocks;
        // The int getters are stored in long variables first, so 4096-byte blocks × 1000000 blocks
        // multiply in long as 4096000000 without overflow.
        if (Build.VERSION.SDK_INT < 18) {
            blockSize = stat.getBlockSize();
            totalBlocks = stat.getBlockCount();
            availableBlocks = stat.getAvailableBlocks();
        } else {
            blockSize = stat.getBlockSizeLong();
            totalBlocks = stat.getBlockCountLong();
            availableBlocks = stat.getAvailableBlocksLong();
        }
        // Index 0 is the total bytes and index 1 the bytes available to apps.
        return new long[]{blockSize * totalBlocks, blockSize * availableBlocks};
    }

    /**
     * Whether mobile data is enabled, or null if it cannot be read
     *
     * @return
     */
    public static Boolean isMobileDataEnabled(Context context) {
        if (context == null) {
            return null;
        }
        // Tries ConnectivityManager's getMobileDataEnabled first, then getDataEnabled on the
        // TeleMgrUtil service object. Each call gives null on any reflective failure, so a null
        // result means neither could be read.
        Object cm = R2D2Reflect.invoke((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE), "getMobileDataEnabled");
        if (cm != null) {
            return (boolean) cm;
        }

        cm = R2D2Reflect.invoke(TeleMgrUtil.getService(context), "getDataEnabled");
        if (cm != null) {
            return (boolean) cm;
        }
        return null;
    }

    /**
     * Whether the GPS provider is enabled
     *
     * @param context
     * @return
     */
    public static boolean isGpsEnabled(Context context) {
        if (context == null) {
            return false;
        }
        LocationManager locationManager
                = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    /**
     * Whether to open the wifi
     *
     * @return
     */
    public static boolean isWifiEnabled2(Context context) {
        if (context == null) {
            return false;
        }
        return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
    }


}
