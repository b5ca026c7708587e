/*
 * Sends a whole file's bytes in one POST under the current session and returns the parsed media
 * entity. It runs on the calling thread, so callers such as UpdateAvatarTask call it from a
 * background task.
 */
package cn.zensaro.biz.httptask.task;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import cn.zensaro.biz.Config;
import cn.zensaro.biz.CurrentUser;
import cn.zensaro.biz.dispatch.ApiHelper;
import cn.zensaro.common.json.JsonUtils;

/**
 * Uploads a file to the IM server's HTTP side (POST /media?kind=..&session=..), on the calling thread.
 */
public final class MediaUploadTask {

    /** The uploaded file's media id and CRC-32. */
    public static JsonModels.MediaEntity upload(File file, String kind) throws IOException {
        String url = Config.imHttpUrl("/media?kind=" + kind + "&session=" + CurrentUser.getSession());
        // readAllBytes loads the whole file into memory before sending it.
        JsonModels.MediaEntity media = JsonUtils.fromJson(ApiHelper.getHttpClient().post(url,
                "application/octet-stream", Files.readAllBytes(file.toPath())), JsonModels.MediaEntity.class);
        // A missing answer or a missing mediaId counts as a failure, so callers can read mediaId
        // without a null check.
        if (media == null || media.mediaId == null) {
            throw new IOException("upload refused: " + file.getName());
        }
        return media;
    }
}
