/*
 * Profile-update answer whose text sits under message rather than msg, unlike BaseBean.
 */
package com.qf.mayijingbang.bean;

/**
 * Answer of /app/user/info/update: code, and the text under the key "message".
 */
public class UserInfoUpdateBean {

    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
