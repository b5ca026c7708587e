/*
 * Generic holder pairing an int tag with a payload of type T for passing events; the no-argument
 * constructor leaves tag 0 and msg null.
 */
package com.qf.mayijingbang.bean;

public class EventBean<T> {
    public EventBean() {
    }

    public T getMsg() {
        return msg;
    }

    public int getTag() {
        return tag;
    }

    public void setMsg(T msg) {
        this.msg = msg;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    private int tag;
    private T msg;

    public EventBean(int tag) {
        this.tag = tag;
    }

    public EventBean(int tag, T msg) {
        this.tag = tag;
        this.msg = msg;
    }
}
