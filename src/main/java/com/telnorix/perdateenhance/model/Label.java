package com.telnorix.perdateenhance.model;

/**
 * A photo of an album, built from (id, description, url, album id). getId and getKey give the
 * photo id, getUrl and getLanguage the image URL. Id "20141314" marks an album's add cell.
 */
public class Label {

    private String id;

    private String url;

    public Label(String id, String description, String url, String albumId) {
        this.id = id;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getLanguage() {
        return url;
    }
}
