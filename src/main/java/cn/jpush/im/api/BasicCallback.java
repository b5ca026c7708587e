/*
 * Callbacks carry a flag naming the thread they want, true unless stated otherwise. The IM layer
 * may pass extra values through the varargs form.
 */
package cn.jpush.im.api;

/**
 * Result callback of the IM API. By default the result is delivered on the main thread.
 */
public abstract class BasicCallback {
    private final boolean runInUIThread;

    public BasicCallback() {
        this(true);
    }

    public BasicCallback(boolean runInUIThread) {
        this.runInUIThread = runInUIThread;
    }

    public abstract void gotResult(int responseCode, String responseMessage);

    /**
     * Called by the IM layer with the result's extra values; typed callbacks override it to cast them.
     */
    public void gotResult(int responseCode, String responseMessage, Object... args) {
        // By default the extra values are dropped and the plain form is called.
        gotResult(responseCode, responseMessage);
    }

    public boolean isRunInUIThread() {
        return runInUIThread;
    }
}
