/*
 * Model for a card lookup result: a code and message, identifiers, a QR string, and a nested
 * Memberinfo holding the member's details, per-meter entries, a price table and purchase history.
 * Every nested class is Serializable and non-static, so serializing an inner object also
 * serializes the objects that enclose it, up to GetCardInfo. Only hideValue, getUnit and
 * getAllPrice contain logic; the rest are plain accessors.
 */
package com.zallenix.bluetoothmeter.bean;

import java.io.Serializable;
import java.util.List;

public class GetCardInfo implements Serializable {

    /**
     * Nothing in this class ties code to memberinfo. memberinfo stays null until setMemberinfo
     * runs, whatever code holds.
     */
    private int code;
    private String message;
    private Memberinfo memberinfo;
    private String QR;
    private int clientID;
    private String hardwareID;
    private String cardInfo;
    private String coding;

    public String getCoding() {
        return coding;
    }

    public void setCoding(String coding) {
        this.coding = coding;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMemberinfo(Memberinfo memberinfo) {
        this.memberinfo = memberinfo;
    }

    public Memberinfo getMemberinfo() {
        return memberinfo;
    }

    public void setQR(String QR) {
        this.QR = QR;
    }

    public int getClientID() {
        return clientID;
    }

    public void setClientID(int clientID) {
        this.clientID = clientID;
    }

    public String getHardwareID() {
        return hardwareID;
    }

    public void setHardwareID(String hardwareID) {
        this.hardwareID = hardwareID;
    }

    public String getQR() {
        return QR;
    }

    public void setCardInfo(String cardInfo) {
        this.cardInfo = cardInfo;
    }

    public String getCardInfo() {
        return cardInfo;
    }

    /**
     * The text is labelled CardInfo and leaves out coding, so a logged instance does not show that
     * field.
     */
    @Override
    public String toString() {
        return "CardInfo{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", memberinfo=" + memberinfo +
                ", QR='" + QR + '\'' +
                ", clientID=" + clientID +
                ", hardwareID='" + hardwareID + '\'' +
                ", cardInfo='" + cardInfo + '\'' +
                '}';
    }

    /**
     * A non-static inner class, so each instance keeps a hidden reference to a GetCardInfo. That
     * outer class must also be Serializable for this one to serialize.
     */
    public class Memberinfo implements Serializable {

        private String hotPhone;
        private String account;
        private String name;
        private String category;
        private int cardType;
        private String buyTime;
        /**
         * Balance is a double, and no rounding is applied on set or get.
         */
        private double balance;
        private String address;
        private int useValue;
        /**
         * The three lists stay null until their setters run, so a null list and an empty list are
         * different states for callers.
         */
        private List<ChildMeter> childMeter;
        private List<WaterPrice> waterPrice;
        private List<BuyHistory> buyHistory;

        /**
         * True only for card types 3, 5 and 6. For example, cardType 4 gives false and 5 gives
         * true, and the default 0 counts as not hidden.
         */
        public boolean hideValue() {
            return cardType == 3 || cardType == 5 || cardType == 6;
        }

        public void setHotPhone(String hotPhone) {
            this.hotPhone = hotPhone;
        }

        public String getHotPhone() {
            return hotPhone;
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public String getAccount() {
            return account;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public String getCategory() {
            return category;
        }

        public void setCardType(int cardType) {
            this.cardType = cardType;
        }

        public int getCardType() {
            return cardType;
        }

        public void setBuyTime(String buyTime) {
            this.buyTime = buyTime;
        }

        public String getBuyTime() {
            return buyTime;
        }

        public void setBalance(double balance) {
            this.balance = balance;
        }

        public double getBalance() {
            return balance;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setUseValue(int useValue) {
            this.useValue = useValue;
        }

        public int getUseValue() {
            return useValue;
        }

        public void setChildMeter(List<ChildMeter> childMeter) {
            this.childMeter = childMeter;
        }

        public List<ChildMeter> getChildMeter() {
            return childMeter;
        }

        public void setWaterPrice(List<WaterPrice> waterPrice) {
            this.waterPrice = waterPrice;
        }

        public List<WaterPrice> getWaterPrice() {
            return waterPrice;
        }

        public void setBuyHistory(List<BuyHistory> buyHistory) {
            this.buyHistory = buyHistory;
        }

        public List<BuyHistory> getBuyHistory() {
            return buyHistory;
        }

        @Override
        public String toString() {
            // Prints name under the label NAME. The lists print through each element's toString.
            return "Memberinfo{" +
                    "hotPhone='" + hotPhone + '\'' +
                    ", account='" + account + '\'' +
                    ", NAME='" + name + '\'' +
                    ", category='" + category + '\'' +
                    ", cardType=" + cardType +
                    ", buyTime='" + buyTime + '\'' +
                    ", balance=" + balance +
                    ", address='" + address + '\'' +
                    ", useValue=" + useValue +
                    ", childMeter=" + childMeter +
                    ", waterPrice=" + waterPrice +
                    ", buyHistory=" + buyHistory +
                    '}';
        }

        /**
         * One price tier. Its per-unit total is the sum of the three price parts, computed in
         * getAllPrice.
         */
        public class WaterPrice implements Serializable {
            private int coding;
            private double price;
            private double sewagePrice;
            private double purificationPrice;
            /**
             * endNum and ladderIndex are stored as given, and this class does not check their
             * order across tiers.
             */
            private double endNum;
            private int ladderIndex;

            public void setCoding(int coding) {
                this.coding = coding;
            }

            public int getCoding() {
                return coding;
            }

            public void setPrice(double price) {
                this.price = price;
            }

            public double getPrice() {
                return price;
            }

            public void setSewagePrice(double sewagePrice) {
                this.sewagePrice = sewagePrice;
            }

            public double getSewagePrice() {
                return sewagePrice;
            }

            public void setPurificationPrice(double purificationPrice) {
                this.purificationPrice = purificationPrice;
            }

            public double getPurificationPrice() {
                return purificationPrice;
            }

            public void setEndNum(double endNum) {
                this.endNum = endNum;
            }

            public double getEndNum() {
                return endNum;
            }

            public void setLadderIndex(int ladderIndex) {
                this.ladderIndex = ladderIndex;
            }

            public int getLadderIndex() {
                return ladderIndex;
            }


            @Override
            public String toString() {
                return "WaterPrice{" +
                        "coding=" + coding +
                        ", price=" + price +
                        ", sewagePrice=" + sewagePrice +
                        ", purificationPrice=" + purificationPrice +
                        ", endNum=" + endNum +
                        ", ladderIndex=" + ladderIndex +
                        '}';
            }

            /**
             * Adds the three parts with no rounding. For example, price 2.0, sewagePrice 0.5 and
             * purificationPrice 0.25 give 2.75. Unset parts count as 0.0, so a tier with only
             * price set returns that price.
             */
            public double getAllPrice() {
                return price + sewagePrice + purificationPrice;
            }
        }

        /**
         * One meter entry under the card. Its type chooses the unit label returned by getUnit.
         */
        public class ChildMeter implements Serializable {

            private int childIndex;
            /**
             * coefficient is a double while value and value2 are ints, and this class does no
             * arithmetic with any of them.
             */
            private double coefficient;
            private int wp;
            private int limitValue;
            private int buyCount;
            private boolean isUse;
            private String name;
            private int value;
            private int value2;
            private int type;

            /**
             * Types 0 to 3 share one label, and 4, 5 and 6 each have their own. Every other value,
             * negatives included, falls through to the same label as 0 to 3, so type 9 returns the
             * same text as type 2.
             */
            public String getUnit() {
                switch (getType()) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        return "吨";
                    case 4:
                        return "度";
                    case 5:
                        return "方";
                    case 6:
                        return "天";
                }
                return "吨";
            }

            /**
             * Stored and returned as given; null until setBuyinfo runs.
             */
            private BuyInfo buyinfo;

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

            public void setWp(int wp) {
                this.wp = wp;
            }

            public int getWp() {
                return wp;
            }

            public void setLimitValue(int limitValue) {
                this.limitValue = limitValue;
            }

            public int getLimitValue() {
                return limitValue;
            }

            public void setBuyCount(int buyCount) {
                this.buyCount = buyCount;
            }

            public int getBuyCount() {
                return buyCount;
            }

            /**
             * The boolean isUse uses getIsUse/setIsUse rather than the is-prefix getter, so bean
             * tools see the property name as isUse.
             */
            public void setIsUse(boolean isUse) {
                this.isUse = isUse;
            }

            public boolean getIsUse() {
                return isUse;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getName() {
                return name;
            }

            public void setValue(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }

            public void setValue2(int value2) {
                this.value2 = value2;
            }

            public int getValue2() {
                return value2;
            }

            public void setType(int type) {
                this.type = type;
            }

            public int getType() {
                return type;
            }

            public BuyInfo getBuyinfo() {
                return buyinfo;
            }

            public void setBuyinfo(BuyInfo buyinfo) {
                this.buyinfo = buyinfo;
            }

            /**
             * Includes buyinfo through its own toString and prints name under the label NAME.
             */
            @Override
            public String toString() {
                return "ChildMeter{" +
                        "childIndex=" + childIndex +
                        ", coefficient=" + coefficient +
                        ", wp=" + wp +
                        ", limitValue=" + limitValue +
                        ", buyCount=" + buyCount +
                        ", isUse=" + isUse +
                        ", NAME='" + name + '\'' +
                        ", value=" + value +
                        ", value2=" + value2 +
                        ", type=" + type +
                        ", buyinfo=" + buyinfo +
                        '}';
            }
        }

        /**
         * One past purchase, carrying a childIndex like ChildMeter does. It has no toString, so
         * printing the buyHistory list shows default object text for each entry.
         */
        public class BuyHistory implements Serializable {

            private int childIndex;
            private int buyValue;
            private double buyMoney;
            /**
             * Purchase time is kept as a String, and no date parsing happens here.
             */
            private String buyTime;
            private int wp;
            private int buyCount;

            public void setChildIndex(int childIndex) {
                this.childIndex = childIndex;
            }

            public int getChildIndex() {
                return childIndex;
            }

            public void setBuyValue(int buyValue) {
                this.buyValue = buyValue;
            }

            public int getBuyValue() {
                return buyValue;
            }

            public void setBuyMoney(double buyMoney) {
                this.buyMoney = buyMoney;
            }

            public double getBuyMoney() {
                return buyMoney;
            }

            public void setBuyCount(int buyCount) {
                this.buyCount = buyCount;
            }

            public int getBuyCount() {
                return buyCount;
            }

            public void setWp(int wp) {
                this.wp = wp;
            }

            public int getWp() {
                return wp;
            }

            public void setBuyTime(String buyTime) {
                this.buyTime = buyTime;
            }

            public String getBuyTime() {
                return buyTime;
            }
        }
    }


}
