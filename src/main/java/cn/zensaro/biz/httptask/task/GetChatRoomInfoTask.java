/*
 * Loads each requested chat room with one GET per id, in sequence, inside a Bolts task on the
 * background executor, then reports every room in a single callback.
 */
package cn.zensaro.biz.httptask.task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import bolts.Task;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.zensaro.biz.Config;
import cn.zensaro.biz.dispatch.ApiHelper;
import cn.zensaro.biz.group.ChatRoomInfoImpl;
import cn.zensaro.common.json.JsonUtils;

/**
 * Fetches chat rooms from the IM server's HTTP side (GET /chatrooms/{id}, a ChatRoomInfo's JSON).
 */
public final class GetChatRoomInfoTask {
    private final Set<Long> roomIds;
    private final RequestCallback callback;

    /** The flag of the caller is not used. */
    public GetChatRoomInfoTask(Set<Long> roomIds, RequestCallback callback, boolean unused) {
        // The set is kept by reference and iterated later on the background thread.
        this.roomIds = roomIds;
        this.callback = callback;
    }

    /** The callback gets (0, "", List of ChatRoomInfoImpl) or (871300, error, null). */
    public void execute() {
        // The first IOException aborts the whole batch: the callback gets the error, and rooms
        // already fetched are discarded.
        Task.call(() -> {
            try {
                List<ChatRoomInfoImpl> rooms = new ArrayList<>();
                // An empty set sends no request and reports an empty list. The list follows the
                // set's iteration order.
                for (Long roomId : roomIds) {
                    String url = Config.imHttpUrl("/chatrooms/" + roomId);
                    rooms.add(JsonUtils.fromJson(ApiHelper.getHttpClient().get(url), ChatRoomInfoImpl.class));
                }
                ApiHelper.notifyCallback(callback, 0, "", rooms);
            } catch (IOException e) {
                ApiHelper.notifyCallback(callback, 871300, e.toString(), (Object) null);
            }
            return null;
        }, Task.BACKGROUND_EXECUTOR);
    }
}
