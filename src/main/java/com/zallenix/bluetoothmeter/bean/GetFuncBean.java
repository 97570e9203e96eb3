/*
 * Holds a card user type string, an int card type and a community string. The strings are null and
 * the int is 0 until set, and nothing here validates them.
 */
package com.zallenix.bluetoothmeter.bean;

public class GetFuncBean {
    private String cardUserType;
    private int cardType;
    private String community;

    public void setCardUserType(String cardUserType) {
        this.cardUserType = cardUserType;
    }

    public String getCardUserType() {
        return cardUserType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public int getCardType() {
        return cardType;
    }

    public void setCommunity(String community) {
        this.community = community;
    }

    public String getCommunity() {
        return community;
    }
}
