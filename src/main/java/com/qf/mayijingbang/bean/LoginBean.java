package com.qf.mayijingbang.bean;

/**
 * Answer of /app/user/login.
 */
public class LoginBean {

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
