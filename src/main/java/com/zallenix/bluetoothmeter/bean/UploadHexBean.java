/*
 * Request for sending a meter's hex data with its hardware ID, client ID and signal; action
 * selects the kind of upload, and coding is the extra value set for a recharge.
 */
package com.zallenix.bluetoothmeter.bean;

/**
 * 上传表具回读数据的请求。action 为 read 或 recharge，充值时带购买编码 coding。
 */
public class UploadHexBean {

    private String hardwareID;
    private String hex;
    private int clientID;
    private int signal;
    private String action;
    private String coding;

    public void setHardwareID(String hardwareID) {
        this.hardwareID = hardwareID;
    }

    public void setHex(String hex) {
        this.hex = hex;
    }

    public void setClientID(int clientID) {
        this.clientID = clientID;
    }

    public void setSignal(int signal) {
        this.signal = signal;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setCoding(String coding) {
        this.coding = coding;
    }
}
