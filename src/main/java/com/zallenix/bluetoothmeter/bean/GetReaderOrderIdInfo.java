/*
 * Groups a hex string, pay type, pay amount, hardware ID and a list of ReaderOrderInfo entries as
 * plain fields, and renders some of them through toString.
 */
package com.zallenix.bluetoothmeter.bean;

import java.util.List;

public class GetReaderOrderIdInfo {

    private String hex;
    private int payType;
    private double payAmount;
    private String hardwareID;
    private List<ReaderOrderInfo> buyInfo;

    public String getHex() {
        return hex;
    }

    public void setHex(String hex) {
        this.hex = hex;
    }

    public int getPayType() {
        return payType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public List<ReaderOrderInfo> getBuyInfo() {
        return buyInfo;
    }

    public void setBuyInfo(List<ReaderOrderInfo> buyInfo) {
        this.buyInfo = buyInfo;
    }

    public double getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(double payAmount) {
        this.payAmount = payAmount;
    }

    public String getHardwareID() {
        return hardwareID;
    }

    public void setHardwareID(String hardwareID) {
        this.hardwareID = hardwareID;
    }

    @Override
    public String toString() {
        // Only payType, buyInfo, payAmount and hardwareID go into the text; a null buyInfo prints
        // as null and hardwareID is quoted, e.g. hardwareID='null' when unset.
        return "GetOrderIdInfo{" +
                "payType=" + payType +
                ", buyInfo=" + buyInfo +
                ", payAmount=" + payAmount +
                ", hardwareID='" + hardwareID + '\'' +
                '}';
    }
}
