/*
 * Content of a file message: the checked local file plus the name the sender gives it.
 */
package cn.jpush.im.android.api.content;

import java.io.File;
import java.io.FileNotFoundException;

import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.model.Message;

public class FileContent extends MediaContent {
    private String fileName;

    public FileContent(File file, String fileName) throws FileNotFoundException {
        super(file, ContentType.file);
        // The name is stored as given; it is not checked against the file on disk.
        this.fileName = fileName;
    }

    /** Downloads the file of a received message; see MediaContent.download. */
    public void downloadFile(Message message, DownloadCompletionCallback callback) {
        // Passes false, so MediaDownloader.downloadFile is used rather than the image download.
        download(message, callback, false);
    }
}
