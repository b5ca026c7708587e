/*
 * Picks the app's own files folder and passes its absolute path to the listener synchronously,
 * before resolve returns.
 */
package com.qf.mayijingbang.util;

import android.content.Context;

import java.io.File;

/**
 * Finds the folder the app keeps its files in: its external files folder when there is one, else its internal one.
 */
public class StoragePathHelper {

    public interface PathListener {
        void onPathReady(String path);
    }

    private final PathListener listener;

    public StoragePathHelper(PathListener listener) {
        this.listener = listener;
    }

    public void resolve(Context context) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not available, and the internal
        // folder is used instead.
        if (dir == null) {
            dir = context.getFilesDir();
        }
        listener.onPathReady(dir.getAbsolutePath());
    }
}
