package com.telnorix.perdateenhance.model;

/**
 * A user tile of GridAdapter: iconUrl is the avatar, message the name and a badge count of 1
 * means online.
 */
public class Notification {

    private String iconUrl;

    private String message;

    private int badgeCount;

    public String getIconUrl() {
        return iconUrl;
    }

    public String getMessage() {
        return message;
    }

    public int getBadgeCount() {
        return badgeCount;
    }
}
