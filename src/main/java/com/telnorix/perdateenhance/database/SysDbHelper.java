/*
 * Opens a shared system database, named from Contants.genderMaleValue plus "sys.db". It holds one
 * OWNUSER table, which has no per-user prefix and is created on the first open.
 */
package com.telnorix.perdateenhance.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telnorix.perdateenhance.Contants;

public class SysDbHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "sys.db";
    private static final int DB_VERSION_CODE = 1;

    public SysDbHelper(Context context) {
        super(context, Contants.genderMaleValue + DB_NAME, null, DB_VERSION_CODE);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //创建一个ownuser表
        db.execSQL("CREATE table IF NOT EXISTS OWNUSER " +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT,id TEXT,tab_name TEXT,msg_name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
