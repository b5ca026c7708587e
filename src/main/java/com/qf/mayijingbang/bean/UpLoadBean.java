/*
 * result and msg are Strings, so result is compared as text ("1"), not as a number.
 */
package com.qf.mayijingbang.bean;

/**
 * Decrypted answer of /app/task/submitTask: result "1" = accepted.
 */
public class UpLoadBean {

    private String result;
    private String msg;

    public String getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }
}
