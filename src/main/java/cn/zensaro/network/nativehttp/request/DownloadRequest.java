/*
 * Abstract callback target for NativeHttp.download: it holds the destination file and receives
 * progress after every buffer, then onError or onComplete.
 */
package cn.zensaro.network.nativehttp.request;

import java.io.File;

/**
 * A download's target file and the callbacks NativeHttp.download reports to.
 */
public abstract class DownloadRequest {
    private final File saveAs;

    public DownloadRequest(File saveAs) {
        this.saveAs = saveAs;
    }

    public File getSaveAs() {
        return saveAs;
    }

    /** An HTTP status that is not 2xx, or -1 when the transfer failed. */
    public abstract void onError(int errorCode);

    /**
     * completed grows by the size of each buffer read; total is -1 when the server sent no length.
     */
    public abstract void onProgress(long completed, long total);

    public abstract void onComplete(File file);
}
