/*
 * Gives each picture a resource id and a URL, with the getters forwarding to the subclass's load
 * methods.
 */
package com.qf.mayijingbang.show_picture;

/**
 * 图片实体类抽象类
 */
public abstract class PictureItem {
    //抽象方法，由子类继承该类时候加载该方法实现
    public abstract int loadResId();

    public abstract String loadUrl();

    //返回的均是子类调用加载图片的方法返回的值
    public int getResId() {
        return loadResId();
    }

    public String getUrl() {
        return loadUrl();
    }
}
