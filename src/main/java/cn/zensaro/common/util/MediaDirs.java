/*
 * Builds paths under the app's private files directory for a conversation's media, with one
 * subfolder per kind, and deletes a conversation's whole folder. The get*Dir methods create the
 * folder on every call, so callers get an existing path unless mkdirs failed. getFile only joins
 * names and creates nothing.
 */
package cn.zensaro.common.util;

import android.content.Context;

import java.io.File;

/**
 * The media folders of a user's conversation: files/im/{uid}/{type}_{target}_{appKey}/{kind}.
 */
public final class MediaDirs {

    private static File conversationDir(Context context, String uid, String targetType, String targetId, String appKey) {
        // Example: uid u1, type 1, target t9 and appKey k give files/im/u1/1_t9_k; the three
        // values are joined with underscores and are not escaped.
        return new File(new File(new File(context.getFilesDir(), "im"), uid), targetType + "_" + targetId + "_" + appKey);
    }

    private static String dir(Context context, String uid, String targetType, String targetId, String appKey, String kind) {
        File dir = new File(conversationDir(context, uid, targetType, targetId, appKey), kind);
        // The result of mkdirs is ignored, so a failure only shows when the caller writes into the
        // returned path.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static String getOriginalImageDir(Context context, String uid, String targetType, String targetId, String appKey) {
        return dir(context, uid, targetType, targetId, appKey, "image");
    }

    public static String getThumbnailDir(Context context, String uid, String targetType, String targetId, String appKey) {
        return dir(context, uid, targetType, targetId, appKey, "thumbnail");
    }

    public static String getVoiceDir(Context context, String uid, String targetType, String targetId, String appKey) {
        return dir(context, uid, targetType, targetId, appKey, "voice");
    }

    public static String getFileDir(Context context, String uid, String targetType, String targetId, String appKey) {
        return dir(context, uid, targetType, targetId, appKey, "file");
    }

    public static File getFile(String dir, String fileName) {
        return new File(dir, fileName);
    }

    /** A conversation was deleted: its media folders go too. */
    public static void deleteConversationDirs(Context context, String uid, String targetType, String targetId, String appKey) {
        // Removes the image, thumbnail, voice and file folders together with anything else under
        // the conversation folder.
        delete(conversationDir(context, uid, targetType, targetId, appKey));
    }

    private static void delete(File file) {
        // Depth-first: children are deleted before their folder because File.delete removes only
        // empty directories. listFiles is null for a plain file or a missing path, which ends the
        // recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Failures are ignored; a path that does not exist is a no-op.
        file.delete();
    }
}
