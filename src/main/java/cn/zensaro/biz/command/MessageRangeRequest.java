/*
 * Sends a start and end id range to the server and, on success, records the same range in
 * GroupCache. buildRequest packs both ids into GroupProtos.MessageRange. handleResponse either
 * updates the cache or logs the rejection inside a Bolts task. It then chains a CommandCallback
 * carrying the server's code and message on callbackExecutor(). onFailure and onError report fixed
 * codes through finish and leave the cache alone.
 */
package cn.zensaro.biz.command;

import bolts.Task;
import cn.zensaro.common.log.Logger;
import cn.zensaro.biz.cache.GroupCache;
import cn.zensaro.biz.protocol.proto.GroupProtos;
import com.google.gson.annotations.Expose;

import java.util.concurrent.Callable;

public final class MessageRangeRequest extends BaseCommand {
    /**
     * Failure text reported by onFailure.
     */
    private static final String strings;

    /**
     * Neither the constructor nor buildRequest compares startId with endId, so the pair reaches
     * the server and the cache exactly as given.
     */
    @Expose
    long startId;
    @Expose
    long endId;

    // Decodes the obfuscated string constant
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        if (length > 0 && length <= 1 || length > index) {
            do {
                int pos = index;
                while (true) {
                    char ch = chars[index];
                    int key = pos % 5;
                    // Each char is XORed with a key chosen by its position mod 5.
                    chars[index] = (char) (ch ^ (key != 0 ? key != 1 ? key != 2 ? key != 3 ? 91 : 80 : 65 : 44 : 63));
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

    public MessageRangeRequest(long startId, long endId, long cookie, long timeout) {
        super(82, timeout, cookie);
        this.startId = startId;
        this.endId = endId;
    }

    @Override
    final Packet buildRequest(long uid, String appKey) {
        GroupProtos.MessageRange req = GroupProtos.MessageRange.newBuilder().setStartId(startId).setEndId(endId).build();
        return new Packet(cmd, 1, uid, appKey, req);
    }

    /**
     * 请求失败时的错误码
     */
    @Override
    public final void onFailure() {
        // An empty varargs array, so the message carries no format arguments.
        finish(871201, strings, new Object[0]);
    }


    /**
     * 服务器返回时，回调应答请求
     */
    @Override
    public final void handleResponse(final Packet resp) {
        // continueWith runs after call() whether it returned or threw, so the caller always hears
        // the server's code.
        Task.call(new Callable<Void>() {
            // Two decoded constants: index 0 is the log tag, and index 1 is the prefix of the
            // rejection line.
            private static final String[] strings;

            // Decodes the obfuscated string constants
            static {
                // The first decoded value goes to slot 0 while state is -1. state then becomes 0,
                // the second value fills slot 1, and only then is the array assigned to strings.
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
                    // A one-char source is decoded at once; a longer one is decoded once the
                    // length check finds chars left.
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
                                // Position-mod-5 XOR with this block's own keys.
                                chars[index] = (char) (ch ^ (key != 0 ? key != 1 ? key != 2 ? key != 3 ? 75 : 2 : 91 : 102 : 65));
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
                    // Only a code of 0 records the range. Example: start 100 and end 200 with code
                    // 0 stores 100 to 200.
                    GroupCache.getInstance().updateRange(startId, endId);
                } else {
                    // Any other code is logged with its value, and the cache stays as it was.
                    Logger.log(strings[0], strings[1] + resultCode);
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
        // Transport errors pass their own description through with a fixed code.
        finish(871300, desc);
    }
}
