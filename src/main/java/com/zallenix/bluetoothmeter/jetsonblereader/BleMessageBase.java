/*
 * Builds and parses byte frames in two formats, with fields that callers set before serialising or
 * that constructors fill from received bytes. The meter format starts 0x68 0x10, then a reversed
 * 7-byte meter address, command, count, offset, payload, a one-byte sum checksum and 0x16; toBytes
 * writes it and the (bytes, isBroadcast) constructor reads it. The reader format is length,
 * command, type, offset, count, data, a status slot and a 16-bit check; toReaderBytes writes it
 * and the byte[] constructor reads it.
 */
package com.zallenix.bluetoothmeter.jetsonblereader;

import android.util.Log;

import com.zallenix.bluetoothmeter.util.BitConverter;
import com.zallenix.bluetoothmeter.util.HexTools;

public class BleMessageBase {

	/**
	 * Held in display order; both meter-frame paths reverse it on the wire.
	 */
	private byte[] meter;
	/**
	 * Written to frames through a short cast, so 32769 keeps the 16-bit pattern 0x8001.
	 */
	private int offset;
	/**
	 * toBytes overwrites this from the payload size, while toReaderBytes writes whatever was set.
	 */
	private int count;
	private int command;
	private byte[] data;
	private int length;
	private int type;
	private byte status;
	private boolean success;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public boolean isSuccess() {
		return success;
	}

	public int getCommand() {
		return command;
	}

