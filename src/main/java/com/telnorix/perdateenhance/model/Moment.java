package com.telnorix.perdateenhance.model;

/**
 * A chat message row. Fields map to the message table by position: id is markId, title msgId,
 * body receiveId, authorName sendId, createdAt content, place trans, visibility isNew, likes time,
 * tags isImage and updatedAt url. A message read back from the table has no markId.
 */
public class Moment {

    private String id;

    private String title;

    private String body;

    private String authorName;

    private String createdAt;

    private String place;

    private String visibility;

    private String likes;

    private String tags;

    private String updatedAt;

    public Moment(String id, String title, String body, String authorName, String createdAt,
            String place, String visibility, String likes, String tags, String updatedAt) {
        this(title, body, authorName, createdAt, place, visibility, likes, tags, updatedAt);
        this.id = id;
    }

    public Moment(String title, String body, String authorName, String createdAt, String place,
            String visibility, String likes, String tags, String updatedAt) {
        this.title = title;
        this.body = body;
        this.authorName = authorName;
        this.createdAt = createdAt;
        this.place = place;
        this.visibility = visibility;
        this.likes = likes;
        this.tags = tags;
        this.updatedAt = updatedAt;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getPlace() {
        return place;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public String getLikes() {
        return likes;
    }

    public String getTags() {
        return tags;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }
}
