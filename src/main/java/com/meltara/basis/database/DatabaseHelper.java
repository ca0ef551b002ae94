/*
 * An SQLiteOpenHelper that passes each lifecycle hook to an optional OnDatabaseListener and adds
 * small helpers for raw SQL, queries, inserts and deletes. Each helper opens the writable
 * database, runs one operation and closes the database in a finally block, so every call reopens
 * it. Exceptions are swallowed: callers get an empty list or 0 instead of an error. Queries turn
 * each row into an instance of a given class by matching the class's own field names to column
 * names through reflection.
 */
package com.meltara.basis.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meltara.scsp.utils.database.OnDatabaseListener;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {


    /**
     * May be null; every lifecycle hook checks for it before calling it.
     */
    private OnDatabaseListener callback;


    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, OnDatabaseListener callback) {
        super(context, name, factory, version);
        this.callback = callback;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        if (callback != null) {
            callback.onCreate(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (callback != null) {
            callback.onUpgrade(db, oldVersion, newVersion);
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // The base configuration runs first, so the listener sees the database after the default
        // setup.
        super.onConfigure(db);
        if (callback != null) {
            callback.onConfigure(db);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The base onDowngrade throws, so it is only used when no callback handles the downgrade.
        if (callback != null) {
            callback.onDowngrade(db, oldVersion, newVersion);
        } else {
            super.onDowngrade(db, oldVersion, newVersion);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (callback != null) {
            callback.onOpen(db);
        }
    }


    /**
     * Any failure is swallowed, so the caller cannot tell whether the statement ran.
     */
    public void execSql(String sql) {
        SQLiteDatabase sqLiteDatabase = null;
        try {
            // The writable database is opened even for the helpers that only read.
            sqLiteDatabase = this.getWritableDatabase();
            if (sqLiteDatabase == null || !sqLiteDatabase.isOpen()) {
                return;
            }
            sqLiteDatabase.execSQL(sql);
        } catch (Exception e) {
        } finally {
            try {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.close();
                }
            } catch (Exception e) {

            }
        }
    }

    public <T> List<T> queryList(String sql, Class ct) {

        return queryListWithArgs(sql, null, ct);
    }

    /**
     * The result is never null. If an exception stops the loop partway, the rows mapped before it
     * are still returned.
     */
    public <T> List<T> queryListWithArgs(String sql, String[] args, Class ct) {

        List<T> resultList = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;
        try {
            sqLiteDatabase = this.getWritableDatabase();
            if (sqLiteDatabase == null || !sqLiteDatabase.isOpen()) {
                return resultList;
            }
            cursor = sqLiteDatabase.rawQuery(sql, args);
            while (cursor.moveToNext()) {
                // Rows whose mapping gives null, such as an array or Date target class or a failed
                // instantiation, are left out of the list.
                T t = (T) mapCursorToObject(cursor, ct);
                if (t != null) {
                    resultList.add(t);
                }
            }
        } catch (Exception e) {
        } finally {
            // The cursor is closed before the database it reads from; each close has its own try
            // so that one failure does not skip the other.
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {

            }
            try {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.close();
                }
            } catch (Exception e) {

            }
        }
        return resultList;
    }


    public long insertRow(String table, ContentValues values) {
        return insertRowWithNullColumn(table, null, values);
    }

    /**
     * SQLiteDatabase.insert returns the new row id, or -1 on its own failure; this method also
     * returns 0 when the database cannot be opened or throws.
     */
    public long insertRowWithNullColumn(String table, String nullColumnHack, ContentValues values) {
        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = this.getWritableDatabase();
            if (sqLiteDatabase == null || !sqLiteDatabase.isOpen()) {
                return 0;
            }
            return sqLiteDatabase.insert(table, nullColumnHack, values);
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.close();
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Returns the number of rows deleted; 0 is also returned when the database cannot be opened or
     * throws.
     */
    public int deleteRows(String table, String whereClause, String[] whereArgs) {
        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = this.getWritableDatabase();
            if (sqLiteDatabase == null || !sqLiteDatabase.isOpen()) {
                return 0;
            }
            return sqLiteDatabase.delete(table, whereClause, whereArgs);
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.close();
                }
            } catch (Exception e) {

            }
        }
    }


    /**
     * Returns null for array classes, for Date and its supertypes such as Object, or when
     * instantiation fails. If an exception occurs after instantiation, the partly filled bean is
     * returned.
     */
    private <T> T mapCursorToObject(Cursor cursor, Class<T> ct) {
        T bean = null;
        if (ct.isArray() || ct.isAssignableFrom(Date.class)) {
            return bean;
        }

        try {
            // Needs an accessible no-argument constructor; otherwise the exception is caught and
            // null is returned.
            bean = ct.newInstance();
            // Only fields declared by the class itself are mapped; inherited fields keep their
            // defaults.
            Field[] fields = ct.getDeclaredFields();
            for (Field field : fields) {
                if (Modifier.isFinal(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                Class<?> type = field.getType();
                String fieldName = field.getName();

                // Fields of other types keep their default values; a field whose column is
                // missing from the result is skipped and keeps its default value.
                if (cursor.getColumnIndex(fieldName) < 0) {
                    continue;
                }
                // Order matters here: a field declared as Object or CharSequence also matches this
                // first test and receives the column as a String. Primitives are matched by type
                // name, so a field of type int named age reads the age column through getInt.
                if (type.isAssignableFrom(String.class)) {
                    field.set(bean, cursor.getString(cursor.getColumnIndex(fieldName)));
                } else if (type.isAssignableFrom(Integer.class) || "int".equals(type.getName())) {
                    field.set(bean, cursor.getInt(cursor.getColumnIndex(fieldName)));
                } else if (type.isAssignableFrom(Short.class) || "short".equals(type.getName())) {
                    field.set(bean, cursor.getShort(cursor.getColumnIndex(fieldName)));
                } else if (type.isAssignableFrom(Long.class) || "long".equals(type.getName())) {
                    field.set(bean, cursor.getLong(cursor.getColumnIndex(fieldName)));
                } else if (type.isAssignableFrom(Float.class) || "float".equals(type.getName())) {
                    field.set(bean, cursor.getFloat(cursor.getColumnIndex(fieldName)));
                } else if (type.isAssignableFrom(Double.class) || "double".equals(type.getName())) {
                    field.set(bean, cursor.getDouble(cursor.getColumnIndex(fieldName)));
                }
            }

        } catch (Exception e) {
        }
        return bean;
    }
}
