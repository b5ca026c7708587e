/*
 * Converts text to and from Base64 via UTF-8 bytes with NO_WRAP, so encoded output has no line
 * breaks; decode throws IllegalArgumentException on malformed input.
 */
package com.qf.mayijingbang.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 of UTF-8 text, as the stored account fields use it.
 */
public class Base64Util {

    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decode(String encoded) {
        return new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
