/*
 * Groups the inputs of a normal meter order: client, pay type and amount, a useBalance amount,
 * hardware and login IDs, a wp number, buy value and buy money, a platform string, and a list of
 * fee items. The list reuses the item type nested in PropertyBean, so fee entries read from a
 * PropertyBean can be placed here without conversion. Every field is plain and unchecked; numeric
 * ones read 0 until set and references read null.
 */
package com.zallenix.bluetoothmeter.bean;

import java.util.List;

public class GetNormalMeterOrderIdInfo {

    private int clientID;
    private int payType;
    private double payAmount;
    private double useBalance;
    private String hardwareID;
    private String loginID;
    private int wp;
    private double buyValue;
    private double buyMoney;
    private String platform;


    /**
     * The setter keeps the list passed in rather than a copy, so entries added to that list
     * afterwards also appear through getPropertyFeeInfos; null until set.
     */
    private List<PropertyBean.PropertyFeeInfos> propertyFeeInfos;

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

    public double getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(double payAmount) {
        this.payAmount = payAmount;
    }

    public double getUseBalance() {
        return useBalance;
    }

    public void setUseBalance(double useBalance) {
        this.useBalance = useBalance;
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

    public int getWp() {
        return wp;
    }

    public void setWp(int wp) {
        this.wp = wp;
    }

    public double getBuyValue() {
        return buyValue;
    }

    public void setBuyValue(double buyValue) {
        this.buyValue = buyValue;
    }

    public double getBuyMoney() {
        return buyMoney;
    }

    public void setBuyMoney(double buyMoney) {
        this.buyMoney = buyMoney;
    }

    public List<PropertyBean.PropertyFeeInfos> getPropertyFeeInfos() {
        return propertyFeeInfos;
    }

    public void setPropertyFeeInfos(List<PropertyBean.PropertyFeeInfos> propertyFeeInfos) {
        this.propertyFeeInfos = propertyFeeInfos;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }
}
