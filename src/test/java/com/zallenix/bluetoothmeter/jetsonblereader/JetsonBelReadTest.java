package com.zallenix.bluetoothmeter.jetsonblereader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zallenix.bluetoothmeter.util.HexTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JetsonBelReadTest {

    private static final String METER = "12345678901234";

    private static byte[] hex(String s) {
        return HexTools.hexStr2Bytes(s);
    }

    @Test
    public void shortFrame_matchesTheAppsReadAddressFrame() {
        // AppConstant.FIX without its FEFEFEFE preamble: read address (command 3, DI 810A) to AA..AA
        byte[] frame = new BleMessageBase(3, 0x0A81).toBytes(false);
        assertEquals("6810AAAAAAAAAAAAAA0303810A00AF16" + "0000", HexTools.getHexString(frame));
    }

    @Test
    public void updateMeterNumber_reversesAddressCountsDataAndSums() {
        byte[] number = hex(METER);
        byte[] frame = JetsonBelRead.updateMeterNumber(hex("00000000000001"), number);
        // address low byte first, command 15, count = 7 + 3, DI A018, data, checksum 3A, end 16
        assertEquals("681034129078563412150AA01800000000000000013A16" + "0000",
                HexTools.getHexString(frame));
        // the caller's number is left as given, so the same frame can be built from it again
        assertEquals(METER, HexTools.getHexString(number));
        assertArrayEquals(frame, JetsonBelRead.updateMeterNumber(hex("00000000000001"), number));
    }

    @Test
    public void card_usesSixLengthForm() {
        byte[] frame = JetsonBelRead.card(hex("0102030405"), hex(METER));
        // count = 5 + 5, DI A01D, three zero bytes, data from 16, checksum 6E
        assertEquals("681034129078563412360AA01D00000001020304056E16", HexTools.getHexString(frame));
    }

    @Test
    public void readerFrame_checkIsSumXor5873() {
        byte[] frame = JetsonBelRead.rfWrite(hex("01020304"), 2);
        // size 10, command 2, type 0, offset 8003, count 4, data, gap, check E058 (0x58E0)
        assertEquals("0A02000380040102030400E058000000000000", HexTools.getHexString(frame));
    }

    @Test
    public void meterReply_isParsedAndItsDataUnscrambled() {
        // reply 81 from meter 12345678901234, count 7, DI 901F, data 00123456 scrambled (^ A5 ^ i)
        BleMessageBase base = new BleMessageBase(hex("68103412907856341281071F9000A5B693F07716"), false);
        assertTrue(base.isSuccess());
        assertEquals(METER, HexTools.getHexString(base.getMeter()));
        assertEquals((byte) 0x81, (byte) base.getCommand());
        assertEquals(7, base.getCount());
        assertEquals(0x901F, base.getOffset() & 0xFFFF);
        assertArrayEquals(hex("00123456"), base.getData());

        assertFalse(new BleMessageBase(hex("68103412907856341281071F90"), false).isSuccess());
    }

    @Test
    public void readerReply_dataOnlyWhenFrameHoldsCountPlusNine() {
        BleMessageBase base = new BleMessageBase(hex("0A8100018004AABBCCDD00E058"));
        assertEquals((byte) 0x81, (byte) base.getCommand());
        assertEquals(13, base.getLength());
        assertEquals(0x8001, base.getOffset() & 0xFFFF);
        assertArrayEquals(hex("AABBCCDD"), base.getData());
        assertEquals(0, base.getStatus());

        BleMessageBase noCard = new BleMessageBase(hex("03850000000001"));
        assertEquals(-123, noCard.getCommand());
        assertNull(noCard.getData());
        assertEquals(1, noCard.getStatus());
    }
}
