/*
 * Computes the MD5 digest of two strings joined end to end, with their text encoded as UTF-8, and
 * returns it as 32 lowercase hex characters.
 */
package com.jalvirex.mobile.account.base.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncrUtil {

    /**
     * r 与 key 相连后的 MD5（小写十六进制）
     */
    public static String encode(String r, String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((r + key).getBytes(StandardCharsets.UTF_8));
            StringBuilder md5 = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps leading zeros, so 0x0A becomes "0a".
                md5.append(String.format("%02x", b));
            }
            return md5.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
