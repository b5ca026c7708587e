package cn.jiguang.api;

/**
 * Stand-in for the JCore SDK's cn.jiguang.api.BaseLogger, which is not served here: the base of a logger that
 * names its tag.
 */
public abstract class BaseLogger {

    public abstract String getCommonTag();
}
