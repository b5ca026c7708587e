/*
 * String constants for the log tag, a log separator and the base address used for requests.
 */
package com.qf.mayijingbang.base;

public class AppConstants {

    public static String separator = "-------";

    public static String baseUrl = "https://www.app.example";

    public static String TAG = "mayijingbang";
}
