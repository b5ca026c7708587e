/*
 * Static session state: the signed-in uid and session plus the last server packet time. Each field
 * is volatile, so reads on other threads see the latest write.
 */
package cn.zensaro.biz;

import android.content.Context;

/**
 * The signed-in user of the IM layer and the server time of the last packet.
 */
public final class CurrentUser {
    private static volatile long uid;
    private static volatile String session;
    private static volatile long packetTime;
    private static volatile long packetTimeUpdate;

    public static long getUid() {
        return uid;
    }

    public static boolean hasSession() {
        return session != null;
    }

    public static String getSession() {
        return session;
    }

    public static boolean isLoggedIn() {
        // A uid of 0 means no user; clear sets it back to 0.
        return uid != 0;
    }

    public static Context getContext() {
        return Config.context;
    }

    public static long getCurrentPacketTime() {
        return packetTime;
    }

    public static long getCurrentPacketTimeUpdate() {
        return packetTimeUpdate;
    }

    public static void setPacketTime(long serverTime) {
        // The local clock is recorded next to the server time, so the gap since the last packet
        // can be measured.
        packetTimeUpdate = System.currentTimeMillis();
        packetTime = serverTime;
    }

    /** The user the IM server signed in, with its session. */
    public static void set(long userId, String userSession) {
        uid = userId;
        session = userSession;
    }

    public static void clear() {
        uid = 0;
        session = null;
    }
}
