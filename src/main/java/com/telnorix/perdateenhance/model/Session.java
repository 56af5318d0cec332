package com.telnorix.perdateenhance.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A note (post), built from (id, type, content, image URLs, time, author, translation, praise
 * total, praisers, reply total, replies). sessionId is the note id (also getId), clientId the
 * type, deviceId the text, roles the image URLs, token the time in millis, locale the translated
 * text (also setPraiseTotal), region the praise total, timezone the reply total, keywords the
 * praisers and profiles the comments.
 */
public class Session {

    private String sessionId;

    private String clientId;

    private String deviceId;

    private List<String> roles;

    private String token;

    private UserInfo user;

    private String locale;

    private String region;

    private List<Keyword> keywords;

    private String timezone;

    private List<ProfileDetail> profiles;

    public Session(String sessionId, String clientId, String deviceId, List<String> roles,
            String token, UserInfo user, String locale, String region,
            ArrayList<Keyword> keywords, String timezone, ArrayList<ProfileDetail> profiles) {
        this.sessionId = sessionId;
        this.clientId = clientId;
        this.deviceId = deviceId;
        this.roles = roles;
        this.token = token;
        this.user = user;
        this.locale = locale;
        this.region = region;
        this.keywords = keywords;
        this.timezone = timezone;
        this.profiles = profiles;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getId() {
        return sessionId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public List<String> getRoles() {
        return roles;
    }

    public String getToken() {
        return token;
    }

    public UserInfo getUser() {
        return user;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    /** Same field as setLocale: SelfPageActivity stores the translation with it. */
    public void setPraiseTotal(String praiseTotal) {
        this.locale = praiseTotal;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public List<Keyword> getKeywords() {
        return keywords;
    }

    public String getTimezone() {
        return timezone;
    }

    public List<ProfileDetail> getProfiles() {
        return profiles;
    }
}
