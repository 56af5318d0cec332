/*
 * Holds a physical gift's values as given, unchecked and unchanged, with no setters. The
 * six-argument constructor fills the list fields and leaves describe and material null. The
 * eight-argument constructor delegates to it and adds those two, so only objects built that way
 * carry them.
 */
package com.telnorix.perdateenhance.model;

/**
 * A real (physical) gift. The list holds id, price, name, url, words and introduce; the detail
 * record adds describe and material. getImageUrl is the url and getDescription the introduce text.
 */
public class CurrentUser {

    private String id;

    /**
     * Kept as a string as received; no number parsing happens here.
     */
    private String price;

    private String name;

    private String url;

    private String words;

    private String introduce;

    private String describe;

    private String material;

    public CurrentUser(String id, String price, String name, String url, String words,
            String introduce) {
        this.id = id;
        this.price = price;
        this.name = name;
        this.url = url;
        this.words = words;
        this.introduce = introduce;
    }

    public CurrentUser(String id, String price, String name, String url, String words,
            String introduce, String describe, String material) {
        // Delegating keeps the six shared fields set the same way in both constructors.
        this(id, price, name, url, words, introduce);
        this.describe = describe;
        this.material = material;
    }

    public String getId() {
        return id;
    }

    public String getPrice() {
        return price;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getImageUrl() {
        return url;
    }

    public String getWords() {
        return words;
    }

    public String getIntroduce() {
        return introduce;
    }

    public String getDescription() {
        return introduce;
    }

    /**
     * Null for objects built with the six-argument constructor.
     */
    public String getDescribe() {
        return describe;
    }

    public String getMaterial() {
        return material;
    }
}
