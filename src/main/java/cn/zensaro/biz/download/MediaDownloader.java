/*
 * Downloads image, thumbnail, voice and file attachments of chat messages into per-user,
 * per-conversation media directories and reports the outcome through a DownloadCompletionCallback.
 * Each public download method first runs shouldDownload, which rejects a missing session or
 * message and returns an already stored file straight away. It then stores the callback on the
 * instance, resolves the target File with resolveFile and wraps it in a DownloadHandler.
 * startDownload turns the media id into a request path kept in filePath, and dispatchDownload
 * hands that path to NativeHttp either on the shared executor or on the calling thread. The
 * handler relays progress to registered listeners, checks an optional Checksum on completion, and
 * re-sends the same filePath with growing delays on error or mismatch before reporting failure.
 */
package cn.zensaro.biz.download;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import bolts.Task;
import cn.zensaro.core.async.ExecutorFactory;
import cn.zensaro.common.log.Logger;
import cn.zensaro.common.util.BitmapUtils;
import cn.zensaro.common.util.MediaDirs;
import cn.zensaro.biz.Config;
import cn.zensaro.biz.CurrentUser;
import cn.zensaro.biz.dispatch.ApiHelper;
import cn.zensaro.biz.dispatch.ProgressRegistry;
import cn.zensaro.biz.dispatch.StringUtil;
import cn.zensaro.biz.group.ChatMessage;
import cn.zensaro.network.nativehttp.request.DownloadRequest;
import cn.zensaro.network.nativehttp.client.NativeHttp;
import com.qiniu.util.Crc32;
import com.qiniu.util.Etag;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.callback.ProgressUpdateCallback;
import cn.jpush.im.android.api.enums.ContentType;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Keeps per-download state in instance fields (filePath, thumbnail, retryCount, callback) that the
 * inner DownloadHandler reads back when it reports or retries, so a new download call on the same
 * instance overwrites the state an earlier handler still uses.
 */
public class MediaDownloader {
    /**
     * Filled once by the static block; its entries serve as log tags, messages, extensions
     * compared against media ids, and the dir argument passed to resolveFile.
     */
    private static final String[] STRINGS;
    /**
     * Created only at the last step of the static block, so it exists once class initialization
     * finishes; dispatchDownload uses it for downloads whose handler has postToUi set.
     */
    public static final ExecutorService executor;
    /**
     * Request path built by startDownload, which resets it to an empty string first;
     * DownloadHandler.retry reads it again to repeat the same request.
     */
    private String filePath;
    /**
     * Set to true only by downloadThumbnail and never cleared in this class, so every later call
     * on the same instance passes the current value on to startDownload.
     */
    private boolean thumbnail = false;

    /**
     * Counts retries for the whole instance; only retry increments it and nothing here resets it,
     * so the limit of three covers every download run through this object.
     */
    private int retryCount = 0;
    /**
     * Replaced by each download method after shouldDownload passes; the handler's notifyResult and
     * the error branches of startDownload report through whatever value it holds at that moment.
     */
    private DownloadCompletionCallback callback;

