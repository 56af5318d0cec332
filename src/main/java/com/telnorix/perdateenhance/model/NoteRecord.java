package com.telnorix.perdateenhance.model;

/**
 * A note known by its numeric id.
 */
public class NoteRecord {

    private String noteId;

    public String getNoteId() {
        return noteId;
    }
}
