/*
 * Fixes both failure paths for subclasses, which supply only buildRequest and handleResponse; each
 * path ends through finish, notifying the callback and dropping the pending request.
 */
package cn.zensaro.biz.command;

/**
 * A command that sets a flag of a conversation; no reply gives 871201, a transport error 871300.
 */
public abstract class ConversationFlagCommand extends BaseCommand {

    ConversationFlagCommand(int cmd, long timeout, long cookie) {
        super(cmd, timeout, cookie);
    }

    @Override
    public final void onFailure() {
        finish(871201, "");
    }

    @Override
    public final void onError(String desc) {
        finish(871300, desc);
    }
}
