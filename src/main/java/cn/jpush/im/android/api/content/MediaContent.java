/*
 * Base of every content that carries a file. On the sending side the constructor records the local
 * path and sendMessage later fills mediaID and mediaCrc32 through setMediaID. On the receiving
 * side download fetches the file by mediaID and overwrites localPath with the downloaded copy. The
 * mediaID is the sole sign of whether an upload is still due.
 */
package cn.jpush.im.android.api.content;

import java.io.File;
import java.io.FileNotFoundException;

import cn.jpush.im.android.api.enums.ContentType;

import bolts.Task;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.model.Message;
import cn.zensaro.biz.dispatch.ApiHelper;
import cn.zensaro.biz.download.MediaDownloader;
import cn.zensaro.biz.group.ChatMessage;

/**
 * A content with a file: the sender's local file, uploaded to the IM server as mediaID before the message goes out.
 * The local path stays on this device (it is not part of the JSON).
 */
public abstract class MediaContent extends MessageContent {
    protected transient String localPath;
    protected String mediaID;
    protected long mediaCrc32;

    /**
     * Leaves every field empty: no path, no mediaID and no content type.
     */
    MediaContent() {
    }

    MediaContent(File file, ContentType type) throws FileNotFoundException {
        // Rejects null, missing paths and directories; the message text is the path, or "null".
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException(String.valueOf(file));
        }
        // Stored as an absolute path so later reads do not depend on the working directory.
        this.localPath = file.getAbsolutePath();
        this.contentType = type;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getMediaID() {
        return mediaID;
    }

    /** Set by the IM layer once the file is uploaded. */
    public void setMediaID(String mediaID, long crc32) {
        this.mediaID = mediaID;
        this.mediaCrc32 = crc32;
    }

    /**
     * Downloads the file through MediaDownloader off the calling thread; the callback gets the result on its own
     * thread (the UI thread by default), and a downloaded file becomes the local path.
     */
    void download(Message message, final DownloadCompletionCallback callback, final boolean image) {
        final ChatMessage chatMessage = (ChatMessage) message;
        // The CRC-32 recorded at upload goes to the downloader with the request.
        final MediaDownloader.Checksum checksum = new MediaDownloader.Checksum();
        checksum.crc32 = mediaCrc32;
        // The inner callback is built with false, so it runs on the downloader's thread. It
        // updates localPath there and only then forwards the result to the caller's callback
        // through ApiHelper.notifyCallback.
        final DownloadCompletionCallback done = new DownloadCompletionCallback(false) {
            @Override
            public void onComplete(int responseCode, String responseMessage, File file) {
                // localPath changes only when the code is 0 and a file came back; a failed
                // download leaves the old path.
                if (responseCode == 0 && file != null) {
                    localPath = file.getAbsolutePath();
                }
                ApiHelper.notifyCallback(callback, responseCode, responseMessage, file);
            }
        };
        // The download runs on MediaDownloader.executor, not on the caller's thread.
        Task.call(() -> {
            if (image) {
                new MediaDownloader().downloadImage(chatMessage, mediaID, checksum, done);
            } else {
                new MediaDownloader().downloadFile(chatMessage, mediaID, checksum, done);
            }
            return null;
        }, MediaDownloader.executor);
    }
}
