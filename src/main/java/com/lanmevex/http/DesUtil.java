/*
 * Encrypts a string with DES under the fixed key and writes the cipher bytes as hex. Each call
 * creates its own Cipher, so concurrent callers share nothing.
 */
package com.lanmevex.http;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES encryption of request values (DES/ECB/PKCS5Padding, UTF-8 input). The output is upper-case
 * hex, so it can go into a URL as it is.
 */
public class DesUtil {

    /**
     * Eight ASCII characters, which give the 8-byte key that DES needs.
     */
    public static final String KEY = "Lmx8Pay1";

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * @return the encrypted value as hex, or null for null
     */
    public static String encrypt(String data) {
        if (data == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(Charset.forName("US-ASCII")), "DES"));
            byte[] bytes = cipher.doFinal(data.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Each byte is split into its high and low nibble, and masking after the shift
                // undoes sign extension, so byte -1 gives FF. With padding, the output is always a
                // multiple of 16 characters, and it is 16 even for the empty string.
                hex.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            // The checked failure becomes an unchecked one, so callers need no try block.
            throw new IllegalStateException("DES not available", e);
        }
    }
}
