/*
 * Plain data holder for payment fields, all kept as strings, with a getter and setter for each and
 * no checks or conversion.
 */
package com.qf.mayijingbang.bean;

public class PayBean {


    private String url;
    /**
     * The order amount is held as text; nothing here parses or validates it.
     */
    private String orderRmb;
    private String alipay;
    private String APPID;
    private String RSA_PRIVATE;
    private String RSA_TYPE;

    public String getAPPID() {
        return APPID;
    }

    public String getAlipay() {
        return alipay;
    }

    public String getOrderRmb() {
        return orderRmb;
    }

    public String getRSA_PRIVATE() {
        return RSA_PRIVATE;
    }

    public String getRSA_TYPE() {
        return RSA_TYPE;
    }

    public String getUrl() {
        return url;
    }

    public void setAPPID(String APPID) {
        this.APPID = APPID;
    }

    public void setAlipay(String alipay) {
        this.alipay = alipay;
    }

    public void setOrderRmb(String orderRmb) {
        this.orderRmb = orderRmb;
    }

    public void setRSA_PRIVATE(String RSA_PRIVATE) {
        this.RSA_PRIVATE = RSA_PRIVATE;
    }

    public void setRSA_TYPE(String RSA_TYPE) {
        this.RSA_TYPE = RSA_TYPE;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
