/*
 * Holds one meter lookup result: a numeric code, a message, card info text, a coding string and
 * one nested Meter with the meter's readings, valve and battery state, limits, dates and a list of
 * WaterPriceBean price entries. Each member is a plain field written by a setter and read by a
 * getter, with no checks or conversions, so whatever a caller or a mapper stores comes back
 * unchanged. Meter is an inner, non-static class, so each Meter belongs to an enclosing
 * GetMeterInfo instance and can only be made from one.
 */
package com.zallenix.bluetoothmeter.bean;

import com.zallenix.bluetoothmeter.bean.xmlbean.WaterPriceBean;

import java.util.List;

public class GetMeterInfo {

    /**
     * Reads 0 until setCode is called, so a 0 here cannot be told apart from a code that was never
     * filled in.
     */
    private int code;
    private String cardInfo;
    private String message;
    private String coding;
    /**
     * Null until setMeter is called, so a chain such as getMeter().getValue() on a fresh object
     * throws NullPointerException.
     */
    private Meter meter;

    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getCardInfo() {
        return cardInfo;
    }

    public void setCardInfo(String cardInfo) {
        this.cardInfo = cardInfo;
    }

    public String getCoding() {
        return coding;
    }

    public void setCoding(String coding) {
        this.coding = coding;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMeter(Meter meter) {
        this.meter = meter;
    }

    public Meter getMeter() {
        return meter;
    }

    /**
     * Because it is not static, code outside GetMeterInfo creates it as info.new Meter(), and each
     * Meter keeps a hidden reference to that info object.
     */
    public class Meter {

        private int type;
        private String hardwareID;
        private String address;
        /**
         * value and value2 are separate doubles with no link enforced between them; both read 0.0
         * until set.
         */
        private double value;
        private int childIndex;
        private double value2;
        private String valve;
        private boolean valveStatus;
        private int battery;
        private int signal;
        private double coefficient;
        private double limitValue;
        private double shutOffValue;
        private double useValue;
        private double cycleValue;
        private int wp;
        private int meterStatus;
        private boolean clockFlag;
        /**
         * date, nbDate and openDate are kept as plain strings; nothing here parses or checks a
         * format, so any text a caller sets is returned as is.
         */
        private String date;
        private String nbDate;
        /**
         * The setter stores the given list itself rather than a copy, so later changes to that
         * list show through getWpList; null until set.
         */
        private List<WaterPriceBean> wpList;
        private String openDate;

        public String getNbDate() {
            return nbDate;
        }

        public void setNbDate(String nbDate) {
            this.nbDate = nbDate;
        }

        public void setHardwareID(String hardwareID) {
            this.hardwareID = hardwareID;
        }

        public String getHardwareID() {
            return hardwareID;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setValue(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }

        public void setValue2(double value2) {
            this.value2 = value2;
        }

        public double getValue2() {
            return value2;
        }

        public void setValve(String valve) {
            this.valve = valve;
        }

        public String getValve() {
            return valve;
        }

        public void setValveStatus(boolean valveStatus) {
            this.valveStatus = valveStatus;
        }

        /**
         * This getter and isValveStatus both return the same field, so either accessor name yields
         * one value, false until setValveStatus is called.
         */
        public boolean getValveStatus() {
            return valveStatus;
        }

        public void setBattery(int battery) {
            this.battery = battery;
        }

        public int getBattery() {
            return battery;
        }

        public void setSignal(int signal) {
            this.signal = signal;
        }

        public int getSignal() {
            return signal;
        }

        public void setChildIndex(int childIndex) {
            this.childIndex = childIndex;
        }

        public int getChildIndex() {
            return childIndex;
        }


        public void setCoefficient(double coefficient) {
            this.coefficient = coefficient;
        }

        public double getCoefficient() {
            return coefficient;
        }

        public void setLimitValue(double limitValue) {
            this.limitValue = limitValue;
        }

        public double getLimitValue() {
            return limitValue;
        }


        public void setUseValue(double useValue) {
            this.useValue = useValue;
        }

        public double getUseValue() {
            return useValue;
        }

        public void setCycleValue(double cycleValue) {
            this.cycleValue = cycleValue;
        }

        public double getCycleValue() {
            return cycleValue;
        }

        public void setWp(int wp) {
            this.wp = wp;
        }

        public int getWp() {
            return wp;
        }

        public void setWpList(List<WaterPriceBean> wpList) {
            this.wpList = wpList;
        }

        public List<WaterPriceBean> getWpList() {
            return wpList;
        }

        public void setMeterStatus(int meterStatus) {
            this.meterStatus = meterStatus;
        }

        public int getMeterStatus() {
            return meterStatus;
        }

        public void setClockFlag(boolean clockFlag) {
            this.clockFlag = clockFlag;
        }

        /**
         * Like the valve accessors, getClockFlag and isClockFlag both read clockFlag, which starts
         * as false.
         */
        public boolean getClockFlag() {
            return clockFlag;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public String getDate() {
            return date;
        }

        public boolean isValveStatus() {
            return valveStatus;
        }

        public boolean isClockFlag() {
            return clockFlag;
        }

        public String getOpenDate() {
            return openDate;
        }

        public void setOpenDate(String openDate) {
            this.openDate = openDate;
        }

        public double getShutOffValue() {
            return shutOffValue;
        }

        public void setShutOffValue(double shutOffValue) {
            this.shutOffValue = shutOffValue;
        }
    }
}
