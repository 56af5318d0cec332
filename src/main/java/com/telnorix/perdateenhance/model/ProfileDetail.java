package com.telnorix.perdateenhance.model;

/**
 * A comment on a note, built from (commentId, content, authorId, authorSid, authorName,
 * authorIcon, replyId, replySid, replyName, replyIcon, time, extra). nickname is the comment id,
 * gender the text, birthday the author id, province the author name, hobby the replied-to name
 * and weight the extra text shown after the comment (its translation). Sids, icons, reply id and
 * time are not kept.
 */
public class ProfileDetail {

    private String nickname;

    private String gender;

    private String birthday;

    private String province;

    private String hobby;

    private String weight;

    public ProfileDetail(String commentId, String content, String authorId, String authorSid,
            String authorName, String authorIcon, String replyId, String replySid,
            String replyName, String replyIcon, String time, String extra) {
        this.nickname = commentId;
        this.gender = content;
        this.birthday = authorId;
        this.province = authorName;
        this.hobby = replyName;
        this.weight = extra;
    }

    public String getNickname() {
        return nickname;
    }

    public String getGender() {
        return gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getProvince() {
        return province;
    }

    public String getHobby() {
        return hobby;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    /** Same field as setWeight. */
    public void setReplyCount(String replyCount) {
        this.weight = replyCount;
    }
}
