/*
 * Read-only member record with login ID, name and address as strings and the balance as a double,
 * so amounts are subject to binary rounding.
 */
package com.zallenix.bluetoothmeter.bean;

/**
 * 登录返回的会员信息，以 MEMBER_INFO 保存。
 */
public class LoginBean {

    private String loginID;
    private String name;
    private String address;
    private double balance;

    public String getLoginID() {
        return loginID;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public double getBalance() {
        return balance;
    }
}
