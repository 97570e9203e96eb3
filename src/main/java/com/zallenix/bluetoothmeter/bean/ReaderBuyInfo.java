/*
 * Holds one reader purchase with buy money, buy value, a buy type and an err code, and is
 * Serializable.
 */
package com.zallenix.bluetoothmeter.bean;

import java.io.Serializable;

public class ReaderBuyInfo implements Serializable {

    private double buyMoney;

    private double buyValue;
    /**
     * 购买类型
     */
    private int buyType;

    private int err;

    public int getErr() {
        return err;
    }

    public void setErr(int err) {
        this.err = err;
    }

    public double getBuyMoney() {
        return buyMoney;
    }

    public void setBuyMoney(double buyMoney) {
        this.buyMoney = buyMoney;
    }

    public double getBuyValue() {
        return buyValue;
    }

    public void setBuyValue(double buyValue) {
        this.buyValue = buyValue;
    }

    public int getBuyType() {
        return buyType;
    }

    public void setBuyType(int buyType) {
        this.buyType = buyType;
    }

    /**
     * Each new instance starts with err at 0 through setErr; callers change it afterwards with
     * setErr.
     */
    public ReaderBuyInfo(){
        setErr(0);
    }
}
