package com.telnorix.perdateenhance.model;

/**
 * A user who praised a note: word is the alias, id the user id and category the icon.
 */
public class Keyword {

    private String word;

    private String id;

    private String category;

    public Keyword(String word, String id, String category) {
        this.word = word;
        this.id = id;
        this.category = category;
    }

    public String getWord() {
        return word;
    }

    public String getId() {
        return id;
    }

    public String getCategory() {
        return category;
    }
}
