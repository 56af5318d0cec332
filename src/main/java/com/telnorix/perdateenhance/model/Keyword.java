package com.telnorix.perdateenhance.model;

/**
 * A user who praised a note: word is the alias and category the icon. The id is not kept.
 */
public class Keyword {

    private String word;

    private String category;

    public Keyword(String word, String id, String category) {
        this.word = word;
        this.category = category;
    }

    public String getWord() {
        return word;
    }

    public String getCategory() {
        return category;
    }
}
