/*
 * Three callbacks for one compression run: onStart before the work, then exactly one of onSuccess
 * or onError.
 */
package com.qf.mayijingbang.compress;

import java.io.File;

/**
 * 图片压缩的回调，全部在主线程调用
 */
public interface CompressListener {

    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
