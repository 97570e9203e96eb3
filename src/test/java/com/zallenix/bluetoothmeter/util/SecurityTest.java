/*
 * Pins down the output formats of Security's MD5 and DES helpers by checking the cipher text
 * against a DES decryption built directly with javax.crypto.
 */
package com.zallenix.bluetoothmeter.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityTest {

    @Test
    public void md5_isUpperHex() throws Exception {
        assertEquals("900150983CD24FB0D6963F7D28E17F72", Security.md5("abc"));
    }

    @Test
    public void des_keyIsFirst8Md5Bytes_ivIsKey_textIsGb2312() throws Exception {
        String json = "{\"name\":\"张三\",\"clientID\":1}";
        String cipherHex = Security.desEncode(json, "会话key");

        // The key is the first 8 bytes of the raw MD5 of the key text encoded as GB2312, and the
        // same 8 bytes serve as the CBC IV.
        byte[] key = Arrays.copyOf(Security.md5("会话key".getBytes("gb2312")), 8);
        Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(key));
        assertArrayEquals(json.getBytes("gb2312"), c.doFinal(HexTools.hexStr2Bytes(cipherHex)));
        assertTrue(cipherHex.matches("[0-9A-F]+"));

        assertEquals(json, Security.desDecode(cipherHex, "会话key"));
        // Lowercase hex must decode too, though encoding gives only uppercase.
        assertEquals(json, Security.desDecode(cipherHex.toLowerCase(), "会话key"));
        String wrong;
        // A wrong key may fail on padding and throw, or return other text; either way the JSON
        // must not come back.
        try {
            wrong = Security.desDecode(cipherHex, "other");
        } catch (Exception e) {
            wrong = null;
        }
        assertNotEquals(json, wrong);
    }
}
