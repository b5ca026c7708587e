/*
 * Content of an image message; the thumbnail path starts out as the sender's own local file.
 */
package cn.jpush.im.android.api.content;

import java.io.File;
import java.io.FileNotFoundException;

import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.model.Message;

public class ImageContent extends MediaContent {
    /**
     * Transient like localPath, so it stays on this device.
     */
    private transient String localThumbnailPath;

    public ImageContent(File image) throws FileNotFoundException {
        super(image, ContentType.image);
        this.localThumbnailPath = localPath;
    }

    public String getLocalThumbnailPath() {
        return localThumbnailPath;
    }

    /** Downloads the original image of a received message; see MediaContent.download. */
    public void downloadOriginImage(Message message, DownloadCompletionCallback callback) {
        // Passes true, which routes the download to MediaDownloader.downloadImage.
        download(message, callback, true);
    }
}
