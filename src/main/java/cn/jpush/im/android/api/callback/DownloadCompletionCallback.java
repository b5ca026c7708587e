/*
 * Adapts BasicCallback's two result forms to a single onComplete that takes a File. The plain form
 * passes null, and the varargs form passes its first argument cast to File, or null when no
 * argument came. Both overrides are final, so subclasses implement only onComplete.
 */
package cn.jpush.im.android.api.callback;

import java.io.File;

import cn.jpush.im.api.BasicCallback;

public abstract class DownloadCompletionCallback extends BasicCallback {

    public DownloadCompletionCallback() {
    }

    public DownloadCompletionCallback(boolean runInUIThread) {
        super(runInUIThread);
    }

    public abstract void onComplete(int responseCode, String responseMessage, File file);

    @Override
    public final void gotResult(int responseCode, String responseMessage) {
        onComplete(responseCode, responseMessage, null);
    }

    @Override
    public final void gotResult(int responseCode, String responseMessage, Object... args) {
        onComplete(responseCode, responseMessage, args.length > 0 ? (File) args[0] : null);
    }
}
