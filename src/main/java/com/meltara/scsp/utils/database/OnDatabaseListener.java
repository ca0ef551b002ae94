/*
 * Callbacks that SimpleDb forwards from SQLiteOpenHelper, so a caller can create, configure,
 * migrate and open the database without subclassing; each receives the SQLiteDatabase being
 * handled.
 */
package com.meltara.scsp.utils.database;

import android.database.sqlite.SQLiteDatabase;

public interface OnDatabaseListener {

    /**
     * 创建数据库时调用
     */
    void onCreate(SQLiteDatabase db);

    /**
     * 更新数据库时调用
     */
    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * 配置时调用
     */
    void onConfigure(SQLiteDatabase db);

    /**
     * 降级时调用
     */
    void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * 打开时调用
     */
    void onOpen(SQLiteDatabase db);
}
