package com.zallenix.bluetoothmeter.util;

import static org.junit.Assert.assertEquals;

import com.zallenix.bluetoothmeter.bean.ReaderBuyInfo;
import com.zallenix.bluetoothmeter.bean.xmlbean.WaterPriceBean;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDeviceBean;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Utils.getMoney / getValue: tier prices from the cycle's used amount, the limit and bad prices. */
public class UtilsTierPriceTest {

    /** prices[i] with list endNums ends[i]; endNum1/endNum2 come from the bean as the app sets them. */
    private static XmlDeviceBean meter(double used, double limit, double[] prices, double[] ends) {
        XmlDeviceBean bean = new XmlDeviceBean();
        List<WaterPriceBean> list = new ArrayList<>();
        for (int i = 0; i < prices.length; i++) {
            WaterPriceBean wp = new WaterPriceBean();
            wp.setLadderIndex(i + 1);
            wp.setPrice(prices[i]);
            wp.setEndNum(ends[i]);
            list.add(wp);
        }
        bean.setWaterPrice(list);
        bean.setEndNum1(ends[0]);
        bean.setEndNum2(ends[1]);
        bean.setCycleNum(used);
        bean.setLimitValue(limit);
        return bean;
    }

    private static void check(ReaderBuyInfo info, int err, double money, double water) {
        assertEquals(err, info.getErr());
        assertEquals(money, info.getBuyMoney(), 1e-9);
        assertEquals(water, info.getBuyValue(), 1e-9);
    }

    @Test
    public void threeTiersCountFromTheCycleUsedAmount() {
        double[] prices = {2, 3, 4}, ends = {10, 20, 0};
        // up to the first bound, all at the first price
        check(Utils.getMoney(meter(0, 100, prices, ends), 10), 0, 20, 10);
        // 5 used: 5 left of tier 1, 10 of tier 2, 5 in tier 3
        check(Utils.getMoney(meter(5, 100, prices, ends), 20), 0, 5 * 2 + 10 * 3 + 5 * 4, 20);
        // past the second bound, all at the last price
        check(Utils.getMoney(meter(25, 100, prices, ends), 5), 0, 20, 5);
        check(Utils.getValue(meter(5, 100, prices, ends), 60), 0, 60, 20);
        // money ending on a bound buys the tier whole; one more yuan buys a third at the next price
        check(Utils.getValue(meter(0, 100, prices, ends), 20), 0, 20, 10);
        check(Utils.getValue(meter(0, 100, prices, ends), 21), 0, 21, 10.33);
        // money rounds half up to the fen: 0.055 -> 0.06
        check(Utils.getMoney(meter(0, 100, new double[]{1.1, 3, 4}, ends), 0.05), 0, 0.06, 0.05);
    }

    @Test
    public void fiveTiersTakeTheUpperBoundsFromThePriceList() {
        double[] prices = {1, 2, 3, 4, 5}, ends = {10, 20, 30, 40, 0};
        check(Utils.getMoney(meter(0, 100, prices, ends), 45), 0, 10 + 20 + 30 + 40 + 25, 45);
        check(Utils.getValue(meter(15, 100, prices, ends), 10 + 30 + 40 + 10), 0, 90, 5 + 10 + 10 + 2);
    }

    @Test
    public void overTheLimitIsMinusThree() {
        double[] prices = {2, 3, 4}, ends = {10, 20, 0};
        check(Utils.getMoney(meter(0, 30, prices, ends), 30), 0, 2 * 10 + 3 * 10 + 4 * 10, 30);
        assertEquals(-3, Utils.getMoney(meter(0, 30, prices, ends), 30.01).getErr());
        assertEquals(0, Utils.getValue(meter(0, 30, prices, ends), 90).getErr());
        assertEquals(-3, Utils.getValue(meter(0, 30, prices, ends), 90.04).getErr());
    }

    @Test
    public void missingOrWrongPriceIsMinusTwo() {
        XmlDeviceBean noPrices = meter(0, 100, new double[]{2, 3, 4}, new double[]{10, 20, 0});
        noPrices.setWaterPrice(null);
        assertEquals(-2, Utils.getMoney(noPrices, 5).getErr());
        assertEquals(-2, Utils.getValue(noPrices, 5).getErr());
        XmlDeviceBean zeroPrice = meter(0, 100, new double[]{2, 0, 4}, new double[]{10, 20, 0});
        assertEquals(-2, Utils.getMoney(zeroPrice, 5).getErr());
        assertEquals(-2, Utils.getValue(zeroPrice, 5).getErr());
    }
}
