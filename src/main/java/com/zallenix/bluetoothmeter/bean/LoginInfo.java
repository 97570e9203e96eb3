/*
 * Login request fields (account, name, client ID) filled through setters only; clientID is 0 until
 * setClientID is called.
 */
package com.zallenix.bluetoothmeter.bean;

/**
 * 登录请求：用户号与姓名。
 */
public class LoginInfo {

    private String account;
    private String name;
    private int clientID;

    public void setAccount(String account) {
        this.account = account;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setClientID(int clientID) {
        this.clientID = clientID;
    }
}
