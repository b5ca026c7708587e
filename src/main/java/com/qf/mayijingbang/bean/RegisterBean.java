/*
 * Register answer on top of code and msg; its data carries the token, user id and avatar URL of
 * the new account, and unlike LoginBean it has no status field.
 */
package com.qf.mayijingbang.bean;

/**
 * Answer of /app/user/register.
 */
public class RegisterBean extends BaseBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private String token;
        private int userId;
        private String userImg;

        public String getToken() {
            return token;
        }

        public int getUserId() {
            return userId;
        }

        public String getUserImg() {
            return userImg;
        }
    }
}
