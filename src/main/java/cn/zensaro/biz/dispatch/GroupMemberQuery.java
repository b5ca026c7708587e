/*
 * Turns uids into users on Task.BACKGROUND_EXECUTOR and reports through ApiHelper.notifyCallback:
 * code 0 with the result, or 871300 with the exception text and a null result. Both query methods
 * share users(). MemberQueryCallback turns the varargs result back into a typed list of names.
 */
package cn.zensaro.biz.dispatch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import bolts.Task;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;
import cn.zensaro.biz.cache.UserInfoCache;
import cn.zensaro.biz.group.UserEntity;
import cn.zensaro.biz.httptask.task.GetUserInfoTask;

/**
 * Resolves uids to users, from the cache or else from the IM server, off the calling thread.
 */
public final class GroupMemberQuery {

    /**
     * Takes each uid from UserInfoCache, or else fetches it from the server one at a time. A
     * single IOException abandons the whole list.
     */
    private static List<UserEntity> users(List<Long> uids) throws IOException {
        List<UserEntity> users = new ArrayList<>();
        for (Long uid : uids) {
            UserEntity user = UserInfoCache.getInstance().get(uid);
            users.add(user != null ? user : new GetUserInfoTask(uid, null, false, false, false).fetch());
        }
        return users;
    }

    /** Answers the user names of the uids, in their order. */
    public static void query(final List<Long> uids, final MemberQueryCallback callback) {
        // Names keep the order of uids, so [7, 3] answers [name of 7, name of 3].
        Task.call(() -> {
            try {
                List<String> names = new ArrayList<>();
                for (UserEntity user : users(uids)) {
                    names.add(user.getUserName());
                }
                ApiHelper.notifyCallback(callback, 0, "", names);
            } catch (IOException e) {
                ApiHelper.notifyCallback(callback, 871300, e.toString(), (Object) null);
            }
            return null;
        }, Task.BACKGROUND_EXECUTOR);
    }

    public static void queryUserInfo(final long uid, final GetUserInfoListCallback callback) {
        Task.call(() -> {
            try {
                // The users are copied into a List<UserInfo> to match the callback's type. The
                // list holds the one user.
                List<UserInfo> infos = new ArrayList<>(users(Collections.singletonList(uid)));
                ApiHelper.notifyCallback(callback, 0, "", infos);
            } catch (IOException e) {
                ApiHelper.notifyCallback(callback, 871300, e.toString(), (Object) null);
            }
            return null;
        }, Task.BACKGROUND_EXECUTOR);
    }

    /**
     * Maps BasicCallback's result methods onto one typed gotResult that receives the list of user
     * names.
     */
    public abstract static class MemberQueryCallback extends BasicCallback {

        public MemberQueryCallback(boolean runInUIThread) {
            super(runInUIThread);
        }

        public abstract void gotResult(int responseCode, String responseMessage, List<String> userNames);

        @Override
        public final void gotResult(int responseCode, String responseMessage) {
            // A result with no extras reaches the typed method with a null list.
            gotResult(responseCode, responseMessage, (List<String>) null);
        }

        @SuppressWarnings("unchecked")
        @Override
        public final void gotResult(int responseCode, String responseMessage, Object... args) {
            // The first extra is cast to the list of names. No extras give null, and further
            // extras are ignored.
            gotResult(responseCode, responseMessage, args.length > 0 ? (List<String>) args[0] : null);
        }
    }
}
