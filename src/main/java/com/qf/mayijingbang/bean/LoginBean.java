/*
 * Login answer on top of code and msg: data carries the session token, the user id and the account
 * status, and stays null when the answer has no data object.
 */
package com.qf.mayijingbang.bean;

/**
 * Answer of /app/user/login.
 */
public class LoginBean extends BaseBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private String token;
        private int userId;
        /** 1 = normal account. */
        private int status;

        public String getToken() {
            return token;
        }

        public int getUserId() {
            return userId;
        }

        public int getStatus() {
            return status;
        }
    }
}
