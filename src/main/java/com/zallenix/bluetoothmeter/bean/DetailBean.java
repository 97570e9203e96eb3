/*
 * Mutable row model with four String fields and plain getters and setters. DetailListAdapter
 * writes each field straight into its matching TextView, so values must already be display-ready
 * text.
 */
package com.zallenix.bluetoothmeter.bean;

/**
 * 明细列表的一行：日期、用量、状态与充值方式。
 */
public class DetailBean {

    private String date;
    private String total;
    private String state;
    private String recharge;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getRecharge() {
        return recharge;
    }

    public void setRecharge(String recharge) {
        this.recharge = recharge;
    }
}
