/*
 * Converts between bytes and hexadecimal text for data and logs, and applies the XOR scramble used
 * on the meter data area.
 */
package com.zallenix.bluetoothmeter.util;

/**
 * 十六进制字符串与字节数组的转换，以及表具数据区的加扰/解扰
 */
public class HexTools {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * 字节数组转大写十六进制串，无分隔，如 {0x68, 0x10} 为 "6810"
     */
    public static String getHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * 十六进制串（大小写均可）转字节数组，每两个字符一个字节
     */
    public static byte[] hexStr2Bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Integer.parseInt throws NumberFormatException on a non-hex pair; an odd final
            // character is ignored.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * 日志用：以空格分隔的十六进制串，如 "68 10 AA"；null 或空数组得 ""
     */
    public static String getLog(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(HEX[(bytes[i] >> 4) & 0x0F]).append(HEX[bytes[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * 数据区加扰与解扰（同一运算）：第 i 字节异或 0xA5 ^ i，原地修改
     */
    public static void handleData(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            // Applying this twice restores the data. Example: index 3 holding 0x10 becomes
            // 0x10^0xA5=0xB5, then 0xB5^3=0xB6. The cast keeps only the low byte of the index for
            // i above 255.
            data[i] = (byte) (data[i] ^ 0xA5 ^ i);
        }
    }
}
