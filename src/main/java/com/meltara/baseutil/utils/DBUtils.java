/*
 * Looks up a vendor name for a MAC address in a read-only SQLite table that is first copied from
 * the app assets into the files directory. Both methods are synchronized on the class and share
 * one lazily opened database handle and a static map of earlier results, so the copy, the open and
 * cache updates never interleave.
 */
package com.meltara.baseutil.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.blankj.utilcode.util.FileIOUtils;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

public class DBUtils {
    /**
     * Keyed by the MAC exactly as passed in, not by the normalized prefix; only found rows are
     * stored, so a miss is queried again on every call.
     */
    private static HashMap<String, String> caches = new HashMap<>();
    private static SQLiteDatabase sqLiteDatabase;


    /**
     * Copies only when the target file is absent, so a file left from an earlier run is reused as
     * is; a failed copy is ignored and the path is still returned, and the later open call then
     * throws into queryNameByMac's catch.
     */
    static synchronized File initDb(Context context) {
        File dbFile = new File(context.getFilesDir(), "db");
        try {
            if (!dbFile.exists()) {
                InputStream is = context.getAssets().open("libiw.so");
                FileIOUtils.writeFileFromIS(new File(context.getFilesDir(), "db"), is);
            }
        } catch (Exception e) {

        }
        return dbFile;
    }

    public static synchronized String queryNameByMac(Context context, String mac) {
        try {
            if (!mac.isEmpty()) {
                if (caches.containsKey(mac)) {
                    String vendor = caches.get(mac);
                    return (vendor == null || vendor.isEmpty()) ? "未知" : caches.get(mac);
                }
                if (sqLiteDatabase == null) {
                    File dbFile = initDb(context);
                    sqLiteDatabase = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                }
                // The lookup key is the first six hex digits after upper-casing and removing
                // colons, e.g. "aa:bb:cc:11:22:33" becomes "AABBCC"; a shorter value makes
                // substring throw, which ends in the fallback string.
                Cursor cursor = sqLiteDatabase.rawQuery("SELECT company FROM mac WHERE mac = ?", new String[]{mac.toUpperCase().replace(":", "").substring(0, 6)});
                String name = "未知";
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        name = cursor.getString(0);
                        caches.put(mac, name);
                    }
                    cursor.close();
                }
                return name;
            }
            return "未知";
        } catch (Exception e) {
            return "未知";
        }
    }
}
