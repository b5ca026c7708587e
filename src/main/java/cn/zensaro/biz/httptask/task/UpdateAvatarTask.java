/*
 * Runs two requests in order inside a Bolts background task. It first uploads the file as media,
 * then posts the returned media id with the session to the user's avatar endpoint. Only a code of
 * 0 points the cached user at the local file, so the cache never shows an avatar the server
 * rejected.
 */
package cn.zensaro.biz.httptask.task;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import bolts.Task;
import cn.jpush.im.api.BasicCallback;
import cn.zensaro.biz.Config;
import cn.zensaro.biz.CurrentUser;
import cn.zensaro.biz.cache.UserInfoCache;
import cn.zensaro.biz.dispatch.ApiHelper;
import cn.zensaro.biz.group.UserEntity;
import cn.zensaro.common.json.JsonUtils;

/**
 * Uploads a picture and makes it the signed-in user's avatar (POST /users/{uid}/avatar); the cached user then has it
 * as its avatar file. The callback (may be null) gets the server's code or 871300 on a transport error.
 */
public final class UpdateAvatarTask {
    private final File avatar;
    private final BasicCallback callback;

    public UpdateAvatarTask(File avatar, BasicCallback callback) {
        this.avatar = avatar;
        this.callback = callback;
    }

    public void execute() {
        // Read on the calling thread before the task starts, so the task targets the user who was
        // signed in at call time.
        final long uid = CurrentUser.getUid();
        Task.call(() -> {
            try {
                Map<String, String> update = new HashMap<>();
                update.put("session", CurrentUser.getSession());
                // If the upload fails, the IOException skips the avatar request, and the callback
                // gets 871300.
                update.put("avatar", MediaUploadTask.upload(avatar, "image").mediaId);
                String url = Config.imHttpUrl("/users/" + uid + "/avatar");
                JsonModels.Result result = JsonUtils.fromJson(ApiHelper.getHttpClient().post(url, "application/json",
                        JsonUtils.toJson(update).getBytes(StandardCharsets.UTF_8)), JsonModels.Result.class);
                UserEntity me = UserInfoCache.getInstance().get(uid);
                // The cached user is given the local path of the uploaded file, with no download.
                // A user missing from the cache is left alone.
                if (result.code == 0 && me != null) {
                    me.setAvatarPath(avatar.getAbsolutePath());
                }
                ApiHelper.notifyCallback(callback, result.code, result.message);
            } catch (IOException e) {
                ApiHelper.notifyCallback(callback, 871300, e.toString());
            }
            return null;
        }, Task.BACKGROUND_EXECUTOR);
    }
}
