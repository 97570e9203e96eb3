/*
 * Maps one price tier to an XStream element named wpList, with all three fields written as
 * attributes, for example <wpList ladderIndex="1" price="2.5" endNum="10.0"/>.
 */
package com.zallenix.bluetoothmeter.bean.xmlbean;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;

/**
 * The alias and attribute annotations apply only once XStream has processed the annotations for
 * this class.
 */
@XStreamAlias("wpList")
public class WaterPriceBean implements Serializable {

    @XStreamAsAttribute
    private int ladderIndex;
    @XStreamAsAttribute
    private double price;
    @XStreamAsAttribute
    private double endNum;

    public int getLadderIndex() {
        return ladderIndex;
    }

    public void setLadderIndex(int ladderIndex) {
        this.ladderIndex = ladderIndex;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getEndNum() {
        return endNum;
    }

    public void setEndNum(double endNum) {
        this.endNum = endNum;
    }
}
