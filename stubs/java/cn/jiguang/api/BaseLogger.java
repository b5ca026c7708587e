// Stand-in for the push SDK's BaseLogger (cn.jiguang.api), which cannot be had here.
package cn.jiguang.api;

public abstract class BaseLogger {
    public abstract String getCommonTag();
}
