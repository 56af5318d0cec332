package com.telnorix.perdateenhance.model;

/**
 * A friend in the friend list: getPassword is the avatar URL, getPhone the shown name and
 * isVerified the online state.
 */
public class Account {

    private String password;

    private String phone;

    private boolean verified;

    public String getPassword() {
        return password;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isVerified() {
        return verified;
    }
}
