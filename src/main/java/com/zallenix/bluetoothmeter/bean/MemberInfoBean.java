/*
 * Holds one member record returned with a code and message: a QR string, buy history and card info
 * texts, a client ID, and a nested Memberinfo with the member's account data and a list of Meter
 * entries. MemberInfoBean, Memberinfo and Meter each implement Serializable, so the whole tree can
 * be written by Java object serialization as long as the List instances stored in it are
 * serializable too. None of the three declares a serialVersionUID, so Java derives one from each
 * class's shape; adding, removing or retyping a field changes it and older serialized copies then
 * fail to load. Every field is set and read through plain accessors with no checks.
 */
package com.zallenix.bluetoothmeter.bean;

import java.io.Serializable;
import java.util.List;

public class MemberInfoBean implements Serializable {

    private int code;
    private String message;
    private String QR;
    private String buyHistoryInfo;
    private String cardInfo;
    /**
     * This clientID is separate from the one inside Memberinfo; nothing here keeps the two equal,
     * so a caller that reads both must set both.
     */
    private int clientID;
    /**
     * Null until setMemberinfo is called, so getMemberinfo().getName() on a fresh bean throws
     * NullPointerException.
     */
    private Memberinfo memberinfo;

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

    public void setQR (String QR) {
        this.QR = QR;
    }

    public String getQR () {
        return this.QR;
    }


    public void setBuyHistoryInfo (String buyHistoryInfo) {
        this.buyHistoryInfo = buyHistoryInfo;
    }

    public String getBuyHistoryInfo () {
        return this.buyHistoryInfo;
    }


    public void setCardInfo (String cardInfo) {
        this.cardInfo = cardInfo;
    }

    public String getCardInfo () {
        return this.cardInfo;
    }

    public void setClientID (int clientID) {
        this.clientID = clientID;
    }

    public int getClientID () {
        return this.clientID;
    }


    public void setMemberinfo (Memberinfo memberinfo) {
        this.memberinfo = memberinfo;
    }

    public Memberinfo getMemberinfo () {
        return this.memberinfo;
    }

    /**
     * Static nested class, so it can be created on its own as new MemberInfoBean.Memberinfo()
     * without an outer bean.
     */
    public static class Memberinfo implements Serializable  {

        private String account;
        private String name;
        private String category;
        private int cardType;
        private String buyTime;
        /**
         * balance and useValue are doubles that read 0.0 until set; nothing here computes either
         * from the other or from the meters' values.
         */
        private double balance;
        private String address;
        private double useValue;
        /**
         * childMeter, waterPrice and buyHistory are single strings while meters come as a typed
         * list; any structure inside those strings is not read by this class.
         */
        private String childMeter;
        private String waterPrice;
        /**
         * This hardwareID is held apart from the hardwareID of each Meter in the list, and the
         * class does not check that they match.
         */
        private String hardwareID;
        private String buyHistory;
        private int clientID;
        private String loginID;
        /**
         * setMeter stores the given list itself and getMeter returns that same list, so edits
         * through either side change this object; null until set, and the list object must be
         * serializable for the member tree to serialize.
         */
        private List<Meter> meter;
        private String hotPhone;

        public void setHotPhone (String hotPhone) {
            this.hotPhone = hotPhone;
        }

        public String getHotPhone () {
            return this.hotPhone;
        }

        public void setAccount (String account) {
            this.account = account;
        }

        public String getAccount () {
            return this.account;
        }

        public void setName (String name) {
            this.name = name;
        }

        public String getName () {
            return this.name;
        }

        public void setCategory (String category) {
            this.category = category;
        }

        public String getCategory () {
            return this.category;
        }

        public void setCardType (int cardType) {
            this.cardType = cardType;
        }

        public int getCardType () {
            return this.cardType;
        }

        public void setBuyTime (String buyTime) {
            this.buyTime = buyTime;
        }

        public String getBuyTime () {
            return this.buyTime;
        }

        public void setBalance (double balance) {
            this.balance = balance;
        }

        public double getBalance () {
            return this.balance;
        }

        public void setAddress (String address) {
            this.address = address;
        }

        public String getAddress () {
            return this.address;
        }

        public void setUseValue (double useValue) {
            this.useValue = useValue;
        }

        public double getUseValue () {
            return this.useValue;
        }


        public void setChildMeter (String childMeter) {
            this.childMeter = childMeter;
        }

        public String getChildMeter () {
            return this.childMeter;
        }


        public void setMeter (List<Meter> meter) {
            this.meter = meter;
        }

        public List<Meter> getMeter () {
            return this.meter;
        }


        public void setWaterPrice (String waterPrice) {
            this.waterPrice = waterPrice;
        }

