/*
 * Stores chat contacts and messages in SQLite, in two tables named by putting the current user
 * token in front of "user" and "message", so each signed-in account has its own tables. The
 * contact methods share one database field: each reopens it through the helper when an earlier
 * call has closed it, runs its SQL, and closes it again, so they can be called in any order. The
 * message methods instead take their own handle from the helper on each call and close it before
 * returning. Contact2 objects carry user rows, and Moment objects carry message rows through the
 * getter-to-column mapping in the insert statements.
 */
package com.telnorix.perdateenhance.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.model.Contact2;
import com.telnorix.perdateenhance.model.Moment;
import com.telnorix.perdateenhance.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChatDao {

    /**
     * Built with the user token, so it opens the database that belongs to that token.
     */
    private PerdateDbHelper dbHelper;
    /**
     * Shared handle for the contact methods. Nearly all of them close it when they finish, which
     * is why each one starts with the isOpen() check.
     */
    private SQLiteDatabase database;
    /**
     * Kept so that table names are built again from the token on every call.
     */
    private Context context;

    public ChatDao(Context context){
        // The token is read once here for the helper, while table names read it again on each
        // call.
        String userToken = AppUtils.getUserToken(context);
        this.context = context;
        dbHelper = new PerdateDbHelper(context, userToken);
        // Only the first contact call uses this readable handle; after it has been closed, later
        // calls reopen the handle as writable.
        database = dbHelper.getReadableDatabase();
    }

    /**
     * Returns how many user rows have this userID, so 0 means the user is not stored. Appending ""
     * turns a null id into the text "null" before it is bound.
     */
    public int countUserById(String userId){
        if(!database.isOpen()){
            database = dbHelper.getWritableDatabase();
        }
        String tab_user = AppUtils.getUserToken(context) + "user";
        Cursor cursor = database.rawQuery("select * from " + tab_user + " where userID = ?", new String[]{userId + ""});
        int count = cursor.getCount();
        cursor.close();
        database.close();
        return count;
    }

    /**
     * The loop keeps the name from the last matching row, and returns "" when no row matches.
     */
    public String getUserName(String id){
        if(!database.isOpen()){
            database = dbHelper.getWritableDatabase();
        }
        String userName = "";
        String tab_user = AppUtils.getUserToken(context) + "user";
        Cursor cursor = database.rawQuery("select * from " + tab_user + " where userID = ?", new String[]{id + ""});
        while(cursor.moveToNext()){
            userName = cursor.getString(cursor.getColumnIndex("name"));
        }
        cursor.close();
        database.close();
        return userName;
    }
    /**
     * Prefix search: with name "An" the pattern is "An%", which matches "Anna" and "Andy". Any %
     * or _ inside name also acts as a wildcard.
     */
    public List<Contact2> searchUsersByName(String name){
        if(!database.isOpen()){
            database = dbHelper.getWritableDatabase();
        }
        List<Contact2> data = new ArrayList<>();
        String tab_user = AppUtils.getUserToken(context) + "user";
        Cursor cursor = database.rawQuery("select * from " + tab_user + " where name like ? ", new String[]{name + "%"});
        while(cursor.moveToNext()){
            String userId = cursor.getString(cursor.getColumnIndex("userID"));
            String fName = cursor.getString(cursor.getColumnIndex("name"));
            String gender = cursor.getString(cursor.getColumnIndex("gender"));
            String icon = cursor.getString(cursor.getColumnIndex("icon"));
            String online = cursor.getString(cursor.getColumnIndex("online"));
            String lastContent = cursor.getString(cursor.getColumnIndex("lastContent"));
            String last_update_time = cursor.getString(cursor.getColumnIndex("updateTime"));
            data.add(new Contact2(userId, fName, gender, icon, online, lastContent, last_update_time));
        }
        cursor.close();
        database.close();
        return data;
    }
    /**
     * Reads the table's _id column, not the userID values that getAllUserIds returns.
     */
    public List<Integer> getAllIds(){
        if(!database.isOpen()){
            database = dbHelper.getWritableDatabase();
        }
        List<Integer> ids = new ArrayList<>();
        String tab_user = AppUtils.getUserToken(context) + "user";
        Cursor cursor = database.rawQuery("Select _id from " + tab_user, null);
        while(cursor.moveToNext()){
            int _id = cursor.getInt(cursor.getColumnIndex("_id"));
            ids.add(_id);
        }
        cursor.close();
        database.close();
        return ids;
    }

    /**
     * Same rows as queryUserIds, but reads each userID with getInt instead of as a string.
     */
    public List<Integer> getAllUserIds(){
        if(!database.isOpen()){
            database = dbHelper.getWritableDatabase();
        }
        List<Integer> ids = new ArrayList<>();
        String tab_user = AppUtils.getUserToken(context) + "user";
        Cursor cursor = database.rawQuery("Select userID from " + tab_user, null);
        while(cursor.moveToNext()){
            int _id = cursor.getInt(cursor.getColumnIndex("userID"));
            ids.add(_id);
        }
        cursor.close();
        database.close();
        return ids;
    }

    /**
     * get all users data with unread messages count
     */
    public List<Contact2> getUsersWithMessageCount(){
        if(!database.isOpen()){
            database = dbHelper.getWritableDatabase();
        }
        List<Contact2> data = new ArrayList<>();
        String tab_user = AppUtils.getUserToken(context) + "user";
        String tab_msg = AppUtils.getUserToken(context) + "message";
        // The isNew='1' test sits in the join condition, not in a where clause, so users without
        // unread messages still get a row. Grouping by userID gives one row per user, whose
        // msgCount sums only that user's unread messages; for example, three unread rows sent by a
        // user give msgCount 3. Higher online values come first, then the most recent updateTime.
        Cursor cursor = database.rawQuery("select *,sum(isNew) as 'msgCount' from " + tab_user
                +" left join " + tab_msg + " on userID=sendId and isNew='1' group by userID order by online desc, updateTime desc", null);
        while(cursor.moveToNext()){
            String userId = cursor.getString(cursor.getColumnIndex("userID"));
            String fName = cursor.getString(cursor.getColumnIndex("name"));
            String gender = cursor.getString(cursor.getColumnIndex("gender"));
            String icon = cursor.getString(cursor.getColumnIndex("icon"));
            String online = cursor.getString(cursor.getColumnIndex("online"));
            String lastContent = cursor.getString(cursor.getColumnIndex("lastContent"));
            String last_update_time = cursor.getString(cursor.getColumnIndex("updateTime"));
            int msgCount = cursor.getInt(cursor.getColumnIndex("msgCount"));
            data.add(new Contact2(userId, fName, gender, icon, online, lastContent, last_update_time, msgCount));

        }
        cursor.close();
        database.close();
        return data;
    }

    /**
     * Counts every row by loading the whole table into a cursor.
     */
    public int getUserCount(){
        if(!database.isOpen()){
            database = dbHelper.getWritableDatabase();
        }
        String tab_user = AppUtils.getUserToken(context) + "user";
        Cursor cursor = database.rawQuery("select * from "+ tab_user, null);
        int count = cursor.getCount();
        cursor.close();
        database.close();
        return count;
    }

    /**
     * An empty list leaves the table untouched. clearUsers and insertUsers each open and close the
     * handle themselves, so the delete and the inserts run as separate steps.
     */
    public void replaceUsers(List<Contact2> data){
        if(data.size() > 0){
            clearUsers();
            insertUsers(data);
        }
    }

    /**
     * Uses the handle the caller passes in and does not close it; the caller decides when to
     * close.
     */
    public List<String>queryUserIds(SQLiteDatabase database){
        List<String> userIds = new ArrayList<>();
        String tab_user = AppUtils.getUserToken(context) + "user";
        Cursor cursor = database.rawQuery("select userId from " + tab_user  , null);
        while(cursor.moveToNext()){
            userIds.add(cursor.getString(cursor.getColumnIndex("userID")));
        }
        cursor.close();
        return userIds;
    }


    /**
     * The known ids are read once, before the loop. A user already stored gets only lastContent
     * and updateTime updated, so name, gender, icon and online keep their stored values. An id
     * that appears twice in data and is not yet stored is inserted twice, because the list is not
     * refreshed inside the loop.
     */
    public void upsertUsers(List<Contact2> data){
        if(!database.isOpen()){
            database = dbHelper.getWritableDatabase();
        }
        String tab_user = AppUtils.getUserToken(context) + "user";
        List<String> userIds = queryUserIds(database);
        for(Contact2 c_user : data){
            if(userIds.contains(c_user.getUserId())){
                database.execSQL("update " + tab_user + " set lastContent=?, updateTime=? where userID=?",
                        new Object[]{c_user.getLastContent(), c_user.getUpdateTime(), c_user.getUserId()});
                continue;
            }
            database.execSQL("insert into " + tab_user + " (userID,name,gender,icon,online,lastContent,updateTime) values(?,?,?,?,?,?,?)",
                    new Object[]{c_user.getUserId(), c_user.getName(), c_user.getGender(), c_user.getIcon(),
                            c_user.getOnline(), c_user.getLastContent(), c_user.getUpdateTime()});
        }
        database.close();
    }

    // only the first user of the list is checked; an empty list counts as saved
    public boolean isFirstUserSaved(List<Contact2> data){
        if(!database.isOpen()){
            database = dbHelper.getWritableDatabase();
        }
        List<String> userIds = queryUserIds(database);
        Iterator<Contact2> iterator = data.iterator();
        boolean result;
        // On this branch the handle stays open, and the next method's isOpen() check reuses it.
        if(iterator.hasNext()){
            result = userIds.contains(iterator.next().getUserId());
        }else{
            database.close();
            result = true;
        }
        return result;
    }

    /**
     * Changes nothing when no row has this userID.
     */
    public void updateOnlineStatus(String userId, String online){
        if(!database.isOpen()){
            database = dbHelper.getWritableDatabase();
        }
        String tab_user = AppUtils.getUserToken(context) + "user";
        database.execSQL("update " + tab_user + " set online=? where userID = ?", new Object[]{ online,  userId});
        database.close();
    }

    /**
     * Like updateOnlineStatus, but changes only updateTime and matches no row for an unknown id.
     */
    public void updateLastUpdateTime(String userId, String last_update_time){
        if(!database.isOpen()){
            database = dbHelper.getWritableDatabase();
        }
        String tab_user = AppUtils.getUserToken(context) + "user";
        database.execSQL("update " + tab_user +" set updateTime=? where userID = ?", new Object[]{ last_update_time,  userId});
        database.close();
    }
    /**
     * Removes only the user row. That user's messages stay until deleteMessagesWithUser is called.
     */
    public void deleteUserById(String id){
        if(!database.isOpen()){
            database = dbHelper.getWritableDatabase();
        }
        String tab_user = AppUtils.getUserToken(context) + "user";
        database.execSQL("delete from " + tab_user +" where userID = ?", new Object[]{id});
        database.close();
    }

    /**
     * Rewrites only name, icon and online; gender, lastContent and updateTime keep their stored
     * values.
     */
    public void updateUser(Contact2 c_user){
        if(!database.isOpen()){
            database = dbHelper.getWritableDatabase();
        }
        String tab_user = AppUtils.getUserToken(context) + "user";
        database.execSQL("update "+ tab_user +" set name=?,icon=?,online=? where userID = ?", new Object[]{c_user.getName(), c_user.getIcon(), c_user.getOnline(), c_user.getUserId()});
        database.close();
    }
    /**
     * Does the same as deleteUserById, taking the id from the Contact2.
     */
    public void deleteUser(Contact2 c_user){
        if(!database.isOpen()){
            database = dbHelper.getWritableDatabase();
        }
        String tab_user = AppUtils.getUserToken(context) + "user";
        database.execSQL("delete from "+ tab_user+" where userID = ?", new Object[]{c_user.getUserId()});
        database.close();
    }
    /**
     * A new user gets only userID, name, icon and online. The other columns are left to whatever
     * the table defines for them.
     */
    public void insertUserIfAbsent(Contact2 c_user){
        if(!database.isOpen()){
            database = dbHelper.getWritableDatabase();
        }
        List<String> userIds = queryUserIds(database);
        // The early return closes the handle itself, because the close at the end of the method is
        // skipped.
        if(userIds.contains(c_user.getUserId())){
            database.close();
            return;
        }
        // queryUserIds() leaves the connection open
        if(!database.isOpen()){
            database = dbHelper.getWritableDatabase();
        }
        String tab_user = AppUtils.getUserToken(context) + "user";
        database.execSQL("insert into " + tab_user + " (userID,name,icon,online) values(?,?,?,?)",
                new Object[]{c_user.getUserId(), c_user.getName(), c_user.getIcon(), c_user.getOnline()});
        database.close();
    }

    /**
     * Wrapping the batch in one transaction makes all the inserts commit together, instead of each
     * insert committing on its own.
     */
    public void insertUsers(List<Contact2> data){
        if(!database.isOpen()){
            database = dbHelper.getWritableDatabase();
        }
        database.beginTransaction();
        String tab_user = AppUtils.getUserToken(context) + "user";
        for(Contact2 c_user : data){
            database.execSQL("insert into " + tab_user + " (userID,name,gender,icon,online,lastContent,updateTime) values(?,?,?,?,?,?,?)",
                    new Object[]{c_user.getUserId(), c_user.getName(), c_user.getGender(), c_user.getIcon(),
                            c_user.getOnline(), c_user.getLastContent(), c_user.getUpdateTime()});
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        database.close();
    }

    /**
     * Deletes every row but keeps the table, unlike dropUserTable.
     */
    public void clearUsers(){
        if(!database.isOpen()){
            database = dbHelper.getWritableDatabase();
        }
        String tab_user = AppUtils.getUserToken(context) + "user";
        database.execSQL("delete from "+ tab_user);
        database.close();
    }

    /**
     * Removes the table definition itself, not just its rows.
     */
    public void dropUserTable(){
        if(!database.isOpen()){
            database = dbHelper.getWritableDatabase();
        }
        String tab_user = AppUtils.getUserToken(context) + "user";
        database.execSQL("Drop table " + tab_user);
        database.close();
    }

    /**
     * This local handle hides the field, so the shared contact handle is not touched here.
     */
    public List<Moment> getMessagesWithUser(String user){
        List<Moment> data = new ArrayList<>();
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String tab_msg = AppUtils.getUserToken(context) + "message";
        // Selects both directions of the conversation between user and Contants.genderMaleValue (the own id),
        // oldest first.
        Cursor cursor = database.rawQuery("select * from "+tab_msg+" where " +
                "(sendId=? and receiveId=?) or (receiveId=? and sendId=?) order by time asc",
                new String[]{user + "", Contants.genderMaleValue+"",user+"", Contants.genderMaleValue+""});
        // Column values are passed to the Moment constructor in this order: msgId, receiveId,
        // sendId, content, trans, isNew, time, isImage, url.
        while(cursor.moveToNext()){
            String messageId = cursor.getString(cursor.getColumnIndex("msgId"));
            String receiveUserId = cursor.getString(cursor.getColumnIndex("receiveId"));
            String sendUserId = cursor.getString(cursor.getColumnIndex("sendId"));
            String content = cursor.getString(cursor.getColumnIndex("content"));
            String cntrans = cursor.getString(cursor.getColumnIndex("trans"));
            String isNew = cursor.getString(cursor.getColumnIndex("isNew"));
            String time = cursor.getString(cursor.getColumnIndex("time"));
            String isimage = cursor.getString(cursor.getColumnIndex("isImage"));
            String url = cursor.getString(cursor.getColumnIndex("url"));
            data.add(new Moment(messageId, receiveUserId,sendUserId, content, cntrans, isNew, time,isimage,url));
        }
        cursor.close();
        database.close();
        return data;
    }

    /**
     * Ascending order puts the oldest message first. With no messages, the current time in
     * milliseconds is returned as a string instead of null.
     */
    public String getFirstMessageTime(String user){
        String time = null;
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String tab_msg = AppUtils.getUserToken(context) + "message";
        Cursor cursor = database.rawQuery("select * from "+tab_msg+" where " +
                "(sendId=? and receiveId=?) or (receiveId=? and sendId=?) order by time asc",
                new String[]{user + "", Contants.genderMaleValue+"",user+"", Contants.genderMaleValue+""});
        if(cursor.moveToFirst()){
            time = cursor.getString(cursor.getColumnIndex("time"));
        }
        cursor.close();
        database.close();
        return time == null ? System.currentTimeMillis() + "" : time;
    }

    /**
     * Runs the same ascending query and moves to the last row, the newest message. Returns null
     * when there are no messages.
     */
    public String getLastMessageContent(String user) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String tab_msg = AppUtils.getUserToken(context) + "message";
        Cursor cursor = database.rawQuery("select * from "+tab_msg+" where " +
                "(sendId=? and receiveId=?) or (receiveId=? and sendId=?) order by time asc",
                new String[]{user + "", Contants.genderMaleValue+"",user+"", Contants.genderMaleValue+""});
        String content = null;
        if(cursor.moveToLast()){
            content = cursor.getString(cursor.getColumnIndex("content"));
        }
        cursor.close();
        database.close();
        return content;
    }

    /**
     * Unlike getFirstMessageTime, this returns null rather than the current time when the
     * conversation is empty.
     */
    public String getLastMessageTime(String user) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String tab_msg = AppUtils.getUserToken(context) + "message";
        Cursor cursor = database.rawQuery("select * from "+tab_msg+" where " +
                "(sendId=? and receiveId=?) or (receiveId=? and sendId=?) order by time asc",
                new String[]{user + "", Contants.genderMaleValue+"",user+"", Contants.genderMaleValue+""});
        String time = null;
        if(cursor.moveToLast()){
            time = cursor.getString(cursor.getColumnIndex("time"));
        }
        cursor.close();
        database.close();
        return time;
    }

    /**
     * Counts unread messages from every sender together. count(*) always yields one row, so the
     * loop reads a single value.
     */
    public int getUnreadMessageCount(){
        int count = 0;
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        String tab_msg = AppUtils.getUserToken(context) + "message";
        Cursor cursor = database.rawQuery("select count(*) as 'msgCount' from " + tab_msg + " where isNew='1'", null);
        while(cursor.moveToNext()){
            count = cursor.getInt(cursor.getColumnIndex("msgCount"));
        }
        cursor.close();
        database.close();
        return count;
    }

    /**
     * getTitle() holds the msgId, matching the column mapping used by insertMessage.
     */
    public void markMessageRead(Moment message) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String tab_ms = AppUtils.getUserToken(context) + "message";
        database.execSQL("update " + tab_ms +" set isNew=? where msgId = ?", new Object[]{"0",message.getTitle()});
        database.close();
    }

    /**
     * Marks every message from this sender as read, whoever received it.
     */
    public void markSenderMessagesRead(String id) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String tab_ms = AppUtils.getUserToken(context) + "message";
        database.execSQL("update " + tab_ms +" set isNew='0' where sendId = ?", new Object[]{id});
        database.close();
    }

    /**
     * True only when a row is found and its msgId is neither null nor empty. If several rows share
     * the id, the last one read decides.
     */
    public Boolean messageExists(String id){
        String msgId = "";
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String tab_ms = AppUtils.getUserToken(context) + "message";
        Cursor cursor = database.rawQuery("select * from "+ tab_ms +" where msgId=?", new String[]{id});
        while(cursor.moveToNext()){
            msgId = cursor.getString(cursor.getColumnIndex("msgId"));
        }
        cursor.close();
        database.close();
        if(msgId == null || "".equals(msgId)){
            return false;
        }
        return true;
    }


    /**
     * Stores trans on every row with this msgId; an unknown id changes nothing.
     */
    public void updateMessageTranslation(String msgId, String trans) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String tab_ms = AppUtils.getUserToken(context) + "message";
        database.execSQL("update " + tab_ms +" set trans=? where msgId = ?", new Object[]{trans,msgId});
        database.close();

    }
    /**
     * Moment getters map to columns in this order: getId to markId, getTitle to msgId, getBody to
     * receiveId, getAuthorName to sendId, getCreatedAt to content, getPlace to trans,
     * getVisibility to isNew, getLikes to time, getTags to isImage, getUpdatedAt to url. A
     * transaction is used only above 10 messages: 11 messages commit together, while 10 each
     * commit on their own.
     */
    public void insertMessages(List<Moment> data){
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String tab_ms = AppUtils.getUserToken(context) + "message";
        if(data.size() > 10){
            database.beginTransaction();
        }
        for(int i = 0; i < data.size(); i++){
            Moment message = data.get(i);
            database.execSQL("insert into "+ tab_ms +" (markId,msgId,receiveId,sendId,content,trans,isNew,time, isImage, url)" +
                            " values(?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{message.getId(),message.getTitle(), message.getBody(), message.getAuthorName(),
                            message.getCreatedAt(), message.getPlace(), message.getVisibility(),
                            message.getLikes(), message.getTags(), message.getUpdatedAt()});
        }
        // Must test the same size condition as the begin above, so that a transaction is ended
        // only when one was started.
        if(data.size() > 10){
            database.setTransactionSuccessful();
            database.endTransaction();
        }
        database.close();
    }

    /**
     * Single insert with the same getter-to-column mapping as insertMessages.
     */
    public void insertMessage(Moment message){
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String tab_ms = AppUtils.getUserToken(context) + "message";

        database.execSQL("insert into "+ tab_ms +" (markId,msgId,receiveId,sendId,content,trans,isNew,time, isImage, url)" +
                        " values(?,?,?,?,?,?,?,?,?,?)",
                new Object[]{message.getId(), message.getTitle(), message.getBody(), message.getAuthorName(),
                        message.getCreatedAt(), message.getPlace(), message.getVisibility(),
                        message.getLikes(), message.getTags(), message.getUpdatedAt()});

        database.close();
    }

    /**
     * Removes every row with this msgId.
     */
    public void deleteMessageById(String id){
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String tab_ms = AppUtils.getUserToken(context) + "message";
        database.execSQL("delete from "+ tab_ms +" where msgId = ?", new Object[]{id});
        database.close();
    }

    /**
     * Removes the conversation in both directions, because the same id is matched against
     * receiveId and sendId.
     */
    public void deleteMessagesWithUser(String id){
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String tab_ms = AppUtils.getUserToken(context) + "message";
        database.execSQL("delete from "+ tab_ms +" where receiveId = ? or sendId = ?",
                new Object[]{id, id});
        database.close();
    }

    /**
     * Empties the message table for the current token but keeps the table.
     */
    public void clearMessages(){
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String tab_ms = AppUtils.getUserToken(context) + "message";
        database.execSQL("delete from "+ tab_ms);
        database.close();
    }


    // keeps the newest 1000 messages per markId; unread messages are never removed
    public void trimMessages() {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String tab_ms = AppUtils.getUserToken(context) + "message";
        // For each row, the subquery lists the 1000 newest msgIds that share its markId. Rows
        // outside that list are deleted if they are read. For example, a markId with 1200 read
        // messages loses its 200 oldest. The limit is added to the SQL text as a number.
        database.execSQL("delete from " + tab_ms + " where msgId not in (select msgId from " + tab_ms
                +" as t where t.markId="+tab_ms+".markId order by time desc limit " + 1000 + ") and isNew = '0'");
        database.close();
    }

}
