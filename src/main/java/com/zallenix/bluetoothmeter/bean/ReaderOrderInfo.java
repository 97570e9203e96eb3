/*
 * Holds the values of one purchase order for a child meter: coefficient, purchased value, wp,
 * purchase count, money and child index. All are settable and readable with no checks and no
 * derived values.
 */
package com.zallenix.bluetoothmeter.bean;

public class ReaderOrderInfo {

    private double coefficient; //系数
    /**
     * Both buyValue and wp are doubles here but ints in BuyHistory and ChildMeter, so copying one
     * across needs a cast that drops the fraction; for example, 12.7 becomes 12.
     */
    private double buyValue;
    private double wp;
    private int buyCount;
    private double buyMoney;
    /**
     * Defaults to 0 when never set, which cannot be told apart from an explicit index of 0.
     */
    private int childIndex;

    public void setCoefficient(double coefficient) {
        this.coefficient = coefficient;
    }

    public double getCoefficient() {
        return coefficient;
    }

    public void setBuyValue(double buyValue) {
        this.buyValue = buyValue;
    }

    public double getBuyValue() {
        return buyValue;
    }

    public void setWp(double wp) {
        this.wp = wp;
    }

    public double getWp() {
        return wp;
    }

    public void setBuyCount(int buyCount) {
        this.buyCount = buyCount;
    }

    public int getBuyCount() {
        return buyCount;
    }

    public void setBuyMoney(double buyMoney) {
        this.buyMoney = buyMoney;
    }

    public double getBuyMoney() {
        return buyMoney;
    }

    public void setChildIndex(int childIndex) {
        this.childIndex = childIndex;
    }

    public int getChildIndex() {
        return childIndex;
    }
}
