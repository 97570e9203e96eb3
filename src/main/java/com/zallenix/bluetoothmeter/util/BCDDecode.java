/*
 * Converts between packed BCD bytes and digit strings, two digits per byte, high nibble first.
 */
package com.zallenix.bluetoothmeter.util;

/**
 * BCD 码与数字串的转换
 */
public class BCDDecode {

    /**
     * 每字节两位，高半字节在前，保留前导 0：{0x00, 0x12} 为 "0012"
     */
    public static String bcd2Str(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // A nibble above 9 appends its decimal value, so 0x1A gives "110".
            sb.append((b >> 4) & 0x0F).append(b & 0x0F);
        }
        return sb.toString();
    }

    /**
     * 数字串每两位一字节：如 "240131" 为 {0x24, 0x01, 0x31}
     */
    public static byte[] str2Bcd(String s) {
        // Expects digits only; an odd final character is ignored, so "123" gives {0x12}.
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (((s.charAt(2 * i) - '0') << 4) | (s.charAt(2 * i + 1) - '0'));
        }
        return bytes;
    }
}
