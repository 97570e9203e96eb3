/*
 * Request carrying a login ID and a client ID, both set only through setters.
 */
package com.zallenix.bluetoothmeter.bean;

/**
 * 按登录号查询会员信息（余额、表具列表）的请求。
 */
public class GetMemberInfoBean {

    private String loginID;
    private int clientID;

    public void setLoginID(String loginID) {
        this.loginID = loginID;
    }

    public void setClientID(int clientID) {
        this.clientID = clientID;
    }
}
