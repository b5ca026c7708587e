package com.qf.mayijingbang.bean;

/**
 * Answer of /app/user/register.
 */
public class RegisterBean {

    private int code;
    private String msg;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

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
