/*
 * Stores and looks up rows of the OWNUSER table in SysDbHelper's database, using Contact objects.
 * Each method opens the database, runs one statement, and closes it again.
 */
package com.telnorix.perdateenhance.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telnorix.perdateenhance.model.Contact;

import java.util.ArrayList;
import java.util.List;

public class UserDao {

    private SysDbHelper dbHelper;

    public UserDao(Context context) {
        dbHelper = new SysDbHelper(context);
    }

    /**
     * Returns a Contact built from the first row matching userId, or null when none matches. The
     * cursor and database are closed on both paths.
     */
    public Contact findUser(String userId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = db.rawQuery("select * from OWNUSER where id = ?", new String[]{userId + ""});
        if (c.moveToFirst()) {
            String id = c.getString(c.getColumnIndex("id"));
            String tableName = c.getString(c.getColumnIndex("tab_name"));
            String description = c.getString(c.getColumnIndex("msg_name"));

            // Values return in the order id, tab_name, msg_name, matching how insertUser wrote
            // them.
            Contact owner = new Contact(id, tableName, description);
            c.close();
            db.close();
            return owner;
        }
        else {
            c.close();
            db.close();
            return null;
        }
    }

    /**
     * Returns the id of every row in table order; an empty table gives an empty list.
     */
    public List<String> getAllUserIds() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = db.rawQuery("select * from OWNUSER", null);
        List<String> ids = new ArrayList<>();

        while(c.moveToNext()){
            String id = c.getString(c.getColumnIndex("id"));
            ids.add(id);
        }

        c.close();
        db.close();
        return ids;
    }

    /**
     * Nothing stops duplicates, so inserting the same id twice stores two rows and findUser
     * returns only the first.
     */
    public void insertUser(Contact user) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "insert into OWNUSER (id,tab_name,msg_name) values(?,?,?)";
        // Contact name goes to id, email to tab_name and remark to msg_name.
        db.execSQL(sql, new String[]{user.getName(), user.getEmail(), user.getRemark()});

        db.close();
    }

}
