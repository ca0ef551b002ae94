/*
 * Wraps SQLiteOpenHelper so its lifecycle callbacks go to an optional OnDatabaseListener, and adds
 * one-call helpers for raw SQL, reads, inserts, deletes and updates. Each helper opens the
 * writable database, does one operation and closes it in finally, so no connection is held between
 * calls; the synchronized helpers serialize this per instance, and the shorter overloads delegate
 * to them. Errors are swallowed and turned into fallback results: null, 0, or an empty or partial
 * list. Read helpers build objects through parse, which fills fields of the given class from
 * columns of the same name by reflection.
 */
package com.meltara.scsp.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * SQLiteOpenHelper 的简单封装, 查询结果按字段名通过反射映射到对应类的对象.
 */
@SuppressWarnings({"WeakerAccess", "unused", "unchecked"})
public class SimpleDb extends SQLiteOpenHelper {

    // Null when the four-argument constructor is used; each callback checks for null before
    // delegating.
    private OnDatabaseListener onDatabaseListener;

    // Without a listener, onCreate and onUpgrade do nothing, so no tables are created or migrated,
    // and a downgrade falls through to the base class.
    public SimpleDb(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public SimpleDb(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, OnDatabaseListener onDatabaseListener) {
        super(context, name, factory, version);
        this.onDatabaseListener = onDatabaseListener;
    }

    // The errorHandler goes to SQLiteOpenHelper, which calls it when the database file is found to
    // be corrupt.
    public SimpleDb(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler, OnDatabaseListener onDatabaseListener) {
        super(context, name, factory, version, errorHandler);
        this.onDatabaseListener = onDatabaseListener;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (onDatabaseListener != null) {
            onDatabaseListener.onCreate(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (onDatabaseListener != null) {
            onDatabaseListener.onUpgrade(db, oldVersion, newVersion);
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // The base hook runs before the listener, here and in onOpen, so the listener sees the
        // database after SQLiteOpenHelper has handled it.
        super.onConfigure(db);
        if (onDatabaseListener != null) {
            onDatabaseListener.onConfigure(db);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The base onDowngrade throws, so it is only used when no listener handles the downgrade.
        if (onDatabaseListener != null) {
            onDatabaseListener.onDowngrade(db, oldVersion, newVersion);
        } else {
            super.onDowngrade(db, oldVersion, newVersion);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (onDatabaseListener != null) {
            onDatabaseListener.onOpen(db);
        }
    }

    // Runs one statement that returns no rows; any error, including invalid SQL, is dropped with
    // no log, so the caller cannot tell whether it ran.
    public synchronized void execSql(String sql) {
        SQLiteDatabase db = null;
        try {
            // The first open of a new or older-version file creates or upgrades it, which runs
            // onCreate or onUpgrade inside this call.
            db = getWritableDatabase();
            if (db != null && db.isOpen()) {
                db.execSQL(sql);
            }
        } catch (Exception ignored) {

        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    // Reads a whole table named after the class's simple name, e.g. class User gives SELECT * FROM
    // `User`; the backticks let the name be an SQL keyword.
    public <T> List<T> getRows(Class clz) {
        String sql = "SELECT * FROM `" + clz.getSimpleName() + "`";
        return getRows(sql, null, clz);
    }

    public <T> List<T> getRows(String sql, Class clz) {
        return getRows(sql, null, clz);
    }

    // Columns map to fields by name in parse. A row that parse cannot build is skipped; any other
    // failure stops reading and returns the rows read so far.
    public synchronized <T> List<T> getRows(String sql, String[] selectionArgs, Class clz) {
        List<T> rows = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cs = null;
        try {
            db = this.getWritableDatabase();
            if (db != null && db.isOpen()) {
                cs = db.rawQuery(sql, selectionArgs);
                // The SQL and, below, each mapped row's toString are written to the debug log.
                Log.d("SimpleDb", sql);
                while (cs.moveToNext()) {
                    Object obj = parse(cs, clz);
                    if (obj != null) {
                        Log.d("SimpleDb", obj.toString());
                        // The cast is unchecked, so a T that does not match clz only fails later,
                        // where the caller reads an element.
                        rows.add((T) obj);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed before its database, and each close has its own try so a
            // failure in one still lets the other run.
            if (cs != null) {
                try {
                    cs.close();
                } catch (Exception ignored) {
                }
            }
            if (db != null) {
                try {
                    db.close();
                } catch (Exception ignored) {
                }
            }
        }
        return rows;
    }

    /**
     * sql 要查询的语句
     * selectionArgs 查询的参数
     * columnName 返回的值在哪列
     */
    public synchronized String getString(String sql, String[] selectionArgs, String columnName) {
        // Reads only the first row, because the loop returns on its first pass. Null comes back
        // when there are no rows, the value is SQL NULL, the database is not open, or a step
        // throws, such as a column name not in the result.
        SQLiteDatabase db = null;
        Cursor cs = null;
        try {
            db = this.getWritableDatabase();
            if (db != null && db.isOpen()) {
                cs = db.rawQuery(sql, selectionArgs);
                while (cs.moveToNext()) {
                    // Returning inside try still runs finally, which closes the cursor and
                    // database after the value has been read.
                    return cs.getString(cs.getColumnIndex(columnName));
                }
            }
        } catch (Exception ignored) {

        } finally {
            if (cs != null) {
                try {
                    cs.close();
                } catch (Exception ignored) {
                }
            }
            if (db != null) {
                try {
                    db.close();
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    // Collects the named column from every row in order, adding SQL NULL values as null entries;
    // an error stops reading and returns what was collected, with no log.
    public synchronized List<String> getStrings(String sql, String[] selectionArgs, String columnName) {
        List<String> rows = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cs = null;
        try {
            db = this.getWritableDatabase();
            if (db != null && db.isOpen()) {
                cs = db.rawQuery(sql, selectionArgs);
                while (cs.moveToNext()) {
                    String val = cs.getString(cs.getColumnIndex(columnName));
                    rows.add(val);
                }
            }
        } catch (Exception ignored) {

        } finally {
            if (cs != null) {
                try {
                    cs.close();
                } catch (Exception ignored) {
                }
            }
            if (db != null) {
                try {
                    db.close();
                } catch (Exception ignored) {
                }
            }
        }
        return rows;
    }

    // LIMIT 1 keeps the query to a single row of the table named after the class.
    public <T> T getRow(Class clz) {
        String sql = "SELECT * FROM `" + clz.getSimpleName() + "` LIMIT 1";
        return (T) getRow(sql, clz);
    }

    public <T> T getRow(String sql, Class clz) {
        return (T) getRow(sql, null, clz);
    }


    // Like getString, stops after the first row: null if there are no rows, the row cannot be
    // mapped, or the query fails.
    public synchronized <T> T getRow(String sql, String[] selectionArgs, Class clz) {
        SQLiteDatabase db = null;
        Cursor cs = null;
        try {
            db = this.getWritableDatabase();
            if (db != null && db.isOpen()) {
                cs = db.rawQuery(sql, selectionArgs);
                while (cs.moveToNext()) {
                    return (T) parse(cs, clz);
                }
            }
        } catch (Exception ignored) {

        } finally {
            if (cs != null) {
                try {
                    cs.close();
                } catch (Exception ignored) {
                }
            }
            if (db != null) {
                try {
                    db.close();
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    // Passes a null nullColumnHack, so an empty ContentValues cannot be inserted.
    public long insert(String table, ContentValues contentValues) {
        return this.insert(table, null, contentValues);
    }

    public synchronized long insert(String table, String nullColumnHack, ContentValues contentValues) {
        // Stays 0 only if the database could not be opened or a call threw; SQLiteDatabase.insert
        // itself returns the new row ID, or -1 on a failed insert.
        long res = 0;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            if (db != null && db.isOpen()) {
                res = db.insert(table, nullColumnHack, contentValues);
            }
        } catch (Exception ignored) {

        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception ignored) {
                }
            }
        }
        return res;
    }

    // Returns how many rows were removed, 0 if none matched or the call failed; a null whereClause
    // removes every row.
    public synchronized int delete(String table, String whereClause, String[] whereArgs) {
        int res = 0;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            if (db != null && db.isOpen()) {
                res = db.delete(table, whereClause, whereArgs);
            }
        } catch (Exception ignored) {

        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception ignored) {
                }
            }
        }
        return res;
    }

    // Returns the number of rows changed, 0 if none matched or the update failed; callers must
    // still handle the declared checked Exception.
    public synchronized int update(String table, ContentValues contentValues, String whereClause, String[] whereArgs) throws Exception {
        int res = 0;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            if (db != null && db.isOpen()) {
                res = db.update(table, contentValues, whereClause, whereArgs);
            }
        } catch (Exception ignored) {

        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception ignored) {
                }
            }
        }
        return res;
    }

    // Needs a public no-argument constructor. Every non-final declared field must have a column
    // with the same name, or getColumnIndex gives -1 and the row is left out.
    private <T> T parse(Cursor cs, Class clz) {
        T obj = null;
        try {
            // Arrays, Date, and any type a Date can be assigned to, such as Object, are not
            // mapped, so obj stays null and the row is skipped.
            if (!clz.isArray() && !clz.isAssignableFrom(Date.class)) {
                obj = (T) clz.newInstance();
                // Only fields declared on clz itself are read; inherited fields keep their
                // defaults.
                Field[] fields = clz.getDeclaredFields();
                for (Field field : fields) {
                    // This also skips constants such as static final fields, which have no column.
                    if (Modifier.isFinal(field.getModifiers())) continue;
                    field.setAccessible(true);
                    Class cls = field.getType();
                    String nam = field.getName();
                    // Checks run in order and the first match wins. A field typed Object or
                    // CharSequence also passes this test, since a String can be assigned to it,
                    // and gets the column as text.
                    if (cls.isAssignableFrom(String.class)) {
                        field.set(obj, cs.getString(cs.getColumnIndex(nam)));
                        continue;
                    }
                    // Primitives are matched by name, e.g. an int field's type has getName "int",
                    // while Integer fields match through the wrapper class.
                    if (cls.isAssignableFrom(Integer.class) || "int".equals(cls.getName())) {
                        field.set(obj, cs.getInt(cs.getColumnIndex(nam)));
                        continue;
                    }
                    if (cls.isAssignableFrom(Short.class) || "short".equals(cls.getName())) {
                        field.set(obj, cs.getShort(cs.getColumnIndex(nam)));
                        continue;
                    }
                    if (cls.isAssignableFrom(Long.class) || "long".equals(cls.getName())) {
                        field.set(obj, cs.getLong(cs.getColumnIndex(nam)));
                        continue;
                    }
                    if (cls.isAssignableFrom(Float.class) || "float".equals(cls.getName())) {
                        field.set(obj, cs.getFloat(cs.getColumnIndex(nam)));
                        continue;
                    }
                    // A field of any other type, such as boolean, byte or Date, matches no check
                    // and keeps its default value.
                    if (cls.isAssignableFrom(Double.class) || "double".equals(cls.getName())) {
                        field.set(obj, cs.getDouble(cs.getColumnIndex(nam)));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The partly filled object is dropped, so a row is either mapped in every handled
            // field or returned as null.
            obj = null;
        }
        return obj;
    }
}
