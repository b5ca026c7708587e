package com.qf.mayijingbang.bean;

/**
 * Backend answer whose text comes under the key "message".
 */
public class BaseBean2 {

    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
