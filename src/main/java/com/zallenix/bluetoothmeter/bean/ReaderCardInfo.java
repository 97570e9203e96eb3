/*
 * Holds one card-reading response as plain data: a result code and message, a QR string, a
 * card-info string, and a Memberinfo with account details plus three lists of nested records for
 * child meters, price tiers and purchase history. Nearly every member just stores a value through
 * a setter and returns it from a getter; the only derived helpers are Memberinfo.hideValue (tests
 * the card type), ChildMeter.getUnit (maps the meter type to a unit string) and
 * WaterPrice.getAllPrice (sums three price parts). The nested classes are non-static inner
 * classes, so each Memberinfo belongs to a ReaderCardInfo and each ChildMeter, WaterPrice or
 * BuyHistory belongs to a Memberinfo. Creating one directly needs an enclosing instance, as in
 * card.new Memberinfo(). Serializing an inner-class instance also writes its enclosing instance.
 */
package com.zallenix.bluetoothmeter.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Top-level result; no setter checks its input, and any object field left unset stays null.
 */
public class ReaderCardInfo implements Serializable {

    private int code;
    private String message;
    /**
     * Stays null until setMemberinfo is called, in which case toString prints "memberinfo=null".
     */
    private Memberinfo memberinfo;
    /**
     * The field, getter and setter all keep the upper-case name QR.
     */
    private String QR;
    private String cardInfo;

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

    public String getQR() {
        return QR;
    }

    public void setCardInfo(String cardInfo) {
        this.cardInfo = cardInfo;
    }

    public String getCardInfo() {
        return cardInfo;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes; memberinfo is printed through its own
        // toString, which recurses into all three nested lists, so this output can be long.
        return "ReaderCardInfo{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", memberinfo=" + memberinfo +
                ", QR='" + QR + '\'' +
                ", cardInfo='" + cardInfo + '\'' +
                '}';
    }

    /**
     * Non-static inner class, so every instance carries a reference to the ReaderCardInfo it was
     * created from.
     */
    public class Memberinfo implements Serializable {

        private String hotPhone;
        private String account;
        private String name;
        private String category;
        /**
         * Starts at 0 when never set; hideValue reads it.
         */
        private int cardType;
        private String buyTime;
        private double balance;
        private String address;
        private int useValue;
        /**
         * The three lists stay null until their setters run; getters return the stored reference
         * as is.
         */
        private List<ChildMeter> childMeter;
        private List<WaterPrice> waterPrice;
        private List<BuyHistory> buyHistory;

        /**
         * True only for card types 3, 5 and 6. For example, cardType 5 gives true, 4 gives false,
         * and an unset cardType of 0 gives false.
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
            // The name field is labelled NAME in this output, not name.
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
         * One child meter of the member; also non-static, so it holds a reference to its
         * Memberinfo.
         */
        public class ChildMeter implements Serializable {

            private int childIndex;
            private double coefficient;
            private int wp;
            private int limitValue;
            private int buyCount;
            /**
             * Accessed through getIsUse/setIsUse rather than the usual isUse form for booleans.
             */
            private boolean isUse;
            private String name;
            private int value;
            private int value2;
            /**
             * Read by getUnit to choose the unit string.
             */
            private int type;
            /**
             * Stays null until setBuyinfo is called; when printed, it uses ReaderBuyInfo's own
             * toString.
             */
            private ReaderBuyInfo buyinfo;

            /**
             * Reads the type through getType() and returns "度" for 4, "方" for 5 and "天" for 6. Any
             * other value, including an unset 0, falls to the default and gives "吨".
             */
            public String getUnit() {
                switch (getType()) {
                    case 4:
                        return "度";
                    case 5:
                        return "方";
                    case 6:
                        return "天";
                    default:
                        return "吨";
                }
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

            public ReaderBuyInfo getBuyinfo() {
                return buyinfo;
            }

            public void setBuyinfo(ReaderBuyInfo buyinfo) {
                this.buyinfo = buyinfo;
            }

            @Override
            public String toString() {
                // The name field is labelled NAME here as well.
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
         * One price tier of the member; coding and ladderIndex are stored as ints, and all amounts
         * as doubles.
         */
        public class WaterPrice implements Serializable {

            private int coding;
            private double price;
            private double sewagePrice;
            private double purificationPrice;
            private double endNum;
            private int ladderIndex;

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

            /**
             * Adds the three price parts with no rounding. For example, price 2.0, sewagePrice 0.5
             * and purificationPrice 0.25 give 2.75.
             */
            public double getAllPrice() {
                return price + sewagePrice + purificationPrice;
            }
        }

        /**
         * One past purchase. It has no toString override, so Memberinfo.toString prints each entry
         * in the default ClassName@hash form.
         */
        public class BuyHistory implements Serializable {

            private int childIndex;
            /**
             * Held as an int here, while ReaderOrderInfo keeps buyValue and wp as doubles.
             */
            private int buyValue;
            private double buyMoney;
            private int buyCount;
            private int wp;
            private String buyTime;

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
