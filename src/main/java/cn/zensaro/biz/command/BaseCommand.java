/*
 * Defines the lifecycle of a server request. send records the callback and passes the packet from
 * buildRequest to ConnectionManager. The command then ends through finish, which notifies the
 * callback and removes the entry that requestId keys in ConnectionManager.requests. Subclasses
 * supply the request and the three outcome handlers.
 */
package cn.zensaro.biz.command;

import java.util.concurrent.Executor;

import bolts.Continuation;
import bolts.Task;
import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.api.BasicCallback;
import cn.zensaro.biz.CurrentUser;
import cn.zensaro.biz.dispatch.ApiHelper;
import cn.zensaro.biz.protocol.ConnectionManager;

/**
 * A request to the IM server. ConnectionManager hands it the reply (handleResponse), the lack of one within
 * timeout milliseconds (onFailure) or a transport error (onError); each ends in the callback.
 */
public abstract class BaseCommand {
    final int cmd;
    public final long timeout;
    /**
     * Taken from the cookie; finish uses it to remove this command from
     * ConnectionManager.requests.
     */
    public final long requestId;
    BasicCallback callback;

    BaseCommand(int cmd, long timeout, long cookie) {
        this.cmd = cmd;
        this.timeout = timeout;
        this.requestId = cookie;
    }

    abstract Packet buildRequest(long uid, String appKey);

    public abstract void onFailure();

    public abstract void handleResponse(Packet packet);

    public abstract void onError(String desc);

    /** Sends the command; its result reaches the callback. */
    public final void send(BasicCallback callback) {
        // Stored before the packet goes out, because every reply path ends in finish, and finish
        // reads this field.
        this.callback = callback;
        ConnectionManager.send(this, buildRequest(CurrentUser.getUid(), JCoreInterface.getAppKey()));
    }

    final void finish(int code, String msg, Object... extras) {
        // The callback is notified first, and only then is the pending entry removed.
        ApiHelper.notifyCallback(callback, code, msg, extras);
        ConnectionManager.requests.remove(requestId);
    }

    Executor callbackExecutor() {
        return Task.BACKGROUND_EXECUTOR;
    }

    BasicCallback getCallback() {
        return callback;
    }

    /**
     * A continuation that ends the command with the code and message it was built with. It does
     * not look at the task's result or error.
     */
    static final class CommandCallback implements Continuation<Void, Void> {
        private final BaseCommand command;
        private final int code;
        private final String msg;

        CommandCallback(BaseCommand command, int code, String msg) {
            this.command = command;
            this.code = code;
            this.msg = msg;
        }

        @Override
        public Void then(Task<Void> task) {
            command.finish(code, msg);
            return null;
        }
    }
}
