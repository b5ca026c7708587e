/*
 * Common part of the login and register answers: a status code and a message, which have no
 * setters and are only read.
 */
package com.qf.mayijingbang.bean;

/**
 * Plain backend answer: code (200 = ok) and msg.
 */
public class BaseBean {

    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