        public String getWaterPrice () {
            return this.waterPrice;
        }


        public void setBuyHistory (String buyHistory) {
            this.buyHistory = buyHistory;
        }

        public String getBuyHistory () {
            return this.buyHistory;
        }


        public void setClientID (int clientID) {
            this.clientID = clientID;
        }

        public int getClientID () {
            return this.clientID;
        }

        public void setHardwareID (String hardwareID) {
            this.hardwareID = hardwareID;
        }

        public String getHardwareID () {
            return this.hardwareID;
        }


        public String getLoginID () {
            return loginID;
        }

        public void setLoginID (String loginID) {
            this.loginID = loginID;
        }

        /**
         * Static nested class inside Memberinfo, created as new MemberInfoBean.Memberinfo.Meter();
         * being Serializable lets it travel as part of the member tree.
         */
        public static class Meter implements Serializable  {

            /**
             * Held as a long, so IDs above the int limit of 2147483647 are kept without overflow.
             */
            private long meterID;
            private String hardwareID;
            private String coding;
            private String statusName;
            private String membername;
            private double value;
            private double value2;
            private String valveName;
            private String address;
            private int battery;
            /**
             * cycleNum, endNum1 and endNum2 are separate doubles; none is derived from another
             * here, so each must be set on its own.
             */
            private double cycleNum;
            private double endNum1;
            private double endNum2;
            private int meterStatus;
            /**
             * The field name starts with an upper-case letter while its accessors are
             * getShutoffAmount and setShutoffAmount; it is an int and reads 0 until set.
             */
            private int ShutoffAmount;

            public void setMeterID (long meterID) {
                this.meterID = meterID;
            }

            public long getMeterID () {
                return this.meterID;
            }

            public void setHardwareID (String hardwareID) {
                this.hardwareID = hardwareID;
            }

            public String getHardwareID () {
                return this.hardwareID;
            }

            public void setCoding (String coding) {
                this.coding = coding;
            }

            public String getCoding () {
                return this.coding;
            }


            public void setStatusName (String statusName) {
                this.statusName = statusName;
            }

            public String getStatusName () {
                return this.statusName;
            }


            public void setMembername (String membername) {
                this.membername = membername;
            }

            public String getMembername () {
                return this.membername;
            }

            public void setValue (double value) {
                this.value = value;
            }

            public double getValue () {
                return this.value;
            }

            public void setValue2 (double value2) {
                this.value2 = value2;
            }

            public double getValue2 () {
                return this.value2;
            }


            public void setValveName (String valveName) {
                this.valveName = valveName;
            }

            public String getValveName () {
                return this.valveName;
            }

            public void setAddress (String address) {
                this.address = address;
            }

            public String getAddress () {
                return this.address;
            }

            public void setBattery (int battery) {
                this.battery = battery;
            }

            public int getBattery () {
                return this.battery;
            }


            public double getCycleNum () {
                return cycleNum;
            }

            public void setCycleNum (double cycleNum) {
                this.cycleNum = cycleNum;
            }

            public double getEndNum1 () {
                return endNum1;
            }

            public void setEndNum1 (double endNum1) {
                this.endNum1 = endNum1;
            }

            public double getEndNum2 () {
                return endNum2;
            }

            public void setEndNum2 (double endNum2) {
                this.endNum2 = endNum2;
            }

            public int getMeterStatus () {
                return meterStatus;
            }

            public void setMeterStatus (int meterStatus) {
                this.meterStatus = meterStatus;
            }

            public int getShutoffAmount () {
                return ShutoffAmount;
            }

            public void setShutoffAmount (int shutoffAmount) {
                // No this. prefix is needed because the parameter shutoffAmount differs from the
                // field ShutoffAmount in case, so it does not shadow the field.
                ShutoffAmount = shutoffAmount;
            }

            @Override
            public String toString() {
                // Lists all fifteen Meter fields in declaration order; string fields appear in
                // single quotes, so an unset coding prints as coding='null'.
                return "Meter{" +
                        "meterID=" + meterID +
                        ", hardwareID='" + hardwareID + '\'' +
                        ", coding='" + coding + '\'' +
                        ", statusName='" + statusName + '\'' +
                        ", membername='" + membername + '\'' +
                        ", value=" + value +
                        ", value2=" + value2 +
                        ", valveName='" + valveName + '\'' +
                        ", address='" + address + '\'' +
                        ", battery=" + battery +
                        ", cycleNum=" + cycleNum +
                        ", endNum1=" + endNum1 +
                        ", endNum2=" + endNum2 +
                        ", meterStatus=" + meterStatus +
                        ", ShutoffAmount=" + ShutoffAmount +
                        '}';
            }
        }
    }
}
