/*
 * Holds one page of purchase records as a list of Trades. Every field is a String with only a
 * getter, so dates and amounts reach callers unparsed.
 */
package com.zallenix.bluetoothmeter.bean;

import java.util.List;

/**
 * 购买记录的一页，trades 为各条交易。
 */
public class BuyHistoryInfoBean {

    private List<Trades> trades;

    public List<Trades> getTrades() {
        return trades;
    }

    /**
     * One trade; logDate, payAmount and useBalance stay strings, so any arithmetic must parse them
     * first.
     */
    public static class Trades {

        private String logDate;
        private String status;
        private String payType;
        private String payAmount;
        private String useBalance;
        private String platform;

        public String getLogDate() {
            return logDate;
        }

        public String getStatus() {
            return status;
        }

        public String getPayType() {
            return payType;
        }

        public String getPayAmount() {
            return payAmount;
        }

        public String getUseBalance() {
            return useBalance;
        }

        public String getPlatform() {
            return platform;
        }
    }
}
