/*
 * Generic form of the typed callbacks: the first vararg is cast to T, and null is passed when no
 * argument or only the plain result came.
 */
package cn.jpush.im.android.api.callback;

import cn.jpush.im.api.BasicCallback;

public abstract class RequestCallback<T> extends BasicCallback {

    public abstract void gotResult(int responseCode, String responseMessage, T result);

    @Override
    public final void gotResult(int responseCode, String responseMessage) {
        // Because T is erased, the cast is unchecked and a wrong type surfaces only where the
        // subclass uses the value.
        gotResult(responseCode, responseMessage, (T) null);
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void gotResult(int responseCode, String responseMessage, Object... args) {
        gotResult(responseCode, responseMessage, args.length > 0 ? (T) args[0] : null);
    }
}
