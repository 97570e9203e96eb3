/*
 * Provides MD5 hashing and DES-CBC encoding and decoding with PKCS5 padding. The string forms take
 * the first 8 bytes of the MD5 of the key's GB2312 bytes and use them as both DES key and IV.
 * Ciphertext travels as a hex string through HexTools. desEncode and desDecode invert each other
 * when given the same key string.
 */
package com.zallenix.bluetoothmeter.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class Security {

    public static byte[] md5(byte[] src) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        return md.digest(src);
    }

    public static String md5(String src) throws Exception {
        String result = null;
        // A null or empty input yields null instead of a hash.
        if (src != null && !src.isEmpty()) {
            result = HexTools.getHexString(md5(src.getBytes("gb2312")));
        }
        return result;
    }

    public static byte[] desEncode(byte[] src, byte[] bySecretKey) throws Exception {
        DESKeySpec desKeySpec = new DESKeySpec(bySecretKey);
        // The IV is the key bytes themselves, so decoding works only when the same 8 bytes are
        // supplied.
        IvParameterSpec iv = new IvParameterSpec(bySecretKey);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
        SecretKey key = factory.generateSecret(desKeySpec);
        // PKCS5 pads up to a multiple of 8: 13 input bytes become 16 of ciphertext, and 16 input
        // bytes become 24 because a full padding block is added.
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        return cipher.doFinal(src);
    }

    public static String desEncode(String strText, String strKey) throws Exception {
        byte[] md5Result = md5(strKey.getBytes("gb2312"));
        byte[] bySecretKey = new byte[8];
        // MD5 yields 16 bytes, but DES uses 8, so only the first half of the digest is kept.
        System.arraycopy(md5Result, 0, bySecretKey, 0, 8);
        return HexTools.getHexString(desEncode(strText.getBytes("gb2312"), bySecretKey));
    }

    public static byte[] desDecode(byte[] src, byte[] bySecretKey) throws Exception {
        DESKeySpec desKeySpec = new DESKeySpec(bySecretKey);
        IvParameterSpec iv = new IvParameterSpec(bySecretKey);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
        SecretKey key = factory.generateSecret(desKeySpec);
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        return cipher.doFinal(src);
    }

    public static String desDecode(String strText, String strKey) throws Exception {
        byte[] md5Result = md5(strKey.getBytes("gb2312"));
        byte[] bySecretKey = new byte[8];
        System.arraycopy(md5Result, 0, bySecretKey, 0, 8);
        // The plaintext bytes are read back as GB2312, matching the encoding used by desEncode.
        return new String(desDecode(HexTools.hexStr2Bytes(strText), bySecretKey), "gb2312");
    }
}
