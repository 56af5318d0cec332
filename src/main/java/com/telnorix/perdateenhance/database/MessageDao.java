/*
 * Reads and writes chat messages in one table per user, inside a database file that is also per
 * user. Each method reads the current user token again to build the table name, opens the
 * database, runs a single statement, and closes it. The helper, however, is bound to the token
 * read in the constructor. Moment objects map onto the nine message columns by position in both
 * directions, so the insert argument order and the read-back constructor order must stay in step
 * with the column list.
 */
package com.telnorix.perdateenhance.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.model.Moment;
import com.telnorix.perdateenhance.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class MessageDao {

    public MessageDbHelper dbHelper;
    public Context context;

    /**
     * The token read here picks the database file, through MessageDbHelper's name prefix, for the
     * life of this object.
     */
    public MessageDao(Context context) {
        String name = AppUtils.getUserToken(context);
        this.context = context;
        dbHelper = new MessageDbHelper(context, name);
    }

    public void insertMessages(List<Moment> msgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String name = AppUtils.getUserToken(context);
        // For example, token "abc" gives table "abcmessage", the same name
        // MessageDbHelper.onCreate uses.
        String tableName = name + MessageDbHelper.TABLE_NAME;

        String sql = "insert into " + tableName + " (msgId,fid,sendId,content,trans,isNew,time, isImage, url) values(?,?,?,?,?,?,?,?,?)";
        // Each row is a separate execSQL with no wrapping transaction, so a failure partway leaves
        // the earlier rows inserted; an empty list inserts nothing.
        for (Moment p : msgs) {
            // Arguments follow the column list: title to msgId, body to fid, authorName to sendId,
            // createdAt to content, place to trans, visibility to isNew, likes to time, tags to
            // isImage, updatedAt to url.
            db.execSQL(sql, new Object[]{p.getTitle(), p.getBody(), p.getAuthorName(), p.getCreatedAt()
                    , p.getPlace(), p.getVisibility(), p.getLikes(), p.getTags(), p.getUpdatedAt()});
        }
        db.close();
    }

    /**
     * Writes one Moment with the same column mapping as insertMessages.
     */
    public void insertMessage(Moment msg) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String name = AppUtils.getUserToken(context);
        String tableName = name + MessageDbHelper.TABLE_NAME;

        String sql = "insert into " + tableName + " (msgId,fid,sendId,content,trans,isNew,time, isImage, url) values(?,?,?,?,?,?,?,?,?)";

        db.execSQL(sql, new Object[]{msg.getTitle(), msg.getBody(), msg.getAuthorName(), msg.getCreatedAt()
                , msg.getPlace(), msg.getVisibility(), msg.getLikes(), msg.getTags(), msg.getUpdatedAt()});

        db.close();
    }

    /**
     * Matches on msgId, which holds the Moment's title, and sets isNew to "0"; every row sharing
     * that msgId is updated, and no match changes nothing.
     */
    public void markRead(Moment msg) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String name = AppUtils.getUserToken(context);
        String tableName = name + MessageDbHelper.TABLE_NAME;

        String sql = "update " + tableName + " set isNew=? where msgId = ?";
        db.execSQL(sql, new Object[]{"0", msg.getTitle()});
        db.close();
    }

    /**
     * Overwrites trans on every row whose msgId equals the given id.
     */
    public void updateTranslation(String msgId, String mtrans) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String name = AppUtils.getUserToken(context);
        String tableName = name + MessageDbHelper.TABLE_NAME;

        String sql = "update " + tableName + " set trans=? where msgId = ?";
        db.execSQL(sql, new Object[]{mtrans, msgId});
        db.close();
    }

    /**
     * Returns the conversation between fmId and Contants.genderMaleValue in either direction: rows
     * where one side is sendId and the other fid, oldest first.
     */
    public List<Moment> getChatMessages(String fmId) {
        List<Moment> msgs = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String name = AppUtils.getUserToken(context);
        String tableName = name + MessageDbHelper.TABLE_NAME;

        // Ordering is by the time column, stored as text, so it sorts as strings rather than
        // numbers.
        Cursor c = db.rawQuery("select * from " + tableName + " where (sendId=? and fid=?) or (fid=? and sendId=?) order by time asc",
                new String[]{fmId + "", Contants.genderMaleValue + "", fmId + "", Contants.genderMaleValue + ""});
        while (c.moveToNext()) {
            String msgId = c.getString(c.getColumnIndex("msgId"));
            String fid = c.getString(c.getColumnIndex("fid"));
            String sendId = c.getString(c.getColumnIndex("sendId"));
            String content = c.getString(c.getColumnIndex("content"));
            String trans = c.getString(c.getColumnIndex("trans"));
            String isNew = c.getString(c.getColumnIndex("isNew"));
            String time = c.getString(c.getColumnIndex("time"));
            String isImage = c.getString(c.getColumnIndex("isImage"));
            String url = c.getString(c.getColumnIndex("url"));
            // Column values go back into Moment in the same positional order used when inserting.
            msgs.add(new Moment(msgId, fid, sendId, content, trans, isNew, time, isImage, url));
        }
        c.close();
        db.close();

        return msgs;
    }

    /**
     * Returns every row whose isNew text equals the argument exactly, so "0" and "1" select
     * different sets; an empty result gives an empty list.
     */
    public List<Moment> getUnreadMessages(String isNew) {
        List<Moment> msgs = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String name = AppUtils.getUserToken(context);
        String tableName = name + MessageDbHelper.TABLE_NAME;

        Cursor c = db.rawQuery("select * from " + tableName + " where isNew=?", new String[]{isNew + ""});
        while (c.moveToNext()) {
            String msgId = c.getString(c.getColumnIndex("msgId"));
            String fid = c.getString(c.getColumnIndex("fid"));
            String sendId = c.getString(c.getColumnIndex("sendId"));
            String content = c.getString(c.getColumnIndex("content"));
            String trans = c.getString(c.getColumnIndex("trans"));
            String readFlag = c.getString(c.getColumnIndex("isNew"));
            String time = c.getString(c.getColumnIndex("time"));
            String isImage = c.getString(c.getColumnIndex("isImage"));
            String url = c.getString(c.getColumnIndex("url"));
            msgs.add(new Moment(msgId, fid, sendId, content, trans, readFlag, time, isImage, url));
        }
        c.close();
        db.close();

        return msgs;
    }

    /**
     * Clears the current user's table while keeping its structure.
     */
    public void deleteAllMessages() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String name = AppUtils.getUserToken(context);
        String tableName = name + MessageDbHelper.TABLE_NAME;

        String sql = "delete from " + tableName;
        db.execSQL(sql);
        db.close();
    }

    /**
     * Deletes only rows whose fid equals the argument, not rows where that id appears as sendId.
     */
    public void deleteMessagesFrom(String fid) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String name = AppUtils.getUserToken(context);
        String tableName = name + MessageDbHelper.TABLE_NAME;

        String sql = "delete from " + tableName + " where fid = ?";
        db.execSQL(sql, new Object[]{fid});
        db.close();
    }
}
