package com.telnorix.perdateenhance.model;

/**
 * A received gift. getGold is the gift id, getImageUrl its image, getUrl the sender's user id and
 * getChecksum the sender's name.
 */
public class Attachment {

    private String gold;

    private String imageUrl;

    private String url;

    private String checksum;

    public Attachment(String id, String url, String userId, String userName) {
        this.gold = id;
        this.imageUrl = url;
        this.url = userId;
        this.checksum = userName;
    }

    public String getGold() {
        return gold;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getChecksum() {
        return checksum;
    }
}
