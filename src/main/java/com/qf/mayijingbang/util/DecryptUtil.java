/*
 * Encrypts and decrypts UTF-8 text with a fixed AES key and carries the ciphertext as unwrapped
 * Base64, so the output of encrypt passed to decrypt gives back the original text.
 */
package com.qf.mayijingbang.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The symmetric cipher shared with the backend for task and payment data: AES (ECB, PKCS5 padding)
 * over UTF-8 text, carried as Base64.
 */
public class DecryptUtil {

    private static final byte[] KEY = "qf-mayi-jb-2020!".getBytes(StandardCharsets.UTF_8);

    public static String encrypt(String plain) throws Exception {
        // A fresh Cipher per call, since Cipher instances keep state and are not thread-safe.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public static String decrypt(String encrypted) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        // Trimming first accepts input with surrounding whitespace or a trailing newline; a wrong
        // key or damaged data makes doFinal throw.
        return new String(cipher.doFinal(Base64.decode(encrypted.trim(), Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }
}
