/*
 * Sends the user name and password as a Login body. On a successful reply it stores the new uid
 * and session, then fetches the user's info on a background thread before reporting. If that fetch
 * fails, the session is cleared and 871300 is reported, so a login is never reported half done. A
 * missing reply gives 871201 and a transport error gives 871300.
 */
package cn.zensaro.biz.command;

import com.google.protobuf.ByteString;

import java.io.IOException;

import bolts.Task;
import cn.zensaro.biz.CurrentUser;
import cn.zensaro.biz.httptask.task.GetUserInfoTask;
import cn.zensaro.biz.protocol.proto.ImProtos;

/**
 * Signs a user in (cmd 1). On code 0 the reply's uid and session become CurrentUser and the user's info is fetched
 * into UserInfoCache before the callback gets 0; the IM server then pushes the messages kept for the user.
 * Other codes (801003 unknown user, 801004 wrong password) go to the callback as they are.
 */
public final class LoginRequest extends BaseCommand {
    private final String userName;
    private final String password;

    public LoginRequest(String userName, String password, long cookie, long timeout) {
        super(1, timeout, cookie);
        this.userName = userName;
        this.password = password;
    }

    @Override
    Packet buildRequest(long uid, String appKey) {
        ImProtos.Login login = ImProtos.Login.newBuilder().setUsername(ByteString.copyFromUtf8(userName))
                .setPassword(ByteString.copyFromUtf8(password)).build();
        // Version 1, and sender uid 0, because the uid passed in is not used here.
        return new Packet(cmd, 1, 0, appKey, login);
    }

    @Override
    public void handleResponse(final Packet packet) {
        int code = packet.response.getCode();
        // A non-zero code goes to the callback with the server's message decoded as UTF-8, and
        // CurrentUser is not touched.
        if (code != 0) {
            finish(code, packet.response.getMessage().toStringUtf8());
            return;
        }
        // The uid comes from the reply packet's header and the session from its Login body.
        CurrentUser.set(packet.uid, ((ImProtos.Login) packet.getBody()).getSession());
        // The fetch runs on Task.BACKGROUND_EXECUTOR, so the thread that delivered the reply is
        // not blocked by it.
        Task.call(() -> {
            try {
                new GetUserInfoTask(packet.uid, null, false, false, false).fetch();
                finish(0, "");
            } catch (IOException e) {
                // Undoes the CurrentUser.set above, so a failed info fetch leaves no signed-in
                // user behind.
                CurrentUser.clear();
                finish(871300, e.toString());
            }
            return null;
        }, Task.BACKGROUND_EXECUTOR);
    }

    @Override
    public void onFailure() {
        finish(871201, "");
    }

    @Override
    public void onError(String desc) {
        finish(871300, desc);
    }
}
