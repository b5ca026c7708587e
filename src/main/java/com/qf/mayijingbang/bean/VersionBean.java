/*
 * Version-check answer: data gives the offered versionCode, its description, the download URL and
 * whether the update may be skipped; data is null when the answer has none, and versionCode is 0
 * when the key is missing.
 */
package com.qf.mayijingbang.bean;

/**
 * Answer of /app/home/app/version/check.
 */
public class VersionBean {

    private int code;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private int versionCode;
        private String versionDesc;
        private String loadUrl;
        /** 0 = the update may be declined. */
        private int isImportant;

        public int getVersionCode() {
            return versionCode;
        }

        public String getVersionDesc() {
            return versionDesc;
        }

        public String getLoadUrl() {
            return loadUrl;
        }

        public int getIsImportant() {
            return isImportant;
        }
    }
}
