package com.telnorix.perdateenhance.model;

/**
 * A chat bubble, built from (msgId, time, side, text, trans, contentType, url): thumbnail is the
 * message id, url the time in millis, width the side (0 right, 1 left), caption the text,
 * createdAt the translation, album the content type and owner the image URL.
 */
public class Photo {

    private String thumbnail;

    private String url;

    private int width;

    private String caption;

    private String createdAt;

    private String album;

    private String owner;

    public Photo(String thumbnail, String url, int width, String caption, String createdAt,
            String album, String owner) {
        this.thumbnail = thumbnail;
        this.url = url;
        this.width = width;
        this.caption = caption;
        this.createdAt = createdAt;
        this.album = album;
        this.owner = owner;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public String getCaption() {
        return caption;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getAlbum() {
        return album;
    }

    public String getOwner() {
        return owner;
    }
}
