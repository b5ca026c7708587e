/*
 * Holds one payment's order as immutable strings; the fields have no access modifier, so only
 * classes in this package can read them, and the amount stays text exactly as given.
 */
package com.qf.mayijingbang.pay;

/**
 * What one payment buys: the app's order number, the amount in yuan, the seller and the subject line.
 */
public class OrderInfo {

    final String orderNo;
    final String amount;
    final String company;
    final String subject;

    public OrderInfo(String orderNo, String amount, String company, String subject) {
        this.orderNo = orderNo;
        this.amount = amount;
        this.company = company;
        this.subject = subject;
    }
}
