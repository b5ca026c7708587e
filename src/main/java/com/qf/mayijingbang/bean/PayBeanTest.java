/*
 * Pay-order answer: a code plus a PayBean with the order data, which is null when absent.
 */
package com.qf.mayijingbang.bean;

/**
 * Answer of /app/pay/appCreateAliPayOrder: code and the order data.
 */
public class PayBeanTest {

    private int code;
    private PayBean data;

    public int getCode() {
        return code;
    }

    public PayBean getData() {
        return data;
    }
}
