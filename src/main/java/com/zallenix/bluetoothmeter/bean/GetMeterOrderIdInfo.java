/*
 * Groups the inputs of an order for a meter: client, pay type and amount, hardware and login IDs,
 * a buy amount, a platform string and a list of OrderInfo entries. Fields are set and read back
 * without checks, and toString renders most of them into one line of text.
 */
package com.zallenix.bluetoothmeter.bean;

import java.util.List;

public class GetMeterOrderIdInfo {

    private int clientID;
    private int payType;
    private double payAmount;

    private String hardwareID;
    private String loginID;
    private double buyAmount;

    /**
     * Stored as given by setBuyInfo, not copied, so edits to the caller's list show here; null
     * until set.
     */
    private List<OrderInfo> buyInfo;


    private String platform;

    public int getClientID() {
        return clientID;
    }

    public void setClientID(int clientID) {
        this.clientID = clientID;
    }

    public int getPayType() {
        return payType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public List<OrderInfo> getBuyInfo() {
        return buyInfo;
    }

    public void setBuyInfo(List<OrderInfo> buyInfo) {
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

    public String getLoginID() {
        return loginID;
    }

    public void setLoginID(String loginID) {
        this.loginID = loginID;
    }

    public double getBuyAmount() {
        return buyAmount;
    }

    public void setBuyAmount(double buyAmount) {
        this.buyAmount = buyAmount;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    @Override
    public String toString() {
        // Builds the text by string concatenation, so a null string or a null list prints as the
        // word null; string fields are wrapped in single quotes and numbers are not, e.g. payType
        // 1 with loginID unset gives payType=1 and loginID='null'.
        return "GetMeterOrderIdInfo{" +
                "payType=" + payType +
                ", buyInfo=" + buyInfo +
                ", payAmount=" + payAmount +
                ", buyAmount=" + buyAmount +
                ", hardwareID='" + hardwareID + '\'' +
                ", loginID='" + loginID + '\'' +
                ", platform='" + platform + '\'' +
                '}';
    }
}
