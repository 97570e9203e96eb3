/*
 * Request holding the meter hardware ID, page number, page size and client ID, set through
 * setters; pageNo and pageSize stay 0 until set.
 */
package com.zallenix.bluetoothmeter.bean;

/**
 * 购买记录查询请求：表号、页码与每页条数。
 */
public class GetBuyHistoryInfo {

    private String hardwareID;
    private int pageNo;
    private int pageSize;
    private int clientID;

    public void setHardwareID(String hardwareID) {
        this.hardwareID = hardwareID;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setClientID(int clientID) {
        this.clientID = clientID;
    }
}
