/*
 * Collects device identity values: raw Build fields, system properties read through the getprop
 * command, IMEI, Android ID, and hashed identifiers built from them. getDeviceId keeps one id in
 * step across an AES-encrypted external file and SharedPreferences through SpUtil. It uses a
 * two-bit flag to record which stores already hold the id. When neither store holds an id, it
 * generates one with getUUID. getUuid and getSUuid supply a separate id, taken first from a system
 * property, then from saved preferences, and finally from the MAC address or the current time.
 */
package com.meltara.scsp.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class BuildUtil {

    /**
     * 获取厂商信息
     */
    public static String getFactory() {
        return Build.MANUFACTURER;
    }

    /**
     * 获取设备型号
     */
    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * 获取设备版本
     */
    public static String getVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getSerial() {
        return Build.SERIAL;
    }

    /**
     * 获取设备CPU类型
     */
    public static String getCPU() {
        return Build.CPU_ABI;
    }

    /**
     * 获取系统版本信息
     */
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * UUID在SharedPreference中的key
     */
    private static final String uuidKey = "persist.meltara.uuid";

    /**
     * 获取device id
     * 依次从外部存储、SharedPreference读取，都没有时生成新的，
     * 并写入缺失的存储
     *
     * @param context
     * @return
     */
    public static String getDeviceId(Context context) {
        //获取DeviceId
        String deviceId = getDeviceIdFromExternalFile(context);
        //获取存储标志
        int flag = 0;
        // Bit 0x1 means the external file holds the id and bit 0x2 means preferences hold it; with
        // the file empty, 0x2 is set ahead of reading preferences and cleared below if they are
        // empty too.
        if (TextUtils.isEmpty(deviceId)) {
            flag |= 0x2;
            deviceId = SpUtil.getString("com.meltara.sdk.deviceId");
        } else {
            if (TextUtils.isEmpty(SpUtil.getString("com.meltara.sdk.deviceId"))) {
                flag |= 0x1;
            } else {
                // When both stores hold a value, the file's value is returned and the preference
                // value is not compared with it.
                flag |= 0x3;
            }
        }
        if (TextUtils.isEmpty(deviceId)) {
            // Only reached with flag 0x2, so this clears it to 0 and the new id is written to both
            // stores; traced cases are file only giving 0x1 (write preferences), preferences only
            // giving 0x2 (write file), and both giving 0x3 (write nothing).
            flag &= 0x1;
            deviceId = getUUID(context);
        }
        //写入存储
        setDeviceId(context, flag, deviceId);

        return deviceId;
    }


    /**
     * 获取唯一标识，不保存
     */
    public static String getUniquePsuedoID() {
        // Builds a 15-character string of "35" followed by 13 digits, each the length of a Build
        // field mod 10; for example a 7-character BOARD contributes "7".
        String m_szDevIDShort = "35" +
                (Build.BOARD.length() % 10) +
                (Build.BRAND.length() % 10) +
                (Build.CPU_ABI.length() % 10) +
                (Build.DEVICE.length() % 10) +
                (Build.DISPLAY.length() % 10) +
                (Build.HOST.length() % 10) +
                (Build.ID.length() % 10) +
                (Build.MANUFACTURER.length() % 10) +
                (Build.MODEL.length() % 10) +
                (Build.PRODUCT.length() % 10) +
                (Build.TAGS.length() % 10) +
                (Build.TYPE.length() % 10) +
                (Build.USER.length() % 10); //13 位
        String serial = null;
        try {
            serial = Build.class.getField("SERIAL").get(null).toString();
            // The two String hash codes become the high and low halves of the UUID, sign-extended
            // from int to long; if reading SERIAL by reflection throws, the fixed text "serial" is
            // hashed instead.
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            serial = "serial";
        }
        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
    }

    /**
     * 按标志位写入存储：0x1 位为0时写外部文件，0x2 位为0时写SharedPreference
     *
     * @param context
     * @param flag
     * @param deviceId
     */
    private static void setDeviceId(Context context, int flag, String deviceId) {
        // A clear bit means that store lacks the id, so only missing copies are written and
        // existing ones are left untouched.
        if (0 == (flag & 0x01)) {
            //存储到external file
            setDeviceIdToExternalFile(context, deviceId);
        }

        if (0 == (flag & 0x02)) {
            //存储到SharedPreference
            SpUtil.saveString("com.meltara.sdk.deviceId", deviceId);
        }
    }

    /**
     * 从外部存储获取DEVICEID
     *
     * @param context
     * @return
     */
    private static String getDeviceIdFromExternalFile(Context context) {
        try {
            // Reads the first line of the file under the app's external storage directory and
            // decrypts it; a failed decryption returns null, which getDeviceId treats the same as
            // a missing file.
            File file = FileUtil.getExternalStorageDirectory(context);
            String externalPath = file.getAbsolutePath();
            String dataPath = externalPath + "/meltara/ddata";
            String str = FileUtil.readLine(dataPath);
            if (!TextUtils.isEmpty(str)) {
                return AesUtil.decrypt(str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void setDeviceIdToExternalFile(Context context, String deviceId) {
        try {
            // Writes the AES-encrypted id to the same path that getDeviceIdFromExternalFile reads;
            // any exception is printed and the write is skipped.
            String str = AesUtil.encrypt(deviceId);
            File file = FileUtil.getExternalStorageDirectory(context);
            String externalPath = file.getAbsolutePath();
            String filePath = externalPath + "/meltara/ddata";
            FileUtil.writeFile(filePath, str);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取UUID：
     * 优先取SharedPreference中保存的值，
     * 没有时用MAC地址（去掉冒号）或当前时间生成并保存
     *
     * @param context
     * @return
     */
    public static String getUuid(Context context) {

        // getUuid initializes SpUtil with the context before reading, whereas getDeviceId does not
        // call init itself.
        SpUtil.init(context);

        String uuid = SpUtil.getString(uuidKey);

        if (TextUtils.isEmpty(uuid)) {

            String mac = NetUtil.getUniqueMac(context);
            if (TextUtils.isEmpty(mac)) {
                // Without a MAC address the id becomes the current time as a millisecond count, so
                // two fresh installs get different ids.
                uuid = "" + System.currentTimeMillis();
            } else {
                // A MAC such as "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF".
                uuid = mac.replaceAll(":", "").toUpperCase();
            }

            //保存到SharedPreference
            SpUtil.saveString(uuidKey, uuid);

        }

        return uuid;
    }

    /**
     * 优先取active id，没有时使用getUuid
     *
     * @return
     */
    public static String getSUuid(Context context) {

        // A non-empty persist.sys.active_id property takes precedence; an empty or null result
        // falls back to the saved or generated uuid.
        String value = BuildUtil.getActiveId();

        if (TextUtils.isEmpty(value)) {
            value = BuildUtil.getUuid(context);
        }

        return value;
    }

    public static String getActiveId() {
        return getProp("persist.sys.active_id");
    }

    public static String getProp(String propKey) {
        return getProp(propKey, null);
    }

    /**
     * Runs "getprop <key>" as a child process and returns the first line of its output;
     * defaultValue is returned only when starting or reading throws, and a property with no value
     * returns whatever that first line holds.
     */
    public static String getProp(String propKey, String defaultValue) {
        String line = defaultValue;
        Process process = null;
        InputStream is = null;
        InputStreamReader ir = null;
        BufferedReader input = null;
        try {
            process = Runtime.getRuntime().exec("getprop " + propKey);
            is = process.getInputStream();
            ir = new InputStreamReader(is);
            input = new BufferedReader(ir, 4048);
            line = input.readLine();
        } catch (Exception ex) {

        } finally {
            // Each stream is closed in its own try so one failing close does not stop the others,
            // and the child process is destroyed last.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (ir != null) {
                try {
                    ir.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception e) {

                }
            }
        }
        return line;
    }

    /**
     * 获取设备的IMEI
     *
     * @param context
     * @return
     */
    public static String getIMEI(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
        String sImei1 = "";
        String sImei = "";
        try {
            // Calls getImei(int) by reflection for slots 0 and 1; slot 0 is kept unless empty, in
            // which case slot 1 is used.
            Method implemented = telephonyManager.getClass().getMethod("getImei", int.class);
            sImei = (String) implemented.invoke(telephonyManager, 0);
            sImei1 = (String) implemented.invoke(telephonyManager, 1);
            if (TextUtils.isEmpty(sImei1)) {
                sImei = sImei;
            } else if (TextUtils.isEmpty(sImei)) {
                sImei = sImei1;
            }
        } catch (Exception e) {
            // If reflection or either call throws, the legacy getDeviceId is tried only when
            // READ_PHONE_STATE is granted; otherwise the result is an empty string.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                try {
                    sImei = telephonyManager.getDeviceId();
                } catch (Exception ex) {
                    sImei = "";
                }
            } else {
                sImei = "";
            }
        }

        return sImei;
    }

    public static String getAndroidId(Context context) {
        String androidId = null;
        try {
            // Returns null when the lookup throws.
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            androidId = null;
        }
        return androidId;
    }

    public static String getUUID(Context context) {
        String m_szImeiDEID = "";
        try {
            // The IMEI joins the hash input only when READ_PHONE_STATE is granted; otherwise it
            // stays empty and the hash depends only on the Build fields and the Android ID.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager teleManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                m_szImeiDEID = teleManager.getDeviceId();
            }
        } catch (Exception e) {

        }

        try {
            String m_szDevIDShort = Build.BOARD +
                    Build.BRAND +
                    Build.CPU_ABI +
                    Build.DEVICE +
                    Build.DISPLAY +
                    Build.HOST +
                    Build.ID +
                    Build.MANUFACTURER +
                    Build.MODEL +
                    Build.PRODUCT +
                    Build.TAGS +
                    Build.TYPE +
                    Build.USER;
            // 获取Android ID
            String m_szANDROID_ID = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            // A null Android ID is concatenated as the text "null", so the hash input is still
            // built.
            String m_szLongID = m_szImeiDEID + m_szDevIDShort + m_szANDROID_ID;
            // compute md5
            MessageDigest m = null;
            try {
                m = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {

            }
            // digests as many bytes as the string has characters
            m.update(m_szLongID.getBytes(), 0, m_szLongID.length());
            byte[] p_md5Data = m.digest();
            String m_szUniqueID = new String();
            // The 16-byte MD5 digest becomes 32 hex characters; a byte of 10 gives "0a", which is
            // uppercased below to "0A".
            for (int i = 0; i < p_md5Data.length; i++) {
                int b = (0xFF & p_md5Data[i]);
                // if it is a single digit, make sure it have 0 in front (proper padding)
                if (b <= 0xF) {
                    m_szUniqueID += "0";
                }
                // add number to string
                m_szUniqueID += Integer.toHexString(b);
            }   // hex string to uppercase
            m_szUniqueID = m_szUniqueID.toUpperCase();
            return m_szUniqueID;
        } catch (Exception e) {
            // Any failure while building or hashing the input returns an empty string rather than
            // null.
            return "";
        }
    }
}
