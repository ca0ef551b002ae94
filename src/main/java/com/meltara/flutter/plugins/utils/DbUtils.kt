/*
 * Looks up a company name for a MAC address by matching its first six hex digits in a read-only
 * SQLite database. The database is copied from the app's assets the first time it is needed.
 * queryNameByMac opens it lazily through initDb and keeps the connection in sqLiteDatabase. It
 * stores successful lookups in caches. Both methods are synchronized on the object, so they share
 * the connection and the map one caller at a time.
 */
package com.meltara.flutter.plugins.utils

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.blankj.utilcode.util.FileIOUtils
import java.io.File

object DbUtils {
    var sqLiteDatabase: SQLiteDatabase? = null
    var caches = mutableMapOf<String, String>()

    @Synchronized
    fun queryNameByMac(context: Context, mac: String?): String {
        try {
            if (mac == null || mac == "") return "未知"

            // 先进行缓存查询
            if (caches.containsKey(mac)) return caches[mac] ?: ""

            var cursor: Cursor? = null
            if (sqLiteDatabase == null)
                sqLiteDatabase =
                    SQLiteDatabase.openDatabase(
                        initDb(context).absolutePath,
                        null,
                        SQLiteDatabase.NO_LOCALIZED_COLLATORS or SQLiteDatabase.OPEN_READONLY
                    )
            // For example, "12:ab:34:56:78:9a" becomes "12AB34". Input with fewer than six
            // characters left after removing colons makes substring throw, and the catch returns
            // the fallback name.
            cursor = sqLiteDatabase?.rawQuery(
                "SELECT company FROM mac WHERE mac = ?",
                arrayOf(mac.uppercase().replace(":", "").substring(0, 6))
            )

            var name: String = "未知"
            if (null != cursor) {
                if (cursor.moveToNext()) {
                    name = cursor.getString(0)
                    caches[mac] = name
                }
                cursor.close()
            }

            return name
        } catch (e: Exception) {
            return "未知"
        }
    }

    @Synchronized
    fun initDb(context: Context): File {
        val rocaDbFile = File(context.filesDir, "db")
        try {
            // The asset is copied only when filesDir/db is missing, and copy errors are swallowed.
            // The File is returned either way, so a failed copy makes openDatabase throw,
            // sqLiteDatabase stays null, and the next query tries again.
            if (!rocaDbFile.exists()) {
                FileIOUtils.writeFileFromIS(
                    File(context.filesDir, "db"),
                    context.assets.open("libiw.so")
                )
            }
        } catch (e: Exception) {
        }

        return rocaDbFile
    }
}
