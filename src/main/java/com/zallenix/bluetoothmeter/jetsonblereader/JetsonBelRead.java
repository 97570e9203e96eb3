/*
 * Static builders that each create a BleMessageBase with a fixed command and offset, fill meter,
 * data or count, and return the serialised frame. Meter commands go through toBytes, and the two
 * rf methods go through toReaderBytes.
 */
package com.zallenix.bluetoothmeter.jetsonblereader;

public class JetsonBelRead {

	public static byte[] setMeterName(byte[] name, byte[] number) {
		BleMessageBase base = new  BleMessageBase(0x15, 0x18A0);
		base.setMeter(number);
		base.setData(name);
		return base.toBytes(false);
	}

	public static byte[] card(byte[] cardNumber, byte[] meter) {
		// toBytes(true) leaves three zero bytes after the offset and sets count to the card length
		// + 5.
		BleMessageBase base = new BleMessageBase(54, 7584);
		base.setMeter(meter);
		base.setData(cardNumber);
		return base.toBytes(true);
	}

	public static byte[] updateMeterNumber(byte[] currentNumber, byte[] number) {
		BleMessageBase base = new  BleMessageBase(0x15, 0x18A0);
		base.setMeter(number);
		base.setData(currentNumber);
		return base.toBytes(false);
	}

	public static byte[] setConnectConfig(int type,byte[] meter,byte power) {
		BleMessageBase base = new  BleMessageBase(0x77, 0x770);
		base.setMeter(meter);
		// Six data bytes: 0x11, the type, three zeros, then the power.
		base.setData(new byte[]{0x11,(byte)type,0,0,0,power});
		return base.toBytes(false);
	}
	
	public static byte[] rfRead(int index) {
		BleMessageBase base = new  BleMessageBase(1, index);
		// Count 28 is sent with no data bytes, so the frame holds only the header and the check.
		base.setCount(28);
		base.setOffset(32769);
		return base.toReaderBytes();
	}

	public static byte[] rfWrite(byte[] bytes,int index) {
		BleMessageBase base = new  BleMessageBase(2, 0);
		base.setCount(4);
		// The short cast keeps the low 16 bits, so index 0 yields the pattern 0x8001.
		base.setOffset(32769+index);
		base.setData(bytes);
		return base.toReaderBytes();
	}
	
}
