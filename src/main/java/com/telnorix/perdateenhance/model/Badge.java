package com.telnorix.perdateenhance.model;

/**
 * A friend group; its title names the group and keys its children.
 */
public class Badge {

    private String title;

    public String getTitle() {
        return title;
    }
}
