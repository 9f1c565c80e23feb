/*
 * Hashing helper that turns a string into its SHA-1 digest as hex text.
 */
package com.meldelix.toybox.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoUtils {

    /**
     * Get the SHA-1 hash of a string's UTF-8 bytes as lowercase hex.
     */
    public static String sha1HexHash(String value) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        byte[] hash = digest.digest(value.getBytes("UTF-8"));
        StringBuilder b = new StringBuilder(hash.length * 2);
        for (byte h : hash) {
            // Masking with 0xff makes the byte unsigned, so -1 prints as ff; %02x pads 10 to 0a,
            // giving 40 characters for SHA-1's 20 bytes.
            b.append(String.format("%02x", h & 0xff));
        }
        return b.toString();
    }
}
