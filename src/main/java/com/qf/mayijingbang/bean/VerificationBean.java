package com.qf.mayijingbang.bean;

/**
 * Answer of the SMS code request: code (200 = sent) and msg.
 */
public class VerificationBean {

    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
