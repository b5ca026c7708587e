/*
 * Shared static settings: navigation route paths and runtime permissions to request.
 */
package com.qf.mayijingbang.base;

import android.Manifest;

import java.util.ArrayList;
import java.util.Arrays;

public class AppConfig {

    public static String[] Route_PATHS = {"/app/home/index", "/app/home/p/find", "app/home/p/campaignJd", "/appRouter/toPersonalCenter"};

    /**
     * A resizable copy, so editing this list leaves Route_PATHS unchanged.
     */
    public static ArrayList<String> Route_PATHS_LIST = new ArrayList<>(Arrays.asList(Route_PATHS));

    static {
        String[] titles = {"首页", "消息", "发现", "我的接单", "个人中心"};
        new ArrayList<>(Arrays.asList(titles));
    }

    /**
     * Permission names meant to be requested together at runtime.
     */
    public static String[] PERMISSION = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS};

}
