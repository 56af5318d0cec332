package com.telnorix.perdateenhance.model;

import java.util.List;

/**
 * An album: title is its name, subtitle its id and items its photos.
 */
public class SectionGroup {

    private String title;

    private String subtitle;

    private List<Label> items;

    public SectionGroup(String title, String subtitle, List<Label> items) {
        this.title = title;
        this.subtitle = subtitle;
        this.items = items;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public List<Label> getItems() {
        return items;
    }
}
