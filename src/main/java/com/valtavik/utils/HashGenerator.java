/*
 * Hash helpers for the statistics events: MD5 and SHA-1 of UTF-8 text as lowercase hex, and random
 * hex strings from SecureRandom.
 */
package com.valtavik.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public final class HashGenerator {
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String makeMD5Hash(String text) {
        return hash("MD5", text);
    }

    public static String makeSHA1Hash(String text) {
        return hash("SHA-1", text);
    }

    /**
     * Returns length random lowercase hex characters ("" for 0 or less).
     */
    public static String randomHex(int length) {
        StringBuilder sb = new StringBuilder(Math.max(length, 0));
        for (int i = 0; i < length; i++) {
            sb.append(HEX[RANDOM.nextInt(16)]);
        }
        return sb.toString();
    }

    /**
     * A null text is hashed as "".
     */
    private static String hash(String algorithm, String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] bytes = digest.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(algorithm + " is not available", e);
        }
    }
}
