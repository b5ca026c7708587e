/*
 * Parses JSON with a new Gson per call; a non-null Type wins over the Class, empty or null text
 * throws, and with both null it throws too.
 */
package com.qf.mayijingbang.util;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Parses a backend answer: by type when given, else by class.
 */
public class JsonUtil {

    public static <T> T fromJson(String json, Type type, Class<T> clazz) throws Exception {
        if (TextUtils.isEmpty(json)) {
            throw new Exception("jsonString is null");
        }
        if (type != null) {
            return new Gson().fromJson(json, type);
        } else if (clazz != null) {
            return new Gson().fromJson(json, clazz);
        }
        throw new Exception("modelClass is null");
    }
}
