package com.telnorix.perdateenhance.model;

/**
 * A row of the OWNUSER table: name is the user id, email the tab_name column (the user's table
 * token, also given by getToken) and remark the msg_name column.
 */
public class Contact {

    private String name;

    private String email;

    private String remark;

    public Contact(String name, String email, String remark) {
        this.name = name;
        this.email = email;
        this.remark = remark;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return email;
    }

    public String getRemark() {
        return remark;
    }
}
