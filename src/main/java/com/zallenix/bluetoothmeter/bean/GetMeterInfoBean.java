/*
 * Carries a client ID and a hardware ID as two plain fields, each set and read back unchanged;
 * clientID reads 0 and hardwareID null until set.
 */
package com.zallenix.bluetoothmeter.bean;

public class GetMeterInfoBean {

    private int clientID;
    private String hardwareID;

    public int getClientID() {
        return clientID;
    }

    public void setClientID(int clientID) {
        this.clientID = clientID;
    }

    public String getHardwareID() {
        return hardwareID;
    }

    public void setHardwareID(String hardwareID) {
        this.hardwareID = hardwareID;
    }

}