	public void setCommand(int command) {
		this.command = command;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setMeter(byte[] meter) {
		this.meter = meter;
	}

	public byte[] getMeter() {
		return this.meter;
	}

	public BleMessageBase(int command, int offset) {
		this.command = command;
		this.offset = offset;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	/**
	 * Parses a reader frame: length, command, type, two offset bytes, count, data, then status.
	 * Input shorter than 7 bytes leaves every field at its default.
	 */
	public BleMessageBase(byte[] srcData) {
		if (srcData == null || srcData.length < 7) {
			return;
		}
		// toReaderBytes stores the frame size minus 3 here, so adding 3 recovers the full size.
		this.length = (srcData[0] + 3);
		this.command = srcData[1];
		this.type = srcData[2];
		byte[] temStart = new byte[2];
		System.arraycopy(srcData, 3, temStart, 0, temStart.length);
		this.offset = BitConverter.byteToShort(temStart);
		int temp = 3+temStart.length;
		this.count = srcData[temp++];
		// Data is copied only when count + 9 equals the array size (six header bytes, data,
		// status, two check bytes). For example, count 4 needs 13 bytes and puts status at 10;
		// otherwise data stays null and status is read from index 6.
		if (this.count >= 0 && this.count + 9 == srcData.length) {
			data = new byte[this.count];
			System.arraycopy(srcData, temp, data, 0, this.count);
			temp+=this.count;
		}
		this.status = srcData[temp++];
	}

	/**
	 * With isBroadcast true, the bytes only go to HexTools and success stays false. Otherwise
	 * the layout is: reversed 7-byte meter at 2, command at 9, count at 10, offset at 11, payload
	 * from 14.
	 */
	public BleMessageBase(byte[] bytes,boolean isBroadcast) {
		try {
			if(isBroadcast){
				this.data = bytes;
				HexTools.handleData(this.data);
			}else{
				int temp = 2;
				this.meter = new byte[7];
				System.arraycopy(bytes, temp, this.meter, 0, this.meter.length);
				BitConverter.reverse(this.meter);
				temp+=this.meter.length;
				this.command = bytes[temp++];
				// the count byte comes before the offset
				byte[] temStart = new byte[2];
				System.arraycopy(bytes, temp + 1, temStart, 0, temStart.length);
				this.offset = BitConverter.byteToShort(temStart);
				// Masked so counts 128 to 255 stay positive.
				this.count = (bytes[temp]& 0xff);
				// skip count, offset and one more byte before the payload
				temp += 1 + temStart.length + 1;
				// Count covers the two offset bytes, the skipped byte and the payload, matching
				// toBytes(false), where count is payload length + 3. For example, count 9 gives a
				// 6-byte payload. A short array or a count below 3 throws into the catch, so
				// success stays false.
				this.data = new byte[count-3];
				System.arraycopy(bytes, temp, data, 0, this.count-3);
				HexTools.handleData(this.data);
				this.success = true;
			}
		} catch (Exception e) {
			Log.w("messageException",e.toString());
			this.success = false;
		}
	}
	
	

	/**
	 * With sixlength, three zero bytes follow the offset, count is payload + 5 and the payload
	 * starts at 16, filling the 18 + n array. Otherwise one zero byte follows, count is payload +
	 * 3 and the payload starts at 14. For example, 6 data bytes give count 9, checksum at 20, 0x16
	 * at 21, and two trailing zero bytes.
	 */
	public byte[] toBytes(boolean sixlength) {
		byte[] result;
		int temStart = 0;
		if (this.data != null && this.data.length > 0) {
			result = new byte[18 + this.data.length];
		} else {
			result = new byte[18];
		}
		result[0] = 104; // 起始符
		result[1] = 16; // 起始符
		if (this.meter != null && this.meter.length > 0) {
			// A reversed copy goes into the frame; this.meter keeps its order.
			byte[] meter = this.meter.clone();
			BitConverter.reverse(meter);
			System.arraycopy(meter, 0, result, 2, meter.length);
			temStart += this.meter.length + 2;
		} else {
			// Without a meter, positions 2 to 8 get 0xAA and the loop leaves temStart at 9.
			int index = 0 ;
			for (temStart = 2; index < 7; temStart++) {
				result[temStart] = (byte) (0xaa);
				index++;
			}
		}
		result[temStart++] = (byte) (this.command);
		if (sixlength) {
			if (this.data != null && this.data.length > 0) {
				this.count = (byte) (this.data.length + 5);
			} else {
				this.count = 5;
			}
			result[temStart++] = (byte) (count);
			byte[] start = BitConverter.shortToByte((short) (this.offset));
			System.arraycopy(start, 0, result, temStart, start.length);
			temStart += start.length+3;
	
			if (this.data != null && this.data.length > 0) {
				System.arraycopy(data, 0, result, temStart, data.length);
				temStart +=  data.length;
			}
			int removeLen;
			if (this.data != null && this.data.length > 0) {
				removeLen = this.data.length + 16;
			} else {
				removeLen = 16;
			}
			// The checksum is the low byte of the unsigned sum of every byte before it. The two
			// start bytes alone add 120, so the hex string always has at least two digits.
			int check = 0;
			for (int i = 0; i < removeLen; i++) {
				check += ((result[i]) & 0xFF);
			}
			String checkStr = Integer.toHexString(check);
			checkStr = checkStr.substring(checkStr.length() - 2, checkStr.length());
			result[temStart++] = (byte) (Integer.parseInt(checkStr, 16));
		} else {
			if (this.data != null && this.data.length > 0) {
				this.count = (byte) (this.data.length + 3);
			} else {
				this.count = 3;
			}
			result[temStart++] = (byte) (count);
			byte[] start = BitConverter.shortToByte((short) (this.offset));
			System.arraycopy(start, 0, result, temStart, start.length);
			temStart += start.length+1;
			if (this.data != null && this.data.length > 0) {
				System.arraycopy(data, 0, result, temStart, data.length);
				temStart += data.length;
			}
			int removeLen;
			if (this.data != null && this.data.length > 0) {
				removeLen = this.data.length + 14;
			} else {
				removeLen = 14;
			}
			// Same low-byte sum, here over the 14 + payload bytes before the checksum.
			int check = 0;
			for (int i = 0; i < removeLen; i++) {
				check += ((result[i]) & 0xFF);
			}
			String checkStr = Integer.toHexString(check);
			checkStr = checkStr.substring(checkStr.length() - 2, checkStr.length());
			result[temStart++] = (byte) (Integer.parseInt(checkStr, 16));
		}
		result[temStart++] = (byte) (0x16);
		return result;
	}

	/**
	 * Adds each byte as unsigned 0 to 255 into a total that the char casts wrap at 16 bits, then
	 * XORs it with 0x5873.
	 */
	private short getCheck(byte[] data) {
		int CRC = 0x5873;
		int num = 0;
		for (int i = 0; i < data.length; i++) {
			num = (char) (num + data[i]);
			if (data[i] < 0) {
				num = (char) (num + 256);
			}
		}
		num = (char) (num ^ CRC);
		return (short) num;
	}

	/**
	 * Writes into a fixed 19-byte buffer: command at 1, type at 2, offset at 3 and 4, count at 5,
	 * then data. One empty byte (the status slot) precedes the two check bytes.
	 */
	public byte[] toReaderBytes() {
		byte[] result = new byte[19];
		int startIndex = 0;
		result[++startIndex] = (byte) (this.command);
		result[++startIndex] = (byte) (this.type);
		byte[] addr = BitConverter.shortToByte((short) (this.offset));
		System.arraycopy(addr, 0, result, ++startIndex, addr.length);
		startIndex += (addr.length-1);
		result[++startIndex] = (byte) (this.count);
		if (this.data != null && this.data.length > 0) {
			System.arraycopy(data, 0, result, ++startIndex, this.data.length);
			startIndex += (this.data.length-1);
		}
		// The check covers all 19 bytes while byte 0 and the check slots are still zero, so only
		// command, type, offset, count and data contribute.
		byte[] crc = BitConverter.shortToByte(this.getCheck(result));
		// one empty byte precedes the check value
		startIndex += 2;
		System.arraycopy(crc, 0, result, startIndex,crc.length);
		startIndex += (crc.length-1);
		// Stores payload length + 6. For example, with no data the check lands at 7 and 8,
		// startIndex ends at 8 and the length byte is 6; bytes after the check stay zero.
		result[0] = (byte) (startIndex-3+1);
		return result;
	}
}
