/*
 * Each call returns a new cached pool, which creates threads on demand and reuses idle ones.
 */
package cn.zensaro.core.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ExecutorFactory {

    public static ExecutorService newExecutor() {
        return Executors.newCachedThreadPool();
    }
}
