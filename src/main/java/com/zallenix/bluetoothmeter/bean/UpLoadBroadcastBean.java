/*
 * Request pairing a meter hardware ID with a hex string and an integer signal value, all set
 * through setters.
 */
package com.zallenix.bluetoothmeter.bean;

/**
 * 上传表具广播数据的请求。
 */
public class UpLoadBroadcastBean {

    private String hardwareID;
    private String hex;
    private int signal;

    public void setHardwareID(String hardwareID) {
        this.hardwareID = hardwareID;
    }

    public void setHex(String hex) {
        this.hex = hex;
    }

    public void setSignal(int signal) {
        this.signal = signal;
    }
}