    // Decodes the obfuscated string table, then creates the shared executor.
    static {
        // Fills the 21 slots strictly in order, and only the final step assigns STRINGS and
        // creates executor, so neither is visible half-built.
        String[] decoded = new String[21];
        String encoded = "";
        int step = -1;
        int slot = 0;
        decode: while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int pending;
            if (length > 0 && length <= 1) {
                pending = 1;
            } else {
                pending = 0;
            }
            while (true) {
                if (pending != 0) {
                    int index = pos;
                    while (true) {
                        char c = chars[pos];
                        int key = index % 5;
                        chars[pos] = (char) (c ^ (key != 0 ? key != 1 ? key != 2 ? key != 3 ? 102 : 73 : 96 : 121 : 104));
                        index++;
                        if (length != 0) {
                            break;
                        }
                        pos = length;
                    }
                    pos = index;
                    pending = 0;
                    continue;
                }
                if (length <= pos) {
                    String value = new String(chars).intern();
                    // step starts at -1, so the default branch stores slot 0; cases 0 through 18
                    // then store slots 1 through 19, and case 19 stores slot 20 and leaves the
                    // labeled loop.
                    switch (step) {
                    case 0:
                        decoded[slot] = value;
                        encoded = "";
                        step = 1;
                        slot = 2;
                        break;
                    case 1:
                        decoded[slot] = value;
                        encoded = "";
                        step = 2;
                        slot = 3;
                        break;
                    case 2:
                        decoded[slot] = value;
                        encoded = "";
                        step = 3;
                        slot = 4;
                        break;
                    case 3:
                        decoded[slot] = value;
                        encoded = "";
                        step = 4;
                        slot = 5;
                        break;
                    case 4:
                        decoded[slot] = value;
                        encoded = "";
                        step = 5;
                        slot = 6;
                        break;
                    case 5:
                        decoded[slot] = value;
                        encoded = "";
                        step = 6;
                        slot = 7;
                        break;
                    case 6:
                        decoded[slot] = value;
                        encoded = "";
                        step = 7;
                        slot = 8;
                        break;
                    case 7:
                        decoded[slot] = value;
                        encoded = "";
                        step = 8;
                        slot = 9;
                        break;
                    case 8:
                        decoded[slot] = value;
                        encoded = "";
                        step = 9;
                        slot = 10;
                        break;
                    case 9:
                        decoded[slot] = value;
                        encoded = "";
                        step = 10;
                        slot = 11;
                        break;
                    case 10:
                        decoded[slot] = value;
                        encoded = "";
                        step = 11;
                        slot = 12;
                        break;
                    case 11:
                        decoded[slot] = value;
                        encoded = "";
                        step = 12;
                        slot = 13;
                        break;
                    case 12:
                        decoded[slot] = value;
                        encoded = "";
                        step = 13;
                        slot = 14;
                        break;
                    case 13:
                        decoded[slot] = value;
                        encoded = "";
                        step = 14;
                        slot = 15;
                        break;
                    case 14:
                        decoded[slot] = value;
                        encoded = "";
                        step = 15;
                        slot = 16;
                        break;
                    case 15:
                        decoded[slot] = value;
                        encoded = "";
                        step = 16;
                        slot = 17;
                        break;
                    case 16:
                        decoded[slot] = value;
                        encoded = "";
                        step = 17;
                        slot = 18;
                        break;
                    case 17:
                        decoded[slot] = value;
                        encoded = "";
                        step = 18;
                        slot = 19;
                        break;
                    case 18:
                        decoded[slot] = value;
                        encoded = "";
                        step = 19;
                        slot = 20;
                        break;
                    case 19:
                        decoded[slot] = value;
                        STRINGS = decoded;
                        executor = ExecutorFactory.newExecutor();
                        break decode;
                    default:
                        decoded[slot] = value;
                        encoded = "";
                        step = 0;
                        slot = 1;
                        break;
                    }
                    break;
                }
                pending = 1;
            }
        }
    }

    /**
     * Expected values for a downloaded file: a nonzero crc32 selects a CRC-32 comparison, while
     * the default 0 falls back to comparing etag case-insensitively.
     */
    public static final class Checksum {
        public long crc32 = 0;
        public String etag = "";
    }

    /**
     * Chooses the storage directory by content type and names the file with
     * StringUtil.getOriginalFidFromImgPath(fileName). For images, a dir equal to STRINGS[20]
     * selects the original-image directory and any other value selects the thumbnail directory.
     * Voice and file ignore dir, and every other content type returns null.
     */
    private static File resolveFile(ChatMessage message, ContentType type,
                                    String fileName, String dir) {
        String path = null;
        switch (type) {
        case image:
            if (dir.equals(STRINGS[20])) {
                path = MediaDirs.getOriginalImageDir(Config.context, String.valueOf(CurrentUser.getUid()),
                        message.getTargetType().toString(), message.getTargetID(),
                        message.getTargetAppKey());
            } else {
                path = MediaDirs.getThumbnailDir(Config.context, String.valueOf(CurrentUser.getUid()),
                        message.getTargetType().toString(), message.getTargetID(),
                        message.getTargetAppKey());
            }
            break;
        case voice:
            path = MediaDirs.getVoiceDir(Config.context, String.valueOf(CurrentUser.getUid()),
                    message.getTargetType().toString(), message.getTargetID(),
                    message.getTargetAppKey());
            break;
        case file:
            path = MediaDirs.getFileDir(Config.context, String.valueOf(CurrentUser.getUid()),
                    message.getTargetType().toString(), message.getTargetID(),
                    message.getTargetAppKey());
            break;
        default:
            return null;
        }
        return MediaDirs.getFile(path, StringUtil.getOriginalFidFromImgPath(fileName));
    }

    /**
     * Returns true only when a download should start. It returns false when the session check
     * fails, when message is null (reported as 871101), or when the target file already exists. In
     * that last case the callback receives code 0 and the existing File through dispatchCallback.
     */
    private boolean shouldDownload(ChatMessage message, String mediaId, DownloadCompletionCallback callback) {
        if (!ApiHelper.checkSessionAndUid(STRINGS[3], callback)) {
            return false;
        }
        if (null == message) {
            Logger.error(STRINGS[1], STRINGS[5]);
            ApiHelper.invokeCallback(callback, 871101, STRINGS[4]);
            return false;
        }

        String path = null;
        // Builds the same directory-plus-file path that resolveFile produces, but chooses between
        // original and thumbnail with the thumbnail field rather than a dir argument; content
        // types other than image, voice and file leave path null, and the method returns true.
        switch (message.getContentType()) {
        case image:
            if (!thumbnail) {
                path = MediaDirs.getOriginalImageDir(Config.context, String.valueOf(CurrentUser.getUid()),
                        message.getTargetType().toString(), message.getTargetID(),
                        message.getTargetAppKey()) + File.separator + StringUtil.getOriginalFidFromImgPath(mediaId);
            } else {
                path = MediaDirs.getThumbnailDir(Config.context, String.valueOf(CurrentUser.getUid()),
                        message.getTargetType().toString(), message.getTargetID(),
                        message.getTargetAppKey()) + File.separator + StringUtil.getOriginalFidFromImgPath(mediaId);
            }
            break;
        case voice:
            path = MediaDirs.getVoiceDir(Config.context, String.valueOf(CurrentUser.getUid()),
                    message.getTargetType().toString(), message.getTargetID(),
                    message.getTargetAppKey()) + File.separator + StringUtil.getOriginalFidFromImgPath(mediaId);
            break;
        case file:
            path = MediaDirs.getFileDir(Config.context, String.valueOf(CurrentUser.getUid()),
                    message.getTargetType().toString(), message.getTargetID(),
                    message.getTargetAppKey()) + File.separator + StringUtil.getOriginalFidFromImgPath(mediaId);
            break;
        default:
            break;
        }
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                ApiHelper.dispatchCallback(true, callback, 0, STRINGS[2], new Object[]{file});
                return false;
            }
        }
        return true;
    }

    /**
     * Only an image thumbnail is fetched here, scaled down to a requested size.
     */
    public final void downloadThumbnail(ChatMessage message, int imageW, int imageH, String mediaId, DownloadCompletionCallback callback, boolean runInUIThread) {
        if (!shouldDownload(message, mediaId, callback)) {
            return;
        }
        final ContentType type = ContentType.image;
        this.callback = callback;
        thumbnail = true;
        // Only outWidth and outHeight are filled, as input to calculateInSampleSize together with
        // the screen density and 150; no bitmap is decoded.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.outWidth = imageW;
        opts.outHeight = imageH;
        int inSample = BitmapUtils.calculateInSampleSize(opts, Config.density, 150);
        // The requested size is the original divided by the sample factor, for example a 1200×900
        // image with a factor of 4 asks for 300×225.
        imageW = opts.outWidth / inSample;
        imageH = opts.outHeight / inSample;
        final File file = resolveFile(message, type, mediaId, STRINGS[0]);
        DownloadHandler handler = new DownloadHandler(file, message, null);
        // runInUIThread decides both whether dispatchDownload runs on the shared executor and
        // whether notifyResult posts through dispatchCallback.
        handler.postToUi = runInUIThread;
        startDownload(mediaId, type, thumbnail, imageW, imageH, handler);
    }

    /**
     * Downloads the full image into the directory resolveFile selects for STRINGS[20]; a null
     * checksum means onComplete accepts the file without checking it.
     */
    public final void downloadImage(ChatMessage message, String mediaId, Checksum checksum, DownloadCompletionCallback callback) {
        if (!shouldDownload(message, mediaId, callback)) {
            return;
        }
        final ContentType type = ContentType.image;
        this.callback = callback;
        final File file = resolveFile(message, type, mediaId, STRINGS[20]);
        DownloadHandler handler = new DownloadHandler(file, message, checksum);
        // With postToUi false, the request runs on the calling thread and the result is delivered
        // through invokeCallback.
        handler.postToUi = false;
        startDownload(mediaId, type, thumbnail, 0, 0, handler);
    }

    public final void downloadVoice(ChatMessage message, String mediaId, DownloadCompletionCallback callback, boolean runInUIThread) {
        if (!shouldDownload(message, mediaId, callback)) {
            return;
        }
        final ContentType type = ContentType.voice;
        this.callback = callback;
        String fileName = mediaId;
        // The suffixed name is used both as the stored file name and as the id passed to
        // startDownload, so the request path is derived from it too.
        fileName += STRINGS[18];
        final File file = resolveFile(message, type, fileName, STRINGS[17]);
        DownloadHandler handler = new DownloadHandler(file, message, null);
        handler.postToUi = runInUIThread;
        startDownload(fileName, type, thumbnail, 0, 0, handler);
    }

    /**
     * Works like downloadImage but stores the result in the file directory; resolveFile ignores
     * the dir argument for this type.
     */
    public final void downloadFile(ChatMessage message, String mediaId, Checksum checksum,
                                   DownloadCompletionCallback callback) {
        if (!shouldDownload(message, mediaId, callback)) {
            return;
        }
        ContentType contentType = ContentType.file;
        this.callback = callback;
        final File target = resolveFile(message, contentType, mediaId, STRINGS[19]);
        DownloadHandler handler = new DownloadHandler(target, message, checksum);
        handler.postToUi = false;
        startDownload(mediaId, contentType, thumbnail, 0, 0, handler);
    }

    /**
     * The extension of mediaId decides how the request path is built. STRINGS[16] uses
     * concatFilePath, adding width and height only for thumbnails. STRINGS[6] uses getConvConfKey
     * with a key for each content type, and STRINGS[7] uses getHandledImgPath. Any other extension
     * leaves filePath empty, which ends in error 871101 without any request.
     */
    private void startDownload(String mediaId, ContentType type, boolean thumbnail, int width, int height, DownloadHandler handler) {
        filePath = "";
        String ext = StringUtil.getLastExtenFromImgPath(mediaId);
        if (!TextUtils.isEmpty(ext)) {
            if (ext.equalsIgnoreCase(STRINGS[16])) {
                filePath = (thumbnail ? StringUtil.concatFilePath(mediaId,
                        new String[]{STRINGS[12], "", "", String.valueOf(width), "", String.valueOf(height)})
                        : StringUtil.concatFilePath(mediaId, new String[0]));
            } else if (ext.equalsIgnoreCase(STRINGS[6])) {
                // A content type other than image, voice or file leaves filePath empty and reaches
                // the 871101 error branch below.
                if(type.equals(ContentType.image)){
                    if(thumbnail){
                        filePath = StringUtil.getConvConfKey(mediaId, STRINGS[11], STRINGS[13]);
                    }else{
                        filePath = StringUtil.getConvConfKey(mediaId, STRINGS[11], null);
                    }
                }else if(type.equals(ContentType.voice)){
                    filePath = StringUtil.getConvConfKey(mediaId, STRINGS[15], null);
                }else if(type.equals(ContentType.file)){
                    filePath = StringUtil.getConvConfKey(mediaId, STRINGS[9], null);
                }
            } else if (ext.equalsIgnoreCase(STRINGS[7])) {
                filePath = StringUtil.getHandledImgPath(mediaId, thumbnail);
            }
            Logger.debug(STRINGS[1], STRINGS[8] + filePath);
            if (!StringUtil.isEmpty(filePath)) {
                dispatchDownload(filePath, handler);
            } else {
                Logger.error(STRINGS[1], STRINGS[10]);
                ApiHelper.invokeCallback(this.callback, 871101, STRINGS[4]);
            }
        } else {
            // An id without an extension gets its own log message but reports the same 871101
            // code.
            Logger.error(STRINGS[1], STRINGS[14]);
            ApiHelper.invokeCallback(this.callback, 871101, STRINGS[4]);
        }
    }

    /**
     * Receives NativeHttp callbacks for one download and reads the outer instance's callback,
     * filePath and retryCount, so it must stay an inner, non-static class.
     */
    final class DownloadHandler extends DownloadRequest {
        private static final String[] STRINGS;
        private ChatMessage message;
        private Checksum checksum;
        /**
         * Set by the creating download method before dispatch; read by dispatchDownload and
         * notifyResult.
         */
        boolean postToUi;
        /**
         * Highest progress fraction forwarded so far; progress tasks update it when they run, so
         * listeners only ever see rising values.
         */
        private double lastProgress = 0.0;

        // Decodes the obfuscated string table.
        static {
            // Same scheme with 7 slots: the default branch stores slot 0, cases 0 to 4 store slots
            // 1 to 5, and case 5 stores slot 6 and assigns STRINGS.
            String[] decoded = new String[7];
            String encoded = "";
            int step = -1;
            int slot = 0;
            decode: while (true) {
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                int pos = 0;
                int pending;
                if (length > 0 && length <= 1) {
                    pending = 1;
                } else {
                    pending = 0;
                }
                while (true) {
                    if (pending != 0) {
                        int index = pos;
                        while (true) {
                            char c = chars[pos];
                            int key = index % 5;
                            chars[pos] = (char) ((key != 0 ? key != 1 ? key != 2 ? key != 3 ? 67 : 34 : 117 : 4 : 6) ^ c);
                            index++;
                            if (length != 0) {
                                break;
                            }
                            pos = length;
                        }
                        pos = index;
                        pending = 0;
                        continue;
                    }
                    if (length <= pos) {
                        String value = new String(chars).intern();
                        switch (step) {
                        case 0:
                            decoded[slot] = value;
                            encoded = "";
                            step = 1;
                            slot = 2;
                            break;
                        case 1:
                            decoded[slot] = value;
                            encoded = "";
                            step = 2;
                            slot = 3;
                            break;
                        case 2:
                            decoded[slot] = value;
                            encoded = "";
                            step = 3;
                            slot = 4;
                            break;
                        case 3:
                            decoded[slot] = value;
                            encoded = "";
                            step = 4;
                            slot = 5;
                            break;
                        case 4:
                            decoded[slot] = value;
                            encoded = "";
                            step = 5;
                            slot = 6;
                            break;
                        case 5:
                            decoded[slot] = value;
                            STRINGS = decoded;
                            break decode;
                        default:
                            decoded[slot] = value;
                            encoded = "";
                            step = 0;
                            slot = 1;
                            break;
                        }
                        break;
                    }
                    pending = 1;
                }
            }
        }

        public DownloadHandler(File saveAs, ChatMessage message, Checksum checksum) {
            super(saveAs);
            this.message = message;
            this.checksum = checksum;
        }

        /**
         * Unregisters the message's progress listeners, keyed by target id, app key and message
         * id, before reporting, so no progress tasks are scheduled after the final result.
         */
        private void notifyResult(int responseCode, String message, File file) {
            ProgressRegistry.removeCallbacks(this.message.getTargetID(), this.message.getTargetAppKey(),
                    this.message.getId());
            if (postToUi) {
                ApiHelper.dispatchCallback(true, callback, responseCode, message, file);
            } else {
                ApiHelper.invokeCallback(callback, responseCode, message, file);
            }
        }

        // Retries up to three times with exponential backoff.
        private void retry() {
            // The counter is incremented before the check, so calls 1, 2 and 3 sleep 2000, 4000
            // and 8000 ms before re-sending, and the fourth call reports 871404 with a null file.
            Logger.warn(STRINGS[1], STRINGS[4] + retryCount);
            retryCount++;
            if (retryCount <= 3) {

                try {
                    // The sleep blocks whichever thread delivered onError or onComplete; an
                    // interruption is only printed and the retry still goes ahead.
                    Thread.sleep((long)(Math.pow(2, retryCount)*1000));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Reuses the outer filePath and this same handler, so the checksum, postToUi and
                // lastProgress carry over into the repeated request.
                dispatchDownload(filePath, this);
            } else {
                notifyResult(871404, STRINGS[5], null);
            }
        }

        /**
         * Callers must pass a non-null checksum, which onComplete ensures. A zero crc32 compares
         * the file's etag case-insensitively, and a null etag fails. An IOException while reading
         * also returns false, which onComplete treats as a mismatch.
         */
        private boolean verifyChecksum(File file) {
            try {
                String downloadEtag = "";
                if (0L == checksum.crc32) {
                    downloadEtag = Etag.file(file);
                    return downloadEtag != null
                            && downloadEtag.equalsIgnoreCase(checksum.etag);
                } else {
                    return checksum.crc32 == Crc32.file(file);
                }
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public final void onError(int errorCode) {
        	// Every error code goes to retry in the same way, without telling them apart.
        	Logger.error(STRINGS[1], STRINGS[6] + errorCode);
            retry();
        }

        @Override
        public final void onProgress(long completed, long total) {
            // Fraction between 0 and 1; with completed and total both 0 the result is NaN, which
            // fails the lastProgress comparison and is never forwarded.
            final double percent = (double) completed / (double) total;
            // Listeners are looked up on every event, so one registered during the download is
            // picked up, and a null collection means there is nothing to notify.
            final Collection<ProgressUpdateCallback> listeners = ProgressRegistry.getProgressCallbacks(
                    message.getTargetID(), message.getTargetAppKey(), message.getId());
            if (listeners != null) {
                for (final ProgressUpdateCallback listener : listeners) {
                    Executor executor;
                    // Each listener chooses its own thread through isRunInUIThread: the Bolts UI
                    // executor or the background executor.
                    if (listener.isRunInUIThread()) {
                        executor = Task.UI_THREAD_EXECUTOR;
                    } else {
                        executor = Task.BACKGROUND_EXECUTOR;
                    }
                    Task.call(new Callable() {
                        private static final String[] STRINGS;

                        // Decodes the obfuscated string table.
                        static {
                            // Same scheme with 3 slots: default stores slot 0, case 0 stores slot
                            // 1, and case 1 stores slot 2 and assigns STRINGS.
                            String[] decoded = new String[3];
                            String encoded = "";
                            int step = -1;
                            int slot = 0;
                            decode: while (true) {
                                char[] chars = encoded.toCharArray();
                                int length = chars.length;
                                int pos = 0;
                                int pending;
                                if (length > 0 && length <= 1) {
                                    pending = 1;
                                } else {
                                    pending = 0;
                                }
                                while (true) {
                                    if (pending != 0) {
                                        int index = pos;
                                        while (true) {
                                            char c = chars[pos];
                                            int key = index % 5;
                                            chars[pos] = (char) (c
                                                    ^ (key != 0 ? key != 1 ? key != 2 ? key != 3 ? 34 : 46 : 35 : 59 : 42));
                                            index++;
                                            if (length != 0) {
                                                break;
                                            }
                                            pos = length;
                                        }
                                        pos = index;
                                        pending = 0;
                                        continue;
                                    }
                                    if (length <= pos) {
                                        String value = new String(chars).intern();
                                        switch (step) {
                                        case 0:
                                            decoded[slot] = value;
                                            encoded = "";
                                            step = 1;
                                            slot = 2;
                                            break;
                                        case 1:
                                            decoded[slot] = value;
                                            STRINGS = decoded;
                                            break decode;
                                        default:
                                            decoded[slot] = value;
                                            encoded = "";
                                            step = 0;
                                            slot = 1;
                                            break;
                                        }
                                        break;
                                    }
                                    pending = 1;
                                }
                            }
                        }

                        @Override
                        public final Object call() throws Exception {
                            try {
                                // The check runs when the task executes, not when it is scheduled,
                                // so a task that runs after a newer value has been forwarded drops
                                // its stale fraction.
                                if (lastProgress < percent) {
                                    ApiHelper.dispatchCallback(true, listener, 0, STRINGS[1], new Object[]{percent});
                                    lastProgress = percent;
                                }
                            } catch (Throwable t) {
                                Logger.logException(STRINGS[0], STRINGS[2], t);
                            }
                            return null;
                        }
                    }, executor);
                }
            }
        }

        @Override
        public final void onComplete(File outputFile) {
            // A null checksum skips the check. A mismatch uses the same retry budget as a network
            // error, so a file that keeps failing its check ends in 871404.
            if (null == checksum || verifyChecksum(outputFile)) {
                Logger.info(STRINGS[1], STRINGS[3] + outputFile);
                notifyResult(0, STRINGS[0], outputFile);
            } else {
                Logger.debug(STRINGS[1], STRINGS[2]);
                retry();
            }
        }
    }

    /**
     * With postToUi the request is queued on the shared executor and the caller returns at once.
     * Otherwise NativeHttp.download is called on the current thread, which for retries is the
     * thread that delivered the callback.
     */
    private void dispatchDownload(final String filePath, final DownloadHandler handler) {
        if (handler.postToUi) {
            Task.call(new  Callable<Object>() {
                @Override
                public final Object call() throws Exception {
                    // ApiHelper.getHttpClient() is called before NativeHttp.download on both
                    // paths.
                    ApiHelper.getHttpClient();
                    NativeHttp.download(filePath, handler);
                    return null;
                }
            }, executor);
        } else {
            ApiHelper.getHttpClient();
            NativeHttp.download(filePath, handler);
        }
    }
}
