package com.telnorix.perdateenhance.model;

/**
 * A country in the phone country list: its name and dialling code.
 */
public class Credentials {

    private String name;

    private String code;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
