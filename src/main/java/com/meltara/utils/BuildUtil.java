/*
 * Reads device build fields and Android system properties, and derives a persistent device id.
 * getUuid looks the id up first as a system property, then in the SpUtil store. Only when both are
 * empty does it build one from the MAC address or the clock, then write it back to both places.
 * getProp and setProp run the getprop and setprop shell commands, and the persist wrappers simply
 * delegate to them. getDeviceInfo builds a labelled, newline-separated summary of Build fields.
 */
package com.meltara.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.meltara.scsp.utils.NetUtil;
import com.meltara.scsp.utils.SpUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;

/**
 * Description: 获取设备编号
 */
public class BuildUtil {

    public static String getSystemCode() {
        return Build.VERSION.RELEASE;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getCPU() {
        return Build.CPU_ABI;
    }

    public static String getSerial() {
        return Build.SERIAL;
    }

    public static String getUuid(Context ctx) {
        // SpUtil is initialised with the context before the stored copy is read or written below.
        SpUtil.init(ctx);
        String uuid = getPersistProp("persist.meltara.uuid");
        // TextUtils.isEmpty treats a null from a failed getprop and an empty line for an unset
        // property the same way.
        if (TextUtils.isEmpty(uuid)) {
            uuid = SpUtil.getString("persist.meltara.uuid");
        }
        if (TextUtils.isEmpty(uuid)) {
            // Fallback order: the MAC with colons removed and upper-cased, so a1:b2:c3:d4:e5:f6
            // becomes A1B2C3D4E5F6; with no MAC, the millisecond clock as a decimal string, which
            // changes on every call until it is stored.
            String mac = NetUtil.getUniqueMac(ctx);
            if (TextUtils.isEmpty(mac)) {
                uuid = System.currentTimeMillis() + "";
            } else {
                mac = mac.replace(":", "");
                uuid = mac.toUpperCase();
            }
            // Both copies are written so either lookup above returns the same id next time;
            // setprop errors are swallowed, so the SpUtil copy may be the only one that persists.
            setPersistProp("persist.meltara.uuid", uuid);
            SpUtil.saveString("persist.meltara.uuid", uuid);
        }
        return uuid;
    }

    public static String getPersistProp(String propName) {
        return getProp(propName);
    }

    public static String getProp(String propName) {
        String value = null;
        java.lang.Process process = null;
        InputStream in = null;
        InputStreamReader isr = null;
        BufferedReader input = null;
        try {
            // Only the first line of the command output is kept; any exception here leaves value
            // null.
            process = Runtime.getRuntime().exec("getprop " + propName);
            in = process.getInputStream();
            isr = new InputStreamReader(in);
            input = new BufferedReader(isr, 4048);
            value = input.readLine();
        } catch (Exception e) {
            // 读取失败时返回 null
        } finally {
            // Each close has its own try, so one failing close does not skip the others, and the
            // process is destroyed last.
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != isr) {
                try {
                    isr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != input) {
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (null != process) {
                try {
                    process.destroy();
                } catch (Exception e2) {
                }
            }
        }
        return value;
    }

    public static void setPersistProp(String propName, String value) {
        setProp(propName, value);
    }

    public static void setProp(String propName, String value) {
        try {
            // The process is started but not waited on, so the property may not be set yet when
            // this returns, and failures are ignored.
            Runtime.getRuntime().exec("setprop " + propName + " " + value);
        } catch (Exception e) {
            // 设置失败时忽略
        }
    }

    public static String getDeviceInfo() {

        // A fresh formatter is made per call because SimpleDateFormat is not safe to share across
        // threads; Build.TIME is epoch milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuffer sb = new StringBuffer();
        sb.append("主板：" + Build.BOARD);
        sb.append("\n系统启动程序版本号：" + Build.BOOTLOADER);
        sb.append("\n系统定制商：" + Build.BRAND);
        sb.append("\ncpu指令集：" + Build.CPU_ABI);
        sb.append("\ncpu指令集2：" + Build.CPU_ABI2);
        sb.append("\n设备参数：" + Build.DEVICE);
        sb.append("\n显示屏参数：" + Build.DISPLAY);
        sb.append("\n唯一识别码: " + Build.FINGERPRINT);
        sb.append("\n无线电固件版本：" + Build.getRadioVersion());
        sb.append("\n硬件识别码：" + Build.FINGERPRINT);
        sb.append("\n硬件名称：" + Build.HARDWARE);
        sb.append("\nHOST:" + Build.HOST);
        sb.append("\n修订版本列表：" + Build.ID);
        sb.append("\n硬件制造商：" + Build.MANUFACTURER);
        sb.append("\n版本：" + Build.MODEL);
        sb.append("\n硬件序列号：" + Build.SERIAL);
        sb.append("\n手机制造商：" + Build.PRODUCT);
        sb.append("\n描述Build的标签：" + Build.TAGS);
        sb.append("\nTIME:" + sdf.format(Build.TIME));
        sb.append("\nbuilder类型：" + Build.TYPE);
        sb.append("\nUSER:" + Build.USER);
        sb.append("\n当前开发代号：" + Build.VERSION.CODENAME);
        sb.append("\n源码控制版本号：" + Build.VERSION.INCREMENTAL);
        sb.append("\n系统版本：" + Build.VERSION.RELEASE);
        sb.append("\nSDK版本号：" + Build.VERSION.SDK);
        return sb.toString();
    }

}
