/*
 * Pairs an int client ID, 0 until set, with a meter hardware ID string, null until set. Only plain
 * accessors, with no validation.
 */
package com.zallenix.bluetoothmeter.bean;

public class GetCardInfoBean {
    private int clientID;
    private String meterHardwareID;

    public int getClientID() {
        return clientID;
    }

    public void setClientID(int clientID) {
        this.clientID = clientID;
    }

    public String getMeterHardwareID() {
        return meterHardwareID;
    }

    public void setMeterHardwareID(String meterHardwareID) {
        this.meterHardwareID = meterHardwareID;
    }
}
