/*
 * Profile step of WeChat sign-in: the union id, nickname and avatar URL, kept under WeChat's own
 * key names so the parser maps them field by field.
 */
package com.qf.mayijingbang.bean;

/**
 * WeChat sns/userinfo answer (keys as WeChat names them).
 */
public class WeChatUserInfoBean {

    private String unionid;
    private String nickname;
    private String headimgurl;

    public String getUnionid() {
        return unionid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }
}
