/*
 * Request with a client ID and the out_trade_no string, each set through its own setter.
 */
package com.zallenix.bluetoothmeter.bean;

/**
 * 按商户订单号查询支付结果的请求。
 */
public class GetSalesResultBean {

    private int clientID;
    private String out_trade_no;

    public void setClientID(int clientID) {
        this.clientID = clientID;
    }

    public void setOut_trade_no(String out_trade_no) {
        this.out_trade_no = out_trade_no;
    }
}
