/*
 * Loads one user by uid over HTTP and stores it in UserInfoCache. fetch blocks the calling thread;
 * execute runs fetch in a Bolts background task and reports the outcome through the callback.
 */
package cn.zensaro.biz.httptask.task;

import java.io.IOException;

import bolts.Task;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.zensaro.biz.Config;
import cn.zensaro.biz.cache.UserInfoCache;
import cn.zensaro.biz.dispatch.ApiHelper;
import cn.zensaro.biz.group.UserEntity;
import cn.zensaro.common.json.JsonUtils;

/**
 * Fetches a user from the IM server's HTTP side (GET /users/{uid}, a UserEntity's JSON) into UserInfoCache.
 */
public final class GetUserInfoTask {
    private final long uid;
    private final GetUserInfoCallback callback;

    /** The three flags of the callers are not used. */
    public GetUserInfoTask(long uid, GetUserInfoCallback callback, boolean unused1, boolean unused2, boolean unused3) {
        this.uid = uid;
        this.callback = callback;
    }

    /** Fetches the user on the calling thread and caches it. */
    public UserEntity fetch() throws IOException {
        String url = Config.imHttpUrl("/users/" + uid);
        UserEntity user = JsonUtils.fromJson(ApiHelper.getHttpClient().get(url), UserEntity.class);
        UserInfoCache.getInstance().put(user);
        return user;
    }

    /** Fetches the user off the calling thread; the callback gets (0, "", user) or (871300, error, null). */
    public void execute() {
        // The callback may be null when only the caching matters; a null callback is passed to
        // ApiHelper.notifyCallback unchanged.
        Task.call(() -> {
            try {
                ApiHelper.notifyCallback(callback, 0, "", fetch());
            } catch (IOException e) {
                ApiHelper.notifyCallback(callback, 871300, e.toString(), (Object) null);
            }
            return null;
        }, Task.BACKGROUND_EXECUTOR);
    }
}
