package com.telnorix.perdateenhance.model;

/**
 * A user card. Fields are named after their getters and several getters answer one field:
 * userId (getUserName), name (getVersionName), nickname = avatar URL (getAvatarUrl,
 * getDeviceToken), phone = gender (getGender), email = age, age = active flag "true"/"false"
 * (getOnline), status = about text (getNews), token = bindId (getBindId), level = time in millis
 * for like/visitor lists and membership otherwise, address = country, city.
 */
public class UserInfo {

    private String userId;

    private String name;

    private String nickname;

    private String phone;

    private String email;

    private String age;

    private String status;

    private String token;

    private String level;

    private String address;

    private String city;

    /** A search result: (id, name, gender, icon, age, country); here age holds the age itself. */
    public UserInfo(String userId, String name, String phone, String nickname, String age,
            String address) {
        this.userId = userId;
        this.name = name;
        this.phone = phone;
        this.nickname = nickname;
        this.age = age;
        this.address = address;
    }

    /** A profile: (id, name, gender, membership, icon, age, country, city). */
    public UserInfo(String userId, String name, String phone, String level, String nickname,
            String email, String address, String city) {
        this.userId = userId;
        this.name = name;
        this.phone = phone;
        this.level = level;
        this.nickname = nickname;
        this.email = email;
        this.address = address;
        this.city = city;
    }

    /** A like, favourite or visitor entry: (id, name, icon, gender, age, active, about, bindId, time). */
    public UserInfo(String userId, String name, String nickname, String phone, String email,
            String age, String status, String token, String level) {
        this.userId = userId;
        this.name = name;
        this.nickname = nickname;
        this.phone = phone;
        this.email = email;
        this.age = age;
        this.status = status;
        this.token = token;
        this.level = level;
    }

    /** A recommended user: (id, name, icon, gender, age, membership, country, city, active, about). */
    public UserInfo(String userId, String name, String nickname, String phone, String email,
            String level, String address, String city, String age, String status) {
        this.userId = userId;
        this.name = name;
        this.nickname = nickname;
        this.phone = phone;
        this.email = email;
        this.level = level;
        this.address = address;
        this.city = city;
        this.age = age;
        this.status = status;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getVersionName() {
        return name;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatarUrl() {
        return nickname;
    }

    public String getDeviceToken() {
        return nickname;
    }

    public String getPhone() {
        return phone;
    }

    public String getGender() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getAge() {
        return age;
    }

    public String getOnline() {
        return age;
    }

    public String getStatus() {
        return status;
    }

    public String getNews() {
        return status;
    }

    public String getToken() {
        return token;
    }

    public String getBindId() {
        return token;
    }

    public String getLevel() {
        return level;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }
}
