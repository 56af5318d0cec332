package com.telnorix.perdateenhance.model;

/**
 * A sticker package. title is its id, description its name (also getName/setName), score its
 * frame count (also getCount/setCapacity), rank its price in gold, tag its permission ("true"
 * when bought) and note its display text.
 */
public class Record {

    private String title;

    private String description;

    private int score;

    private int rank;

    private String tag;

    private String note;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return description;
    }

    public void setName(String name) {
        this.description = name;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getCount() {
        return score;
    }

    public void setCapacity(int capacity) {
        this.score = capacity;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
