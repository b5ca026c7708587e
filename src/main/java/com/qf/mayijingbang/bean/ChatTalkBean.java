/*
 * Talk-state answer; callers read result and then the first entry of data, which stays null when
 * the answer has no data key, so check it before indexing.
 */
package com.qf.mayijingbang.bean;

import java.util.List;

/**
 * Answer of /app/task/tasktalkstate: result 1 = ok; data[0].talkcnt > 0 lets the user write.
 */
public class ChatTalkBean {

    private int result;
    private String msg;
    private List<DataBean> data;

    public int getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private int talkcnt;

        public int getTalkcnt() {
            return talkcnt;
        }
    }
}
