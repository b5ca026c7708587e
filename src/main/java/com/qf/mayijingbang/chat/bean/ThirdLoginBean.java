/*
 * Third-party login answer on top of code and msg: needBindPhone says whether a phone must be
 * bound, and token, userId and status mirror LoginBean; data is null when absent, and
 * needBindPhone is false when its key is missing.
 */
package com.qf.mayijingbang.chat.bean;

import com.qf.mayijingbang.bean.BaseBean;

/**
 * Answer of /app/user/thirdPartyLogin.
 */
public class ThirdLoginBean extends BaseBean {

    private DataBean data;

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
