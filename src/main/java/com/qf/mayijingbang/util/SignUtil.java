/*
 * Signs text as the 32-character lowercase hex MD5 of its UTF-8 bytes, two hex digits for each of
 * the 16 digest bytes.
 */
package com.qf.mayijingbang.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Request signatures shared with the backend: lowercase hex MD5 of the UTF-8 text.
 */
public class SignUtil {

    public static String sign(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking keeps each byte in 0..255, so byte -1 prints as "ff" and not as the
                // sign-extended "ffffffff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // A null text also fails inside the try and ends up as this IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
