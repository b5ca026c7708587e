package com.qf.mayijingbang.network;

/**
 * 标识回调监听接口
 */
public interface CallbackMarker {
}
