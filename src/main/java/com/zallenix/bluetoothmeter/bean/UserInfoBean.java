/*
 * Read-only pair of a user's name and address, each a String.
 */
package com.zallenix.bluetoothmeter.bean;

/**
 * 表具对应的用户信息。
 */
public class UserInfoBean {

    private String name;
    private String address;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
