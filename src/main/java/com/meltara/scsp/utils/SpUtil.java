/*
 * Stores values in one SharedPreferences file, "meltara.share", which is opened through the static
 * Context that init sets. Because of that, init must run first: before it, getPrefs and
 * getInstance throw NullPointerException, the save methods return false and the get methods return
 * their defaults. The typed save methods write with commit and turn any exception into false; the
 * typed get methods turn any exception into the caller's default. save and saveNow store any
 * object by Java-serializing it and writing the bytes as an uppercase hex string. get(key,
 * defValue) reverses this through StringToBytes and ObjectInputStream.
 */
package com.meltara.scsp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * SharedPreferences文件保存的工具类
 */
public class SpUtil {
    /**
     * Shared by every static method and null until init runs; nothing here resets it.
     */
    private static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }

    /**
     * Mode 4 is Context.MODE_MULTI_PROCESS; getPrefs and getInstance open the same
     * "meltara.share" file.
     */
    public static SharedPreferences getPrefs() {
        return context.getSharedPreferences("meltara.share", 4);
    }

    /**
     * The lock covers only this lookup, not the edit and commit that callers chain on the returned
     * object.
     */
    public static synchronized SharedPreferences getInstance() {
        return context.getSharedPreferences("meltara.share", 4);
    }

    /**
     * commit writes on the calling thread and reports whether the write succeeded. The other save
     * methods, remove and clear follow the same pattern and also return false on any exception.
     */
    public static boolean saveInt(String key, int value) {
        try {
            return getInstance().edit().putInt(key, value).commit();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean saveFloat(String key, float value) {
        try {
            return getInstance().edit().putFloat(key, value).commit();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean saveLong(String key, long value) {
        try {
            return getInstance().edit().putLong(key, value).commit();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean saveBoolean(String key, boolean value) {
        try {
            return getInstance().edit().putBoolean(key, value).commit();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean saveString(String key, String value) {
        try {
            return getInstance().edit().putString(key, value).commit();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A missing key gives defValue. A key stored with another type makes the lookup throw
     * ClassCastException, which is caught and also gives defValue; the other typed getters behave
     * the same way.
     */
    public static int getInt(String key, int defValue) {
        try {
            return getInstance().getInt(key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defValue;
        }
    }

    public static float getFloat(String key, float defValue) {
        try {
            return getInstance().getFloat(key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defValue;
        }
    }

    public static long getLong(String key, long defValue) {
        try {
            return getInstance().getLong(key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defValue;
        }
    }

    public static boolean getBoolean(String key, boolean defValue) {
        try {
            return getInstance().getBoolean(key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defValue;
        }
    }

    public static String getString(String key, String defValue) {
        try {
            return getInstance().getString(key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defValue;
        }
    }

    /**
     * Shortcut that yields null when the key is absent.
     */
    public static String getString(String key) {
        try {
            return getString(key, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean remove(String key) {
        try {
            return getInstance().edit().remove(key).commit();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes every key in the file, including objects stored by save and saveNow.
     */
    public static boolean clear() {
        try {
            return getInstance().edit().clear().commit();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same encoding as save, but it reads the file through getPrefs and returns false without
     * logging when anything fails.
     */
    public static <T> boolean saveNow(String key, T object) {
        try {
            SharedPreferences sp = getPrefs();
            if (sp != null) {
                SharedPreferences.Editor edit = sp.edit();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The object and everything it references must be Serializable; otherwise
                // writeObject throws and the method returns false.
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(object);
                // Each serialized byte becomes two hex characters, so the stored string is twice
                // the byte count.
                String objStr = bytesToHexString(baos.toByteArray());
                baos.close();
                oos.close();
                edit.putString(key, objStr);
                return edit.commit();
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static <T> boolean save(String key, T object) {
        try {
            SharedPreferences.Editor edit = getInstance().edit();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            String objStr = bytesToHexString(baos.toByteArray());
            baos.close();
            oos.close();
            edit.putString(key, objStr);
            return edit.commit();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The cast to T is unchecked, so a wrong type only fails with ClassCastException where the
     * caller uses the result, outside the try below.
     */
    public static <T> T get(String key) {
        return (T) get(key, (Object) null);
    }

    /**
     * Returns defValue in each of these cases: the key is missing, the stored string is empty, hex
     * decoding or deserialization fails, or the decoded object is null.
     */
    public static <T> T get(String key, T defValue) {
        try {
            SharedPreferences sp = getPrefs();
            if (sp == null) {
                return defValue;
            }
            if (!sp.contains(key)) {
                return defValue;
            }
            // A key written by saveInt or another typed save makes getString throw
            // ClassCastException, which the catch turns into defValue.
            String objStr = sp.getString(key, "");
            if (TextUtils.isEmpty(objStr)) {
                return defValue;
            }
            // StringToBytes returns null for bad input, and the stream constructor then throws,
            // which also ends in defValue.
            ByteArrayInputStream bais = new ByteArrayInputStream(StringToBytes(objStr));
            ObjectInputStream ois = new ObjectInputStream(bais);
            Object obj = ois.readObject();
            if (obj == null) {
                return defValue;
            }
            return (T) obj;
        } catch (Exception e) {
            e.printStackTrace();
            return defValue;
        }
    }

    /**
     * Uppercases and trims the input, then folds each pair of hex digits into one byte. It returns
     * null for an odd length or any non-hex character. For example, "4a" becomes "4A", which gives
     * 4*16+10 = 74.
     */
    private static byte[] StringToBytes(String str) {
        String tempStr = str.toUpperCase().trim();
        if (tempStr.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[tempStr.length() / 2];
        int i = 0;
        while (i < tempStr.length()) {
            int pos = i / 2;
            char c = tempStr.charAt(i);
            if (c >= '0' && c <= '9') {
                c -= '0';
            } else if (c >= 'A' && c <= 'F') {
                c = (char) ((c - 'A') + 10);
            } else {
                return null;
            }
            int pos2 = c * 16;
            int i2 = i + 1;
            char c2 = tempStr.charAt(i2);
            if (c2 >= '0' && c2 <= '9') {
                c2 -= '0';
            } else if (c2 >= 'A' && c2 <= 'F') {
                c2 = (char) ((c2 - 'A') + 10);
            } else {
                return null;
            }
            // The cast wraps sums above 127 to negatives; for example, "FF" gives 255, which is
            // stored as -1.
            bytes[pos] = (byte) (pos2 + c2);
            i = i2 + 1;
        }
        return bytes;
    }

    /**
     * Returns null for null input and "" for an empty array; otherwise it emits two uppercase
     * digits per byte.
     */
    private static String bytesToHexString(byte[] binary) {
        if (binary == null) {
            return null;
        }
        if (binary.length == 0) {
            return "";
        }
        StringBuffer buffer = new StringBuffer(binary.length);
        for (byte b : binary) {
            // Masking with 255 maps signed bytes to 0..255; for example, -1 becomes 255, which is
            // "ff" and then "FF".
            String sTemp = Integer.toHexString(b & 255);
            if (sTemp.length() < 2) {
                // Appends the digit '0' so one-digit values keep their width; for example, byte 10
                // gives "a", which becomes "0A".
                buffer.append(0);
            }
            buffer.append(sTemp.toUpperCase());
        }
        return buffer.toString();
    }
}
