/*
 * Holds one buy entry with a money amount, a hardware ID and a pay type; GetMeterOrderIdInfo keeps
 * a list of these as its buyInfo.
 */
package com.zallenix.bluetoothmeter.bean;

public class OrderInfo {

    private double buyMoney;
    private String hardwareID;
    private int payType;

    public double getBuyMoney() {
        return buyMoney;
    }

    public void setBuyMoney(double buyMoney) {
        this.buyMoney = buyMoney;
    }

    public String getHardwareID() {
        return hardwareID;
    }

    public void setHardwareID(String hardwareID) {
        this.hardwareID = hardwareID;
    }

    public int getPayType() {
        return payType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    @Override
    public String toString() {
        // Produces the text for one entry, which is what appears for each element when the list
        // holding it prints its elements.
        return "OrderInfo{" +
                "buyMoney=" + buyMoney +
                ", hardwareID='" + hardwareID + '\'' +
                ", payType=" + payType +
                '}';
    }
}
