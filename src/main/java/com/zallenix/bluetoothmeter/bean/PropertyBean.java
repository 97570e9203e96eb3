/*
 * Holds a code, a message and a list of fee items, each with a name, coding, price, fee type,
 * collection, start and end dates, buy count, period, amount and area. The outer class and the
 * nested item class are both Serializable and declare no serialVersionUID, so field changes alter
 * the derived version and older serialized copies stop loading. GetNormalMeterOrderIdInfo reuses
 * the nested item type for its own fee list.
 */
package com.zallenix.bluetoothmeter.bean;

import java.io.Serializable;
import java.util.List;

public class PropertyBean implements Serializable {

    private int code;
    private String message;
    /**
     * The field shares its capitalised name with the nested type; in List<PropertyFeeInfos> the
     * name means the class and this.PropertyFeeInfos means the field. The setter parameter uses
     * the same name, so the assignment needs this. to reach the field rather than the parameter.
     */
    private List<PropertyFeeInfos> PropertyFeeInfos;

    public void setCode (int code) {
        this.code = code;
    }

    public int getCode () {
        return this.code;
    }

    public void setMessage (String message) {
        this.message = message;
    }

    public String getMessage () {
        return this.message;
    }


    public void setPropertyFeeInfos (List<PropertyFeeInfos> PropertyFeeInfos) {
        this.PropertyFeeInfos = PropertyFeeInfos;
    }

    public List<PropertyFeeInfos> getPropertyFeeInfos () {
        return this.PropertyFeeInfos;
    }

    /**
     * Static nested class, so items can be created as new PropertyBean.PropertyFeeInfos() with no
     * outer bean.
     */
    public static class PropertyFeeInfos implements Serializable {

        private String name;
        private String coding;
        private double price;
        private String feeType;
        private String collection;
        /**
         * startDate, endDate, buyCount and period are strings, so no date parsing or count
         * arithmetic happens here; price, amount and area are doubles that read 0.0 until set.
         */
        private String startDate;
        private String endDate;
        private String buyCount;
        private String period;

        private double amount;
        private double area;

        public void setName (String name) {
            this.name = name;
        }

        public String getName () {
            return this.name;
        }

        public void setCoding (String coding) {
            this.coding = coding;
        }

        public String getCoding () {
            return this.coding;
        }

        public void setPrice (double price) {
            this.price = price;
        }

        public double getPrice () {
            return this.price;
        }

        public void setFeeType (String feeType) {
            this.feeType = feeType;
        }

        public String getFeeType () {
            return this.feeType;
        }

        public void setCollection (String collection) {
            this.collection = collection;
        }

        public String getCollection () {
            return this.collection;
        }

        public void setStartDate (String startDate) {
            this.startDate = startDate;
        }

        public String getStartDate () {
            return this.startDate;
        }

        public void setEndDate (String endDate) {
            this.endDate = endDate;
        }

        public String getEndDate () {
            return this.endDate;
        }

        public void setBuyCount (String buyCount) {
            this.buyCount = buyCount;
        }

        public String getBuyCount () {
            return this.buyCount;
        }

        public void setPeriod (String period) {
            this.period = period;
        }

        public String getPeriod () {
            return this.period;
        }


        public double getAmount () {
            return amount;
        }

        public void setAmount (double amount) {
            this.amount = amount;
        }

        public double getArea () {
            return area;
        }

        public void setArea (double area) {
            this.area = area;
        }
    }
}
