/*
 * Sends a flag value for one conversation target to the server and, on success, mirrors it into
 * GroupCache for that target. buildRequest packs targetId and flag into
 * GroupProtos.ConversationFlag. handleResponse either writes the cache or logs the rejection
 * inside a Bolts task. It then hands the server's code and message to a CommandCallback run on
 * callbackExecutor(). onFailure and onError skip the cache and go straight to finish with fixed
 * codes.
 */
package cn.zensaro.biz.command;

import android.content.ContentValues;

import bolts.Task;
import cn.zensaro.common.log.Logger;
import cn.zensaro.biz.cache.GroupCache;
import cn.zensaro.biz.protocol.proto.GroupProtos;
import com.google.gson.annotations.Expose;

import java.util.concurrent.Callable;

public class ConversationFlagRequest extends BaseCommand {
    /**
     * Log tag for the rejection line written in handleResponse.
     */
    private static final String TAG = ConversationFlagRequest.class.getSimpleName();
    /**
     * Failure text reported by onFailure.
     */
    private static final String strings;

    @Expose
    private long targetId;
    @Expose
    private int flag;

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
                    // Each char is XORed with a key picked by its position mod 5.
                    chars[index] = (char) (ch ^ (key != 0 ? key != 1 ? key != 2 ? key != 3 ? 101 : 80 : 40 : 96 : 107));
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

    public ConversationFlagRequest(long targetId, int flag, long cookie, long timeout) {
        super(83, timeout, cookie);
        this.targetId = targetId;
        this.flag = flag;
    }


    /**
     * 将请求的参数打包发送到服务端的格式
     */
    @Override
    final Packet buildRequest(long uid, String appKey) {
        GroupProtos.ConversationFlag req = GroupProtos.ConversationFlag.newBuilder().setTargetId(targetId).setFlag(flag).build();
        return new Packet(cmd, 1, uid, appKey, req);
    }

    /**
     * 请求发生错误时，回调应答请求
     */
    @Override
    public final void onFailure() {
        // Passes an explicit empty varargs array, so no format arguments follow the message.
        finish(871201, strings, new Object[0]);
    }

    /**
     * 服务器返回时，回调应答请求
     */
    @Override
    public final void handleResponse(final Packet resp) {
        // continueWith runs even if call() threw, so the callback always gets the server's code
        // and message after the cache step.
        Task.call(new Callable<Void>() {
            // Two decoded constants: index 0 is the ContentValues key for the flag, and index 1 is
            // the prefix of the rejection log line.
            private static final String[] strings;

            // Decodes the obfuscated string constants
            static {
                // Each outer pass decodes the current source. state moves from -1 to 0, so the
                // first value lands in slot 0 and the second in slot 1, and the array is assigned
                // to strings only after both are set.
                String[] decoded = new String[2];
                String source = "";
                int state = -1;
                int slot = 0;
                outer:
                while (true) {
                    char[] chars = source.toCharArray();
                    int length = chars.length;
                    int index = 0;
                    int pending;
                    // A one-char source starts decoding at once; a longer one is decoded after the
                    // length check below finds chars remaining.
                    if (length > 0 && length <= 1) {
                        pending = 1;
                    } else {
                        pending = 0;
                    }
                    while (true) {
                        if (pending != 0) {
                            int pos = index;
                            while (true) {
                                char ch = chars[index];
                                int key = pos % 5;
                                // Same position-mod-5 XOR scheme, with its own five key values.
                                chars[index] = (char) (ch ^ (key != 0 ? key != 1 ? key != 2 ? key != 3 ? 17 : 9 : 109 : 11 : 97));
                                pos++;
                                if (length != 0) {
                                    break;
                                }
                                index = length;
                            }
                            index = pos;
                            pending = 0;
                            continue;
                        }
                        if (length <= index) {
                            String value = new String(chars).intern();
                            if (state != 0) {
                                decoded[slot] = value;
                                source = "";
                                state = 0;
                                slot = 1;
                                break;
                            }
                            decoded[slot] = value;
                            strings = decoded;
                            break outer;
                        }
                        pending = 1;
                    }
                }
            }

            @Override
            public final Void call() throws Exception {
                int resultCode = resp.response.getCode();
                if (resultCode == 0) {
                    ContentValues values = new ContentValues();
                    // values holds just this one entry, so the cache update for targetId carries
                    // only the flag.
                    values.put(strings[0], flag);
                    GroupCache.getInstance().update(targetId, values);
                } else {
                    // Example: a code of 5 logs the prefix followed by 5 and leaves the cache as
                    // it was.
                    Logger.log(TAG, strings[1] + resultCode);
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
