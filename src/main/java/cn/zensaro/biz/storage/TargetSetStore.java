/*
 * Writes the current millisecond time under the given key into the private im_target_sets shared
 * preferences, overwriting any earlier value; apply writes it to disk in the background.
 */
package cn.zensaro.biz.storage;

import android.content.Context;

import cn.zensaro.biz.Config;

/**
 * Records, in the IM layer's preferences, when the target-id set of a key was last trimmed.
 */
public final class TargetSetStore {

    public static void save(String key) {
        Config.context.getSharedPreferences("im_target_sets", Context.MODE_PRIVATE).edit()
                .putLong(key, System.currentTimeMillis()).apply();
    }
}
