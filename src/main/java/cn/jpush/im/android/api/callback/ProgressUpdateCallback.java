/*
 * Receives progress only through the varargs form, whose first argument must be a Double. Plain
 * result calls are ignored.
 */
package cn.jpush.im.android.api.callback;

import cn.jpush.im.api.BasicCallback;

public abstract class ProgressUpdateCallback extends BasicCallback {

    public abstract void onProgressUpdate(double percent);

    @Override
    public final void gotResult(int responseCode, String responseMessage) {
    }

    @Override
    public final void gotResult(int responseCode, String responseMessage, Object... args) {
        if (args.length > 0) {
            onProgressUpdate((Double) args[0]);
        }
    }
}
