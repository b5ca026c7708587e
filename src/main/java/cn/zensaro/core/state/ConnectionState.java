/*
 * Adds the local milliseconds elapsed since the last packet-time update to that packet's server
 * time; e.g. 1,000,000 updated 5,000 ms ago gives 1,005,000.
 */
package cn.zensaro.core.state;

import cn.zensaro.biz.CurrentUser;

public final class ConnectionState {

    /** The server time now, from the server time of the last packet. */
    public static long getServerTimestamp() {
        return CurrentUser.getCurrentPacketTime() + (System.currentTimeMillis() - CurrentUser.getCurrentPacketTimeUpdate());
    }
}
