package com.qf.mayijingbang.chat.bean;

/**
 * Answer of /app/user/thirdPartyLogin.
 */
public class ThirdLoginBean {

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

        private boolean needBindPhone;
        private int userId;
        private String token;
        /** 1 = normal account. */
        private int status;

        public boolean isNeedBindPhone() {
            return needBindPhone;
        }

        public int getUserId() {
            return userId;
        }

        public String getToken() {
            return token;
        }

        public int getStatus() {
            return status;
        }
    }
}
