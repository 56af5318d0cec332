/*
 * Defines a database holding a contacts table and a chat message table, both prefixed with the
 * given user id. The file name, however, comes from Contants.genderMaleValue, not from that id.
 * Both tables are created only when the file is first made, and at version 1 the upgrade hook does
 * nothing.
 */
package com.telnorix.perdateenhance.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telnorix.perdateenhance.Contants;

public class PerdateDbHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "perdate_db.db";
    public static final String MESSAGE_TABLE = "message";
    public static final String USER_TABLE = "user";
    private static final int DB_VERSION_CODE = 1;

    public String userPrefix;

    public PerdateDbHelper(Context context, String userId) {
        // userId does not affect the file name; it is kept only to prefix table names.
        super(context, Contants.genderMaleValue + DB_NAME, null, DB_VERSION_CODE);
        this.userPrefix = userId;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //创建一个联系人表
        db.execSQL("CREATE table " + userPrefix + USER_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,userID TEXT,name TEXT,gender TEXT,_group TEXT,contant TEXT,icon Text,online Text,lastContent Text,updateTime Text)");

        //创建一个聊天消息表
        db.execSQL("CREATE table IF NOT EXISTS " + userPrefix + MESSAGE_TABLE + " " +
                "(markId TEXT, _id INTEGER PRIMARY KEY AUTOINCREMENT,msgId TEXT,receiveId TEXT,sendId TEXT,content TEXT,trans TEXT,isNew Text,time Text,isImage Text,url Text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
