/*
 * Deletes a batch of messages on the server by id. Once the server accepts the request, it drops
 * the same ids from UserInfoCache before notifying the caller. buildRequest wraps msgIds in a
 * UserProtos.BatchDelete. handleResponse runs the cache cleanup as a Bolts task and chains a
 * CommandCallback on callbackExecutor() carrying the server's code and message. onFailure and
 * onError report fixed codes through finish.
 */
package cn.zensaro.biz.command;

import bolts.Task;
import cn.zensaro.biz.cache.UserInfoCache;
import cn.zensaro.biz.protocol.proto.UserProtos;
import com.google.gson.annotations.Expose;

import java.util.List;
import java.util.concurrent.Callable;

public final class BatchDeleteRequest extends BaseCommand {
    /**
     * Failure text used by onFailure, produced once by the static block below.
     */
    private static final String strings;

    @Expose
    List<Long> msgIds;

    // Decodes the obfuscated string constant
    static {
        char[] chars = ""
                .toCharArray();
        int length = chars.length;
        int index = 0;
        if (length > 0 && length <= 1 || length > index) {
            do {
                int pos = index;
                while (true) {
                    char ch = chars[index];
                    int key = pos % 5;
                    // XOR key cycles through five values by position mod 5.
                    chars[index] = (char) (ch ^ (key != 0 ? key != 1 ? key != 2 ? key != 3 ? 121 : 16 : 82 : 30 : 74));
                    pos++;
                    if (length != 0) {
                        break;
                    }
                    index = length;
                }
                index = pos;
            } while (length > index);
        }
        strings = new String(chars).intern();
    }

    public BatchDeleteRequest(List<Long> msgIds, long cookie, long timeout) {
        super(19, timeout, cookie);
        this.msgIds = msgIds;
    }

    @Override
    final Packet buildRequest(long uid, String appKey) {
        UserProtos.BatchDelete req = UserProtos.BatchDelete.newBuilder().addAllMsgIds(msgIds).build();
        return new Packet(cmd, 1, uid, appKey, req);
    }

    /**
     * 请求失败时的错误码
     */
    @Override
    public final void onFailure() {
        finish(871201, strings);
    }


    /**
     * 服务器返回时，回调应答请求
     */
    @Override
    public final void handleResponse(final Packet resp) {
        // continueWith runs whether or not call() threw, so the caller is notified even if cleanup
        // fails. The code passed on is the server's, not the task's outcome.
        Task.call(new Callable<Void>() {
            @Override
            public final Void call() throws Exception {
                int resultCode = resp.response.getCode();
                // Cleanup happens only for code 0. Any other code leaves the cache untouched but
                // still reaches the callback.
                if (resultCode == 0) {
                    // 资源清理
                    if (msgIds != null) {
                        // Ids are removed one call at a time, and a null list skips cleanup
                        // entirely.
                        for (long msgId : msgIds) {
                            UserInfoCache.getInstance().remove(msgId, false);
                        }
                    }
                }
                return null;
            }
        }).continueWith(new CommandCallback(this, resp.response.getCode(), resp.response.getMessage().toStringUtf8()), callbackExecutor());
    }

    /**
     * 请求发生异常时应答请求
     */
    @Override
    public final void onError(String desc) {
        finish(871300, desc);
    }
}
