/*
 * Carries three int values (client ID, area and meter type), each 0 until set, with nothing beyond
 * plain accessors.
 */
package com.zallenix.bluetoothmeter.bean;

public class GetAreaBean {
    private int clientID;
    private int area;
    private int meterType;

    public int getClientID() {
        return clientID;
    }

    public void setClientID(int clientID) {
        this.clientID = clientID;
    }

    public int getArea() {
        return area;
    }

    public void setArea(int area) {
        this.area = area;
    }

    public int getMeterType() {
        return meterType;
    }

    public void setMeterType(int meterType) {
        this.meterType = meterType;
    }
}
