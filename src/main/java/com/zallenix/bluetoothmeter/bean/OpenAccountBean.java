/*
 * Account-opening request holding client ID, meter hardware ID, name, address, mobile, community
 * number and platform, each set by its own setter.
 */
package com.zallenix.bluetoothmeter.bean;

/**
 * 开户请求。community 为小区编号。
 */
public class OpenAccountBean {

    private int clientID;
    private String hardwareID;
    private String name;
    private String address;
    private String mobile;
    /**
     * An int, so the chosen community must be passed as its number, not its name; it stays 0 until
     * set.
     */
    private int community;
    private int platform;

    public void setClientID(int clientID) {
        this.clientID = clientID;
    }

    public void setHardwareID(String hardwareID) {
        this.hardwareID = hardwareID;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setCommunity(int community) {
        this.community = community;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }
}
