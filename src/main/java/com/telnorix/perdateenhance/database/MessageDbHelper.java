/*
 * Opens a SQLite file named after a user id and keeps one message table in it, named with the same
 * id prefix. At version 3 the upgrade path makes sure the url column exists, checking the live
 * schema rather than relying on oldVersion.
 */
package com.telnorix.perdateenhance.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MessageDbHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "message.db";
    private static final int DB_VERSION_CODE = 3;
    public static final String TABLE_NAME = "message";
    public String userPrefix;

    public MessageDbHelper(Context context, String userId) {
        // File name is userId plus "message.db", so each user id gets a separate database file.
        super(context, userId + DB_NAME, null, DB_VERSION_CODE);
        this.userPrefix = userId;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //创建一个message表
        db.execSQL("CREATE table IF NOT EXISTS " + userPrefix + TABLE_NAME + " " +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT,msgId TEXT,fid TEXT,sendId TEXT,content TEXT,trans TEXT,isNew Text,time Text,isImage Text,url Text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //升级数据库，增加一个属性
        Log.i("chendi", "onUpgrade");
        // This runs on every upgrade whatever oldVersion is. It adds the url column to this user's
        // table when the column is not there yet.
        if (!hasUrlColumn(db)) {
            db.execSQL("alter table " + userPrefix + TABLE_NAME + " add column url TEXT NULL");
        }
    }

    private boolean hasUrlColumn(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + userPrefix + TABLE_NAME + ")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                if ("url".equalsIgnoreCase(cursor.getString(nameIndex))) {
                    return true;
                }
            }
            return false;
        } finally {
            cursor.close();
        }
    }
}
