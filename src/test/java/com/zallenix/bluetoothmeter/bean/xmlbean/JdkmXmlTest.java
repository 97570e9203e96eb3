/*
 * Checks that the JDKM.xml beans map to and from XML through XStream annotations. read() registers
 * the bean classes on a fresh XStream and parses UTF-8 bytes. The first test reads a hand-written
 * document with users, devices and a price ladder. The second builds beans in code, writes them
 * with an XStream that processed only XmlBaseBean's annotations, and reads the text back through
 * read().
 */
package com.zallenix.bluetoothmeter.bean.xmlbean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.thoughtworks.xstream.XStream;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.ArrayList;

public class JdkmXmlTest {

    /** Registered as BaseApplication registers them before reading JDKM.xml. */
    private static XmlBaseBean read(String xml) throws Exception {
        // A new XStream on each call, so no registration carries over between reads.
        XStream xstream = new XStream();
        xstream.processAnnotations(XmlBaseBean.class);
        xstream.processAnnotations(XmlUsers.class);
        xstream.processAnnotations(XmlDevices.class);
        xstream.processAnnotations(XmlUserBean.class);
        xstream.processAnnotations(XmlDeviceBean.class);
        xstream.processAnnotations(XmlDataBean.class);
        // Encoding as UTF-8 keeps the non-ASCII user name intact through the parse.
        return (XmlBaseBean) xstream.fromXML(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    @Test
    public void readsDevicesUsersAndData() throws Exception {
        // The second device sets only meterName, so a device with most attributes absent must
        // still parse and be counted.
        XmlBaseBean base = read("<jdkm><users><user/></users><devices>"
                + "<device meterName=\"12345678901234\" userName=\"张三\" type=\"12\" isEmp=\"true\""
                + " isUseMoney=\"true\" remainMoney=\"12.5\" loginID=\"L1\" data=\"2024\"><waterPrice>"
                + "<wpList ladderIndex=\"1\" price=\"2.5\" endNum=\"10.0\"/></waterPrice></device>"
                + "<device meterName=\"2\"/></devices></jdkm>");
        // An empty user element still yields one user bean.
        assertEquals(1, base.getUsers().get(0).getUsersBean().size());
        XmlDeviceBean d = base.getDevices().get(0).getDeviceBean().get(0);
        assertEquals("12345678901234", d.getMeterName());
        assertEquals("张三", d.getUserName());
        assertEquals(12, d.getType());
        assertTrue(d.isEmp());
        assertTrue(d.isUseMoney());
        // A delta of 0 asks for exactly the value parsed from the attribute.
        assertEquals(12.5, d.getRemainMoney(), 0);
        assertEquals("L1", d.getLoginID());
        assertEquals("2024", d.getData());
        // The nested wpList element lands in the device's water price list.
        assertEquals(10.0, d.getWaterPrice().get(0).getEndNum(), 0);
        assertEquals(2, base.getDevices().get(0).getDeviceBean().size());
    }

    @Test
    public void writtenFileReadsBack() throws Exception {
        XmlDeviceBean d = new XmlDeviceBean();
        d.setMeterName("12345678901234");
        d.setWriteHex("0A0B");
        d.setCardError(true);
        WaterPriceBean p = new WaterPriceBean();
        p.setLadderIndex(1);
        p.setPrice(2.5);
        d.setWaterPrice(new ArrayList<>(Arrays.asList(p)));
        XmlDevices devices = new XmlDevices();
        devices.setDeviceBean(Arrays.asList(d));
        XmlBaseBean base = new XmlBaseBean();
        base.setDevices(Arrays.asList(devices));

        XStream writer = new XStream();
        writer.processAnnotations(XmlBaseBean.class);
        String xml = writer.toXML(base);
        // The device's fields come out as attributes even though this writer processed only the
        // root class.
        assertTrue(xml.contains(" meterName=\"12345678901234\""));
        // The list field's Java name must not appear anywhere in the output.
        assertFalse(xml.contains("mDeviceBean"));

        // Reading through read() checks that text from this writer parses under the full
        // registration.
        XmlDeviceBean back = read(xml).getDevices().get(0).getDeviceBean().get(0);
        assertEquals("0A0B", back.getWriteHex());
        assertTrue(back.isCardError());
        assertEquals(2.5, back.getWaterPrice().get(0).getPrice(), 0);
    }
}
