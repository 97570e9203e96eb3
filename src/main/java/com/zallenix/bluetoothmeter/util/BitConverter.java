/*
 * Converts between short values and two-byte little-endian arrays, and reverses byte order.
 */
package com.zallenix.bluetoothmeter.util;

/**
 * 字节序转换，低字节在前
 */
public class BitConverter {

    /**
     * 两字节转 short，低字节在前：{0xA0, 0x18} 为 0x18A0
     */
    public static short byteToShort(byte[] b) {
        // Reads only the first two bytes; {0xFF, 0xFF} gives -1.
        return (short) ((b[0] & 0xFF) | ((b[1] & 0xFF) << 8));
    }

    /**
     * short 转两字节，低字节在前：0x18A0 为 {0xA0, 0x18}
     */
    public static byte[] shortToByte(short s) {
        return new byte[]{(byte) s, (byte) (s >> 8)};
    }

    /**
     * 原地倒序
     */
    public static void reverse(byte[] b) {
        // Swaps from both ends toward the middle; an odd middle byte stays put.
        for (int i = 0, j = b.length - 1; i < j; i++, j--) {
            byte t = b[i];
            b[i] = b[j];
            b[j] = t;
        }
    }
}
