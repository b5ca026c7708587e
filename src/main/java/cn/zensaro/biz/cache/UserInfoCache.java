/*
 * Caches users by uid for the whole process. A name lookup scans every entry. Flag, note name,
 * extra and online-state setters change only a user already cached and do nothing otherwise.
 */
package cn.zensaro.biz.cache;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.zensaro.biz.group.UserEntity;

/**
 * The users fetched from the IM server, by uid.
 */
public final class UserInfoCache {
    private static final UserInfoCache INSTANCE = new UserInfoCache();

    private final Map<Long, UserEntity> users = new ConcurrentHashMap<>();

    public static UserInfoCache getInstance() {
        return INSTANCE;
    }

    public void put(UserEntity user) {
        // A later user with the same uid replaces the earlier one.
        users.put(user.getUserID(), user);
    }

    public UserEntity get(long uid) {
        return users.get(uid);
    }

    /**
     * An empty or null appKey matches a user of any app key. When several match, the first one in
     * map iteration order is returned.
     */
    public UserEntity getUserInfo(String userName, String appKey) {
        for (UserEntity user : users.values()) {
            if (user.getUserName() != null && user.getUserName().equals(userName)
                    && (TextUtils.isEmpty(appKey) || appKey.equals(user.getAppKey()))) {
                return user;
            }
        }
        return null;
    }

    /** The cached user of that name, or one that knows only its name and app key. */
    public UserEntity getUserInfoOrName(String userName, String appKey) {
        UserEntity user = getUserInfo(userName, appKey);
        // The object built from the name and app key is returned but never added to the cache.
        return user != null ? user : new UserEntity(userName, appKey);
    }

    /**
     * Uids that are not cached are skipped, so the result can be shorter than uids. The order of
     * the cached ones is kept.
     */
    public List<UserEntity> getUsers(List<Long> uids) {
        List<UserEntity> result = new ArrayList<>();
        for (Long uid : uids) {
            UserEntity user = users.get(uid);
            if (user != null) {
                result.add(user);
            }
        }
        return result;
    }

    /**
     * The boolean argument is not read.
     */
    public void remove(long uid, boolean unused) {
        users.remove(uid);
    }

    public void setFlag(long uid, boolean flag) {
        UserEntity user = users.get(uid);
        if (user != null) {
            user.setFlag(flag);
        }
    }

    public void setName(long uid, String name) {
        UserEntity user = users.get(uid);
        if (user != null) {
            user.setNotename(name);
        }
    }

    public void setExtra(long uid, String extra) {
        UserEntity user = users.get(uid);
        if (user != null) {
            user.setExtra(extra);
        }
    }

    public void setUserState(long uid, boolean online) {
        UserEntity user = users.get(uid);
        if (user != null) {
            user.setOnline(online);
        }
    }
}
