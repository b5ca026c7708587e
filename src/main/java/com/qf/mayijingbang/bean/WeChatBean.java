/*
 * Token step of WeChat sign-in: only access_token and openid are read, and Gson ignores any other
 * keys in the answer.
 */
package com.qf.mayijingbang.bean;

/**
 * WeChat OAuth access token answer (keys as WeChat names them).
 */
public class WeChatBean {

    private String access_token;
    private String openid;

    public String getAccess_token() {
        return access_token;
    }

    public String getOpenid() {
        return openid;
    }
}
