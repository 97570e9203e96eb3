/*
 * Pairs a hardware ID with a client ID as two plain fields with one getter and setter each;
 * nothing is validated, and clientID reads 0 until set.
 */
package com.zallenix.bluetoothmeter.bean;

public class GetPeopertyBean {

    private String hardwareID;
    private int clientID;

    public String getHardwareID() {
        return hardwareID;
    }

    public void setHardwareID(String hardwareID) {
        this.hardwareID = hardwareID;
    }

    public int getClientID() {
        return clientID;
    }

    public void setClientID(int clientID) {
        this.clientID = clientID;
    }
}
