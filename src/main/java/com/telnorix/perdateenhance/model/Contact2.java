/*
 * Holds one chat contact's values exactly as passed in, with no checks or conversions, and has no
 * setters, so a built object never changes. The seven-argument constructor leaves the unread count
 * at the int default of 0. The eight-argument constructor delegates to it and then sets the count.
 */
package com.telnorix.perdateenhance.model;

/**
 * A chat contact, one row of the user table (userID, name, gender, icon, online, lastContent,
 * updateTime) plus its unread message count. Several getter names answer the same field.
 */
public class Contact2 {

    private String userId;

    private String name;

    private String gender;

    private String icon;

    /**
     * Kept as a string rather than a boolean; any flag meaning is left to the callers.
     */
    private String online;

    private String lastContent;

    /**
     * Stored as a string as received; no date parsing happens here.
     */
    private String updateTime;

    /**
     * Stays 0 unless the eight-argument constructor is used.
     */
    private int unreadCount;

    public Contact2(String userId, String name, String gender, String icon, String online,
            String lastContent, String updateTime) {
        this.userId = userId;
        this.name = name;
        this.gender = gender;
        this.icon = icon;
        this.online = online;
        this.lastContent = lastContent;
        this.updateTime = updateTime;
    }

    public Contact2(String userId, String name, String gender, String icon, String online,
            String lastContent, String updateTime, int unreadCount) {
        // Reusing the seven-field constructor means both paths fill the shared fields the same
        // way; the count is set last.
        this(userId, name, gender, icon, online, lastContent, updateTime);
        this.unreadCount = unreadCount;
    }

    public String getUserId() {
        return userId;
    }

    /** The user id, same as getUserId. */
    public String getAddress() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getNickname() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getIcon() {
        return icon;
    }

    public String getAvatarUrl() {
        return icon;
    }

    public String getAvatar() {
        return icon;
    }

    public String getOnline() {
        return online;
    }

    public String getOnlineState() {
        return online;
    }

    public String getOnlineStatus() {
        return online;
    }

    public String getLastContent() {
        return lastContent;
    }

    public String getLastMessage() {
        return lastContent;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public String getTime() {
        return updateTime;
    }

    public int getUnreadCount() {
        return unreadCount;
    }
}
