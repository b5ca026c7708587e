/*
 * Sends the account fields as a JSON body from a Bolts background task and passes the server's
 * Result to the callback unchanged.
 */
package cn.zensaro.biz.httptask.task;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import bolts.Task;
import cn.jpush.im.api.BasicCallback;
import cn.zensaro.biz.Config;
import cn.zensaro.biz.dispatch.ApiHelper;
import cn.zensaro.common.json.JsonUtils;

/**
 * Creates an IM account on the IM server's HTTP side (POST /users with user name, password and nickname). The
 * callback gets the server's code (0 = created) or 871300 when the server cannot be reached.
 */
public final class RegisterTask {
    /**
     * The keys are the JSON field names the server reads; a null argument is serialized as given.
     */
    private final Map<String, String> account = new HashMap<>();
    private final BasicCallback callback;

    public RegisterTask(String userName, String password, String nickname, BasicCallback callback) {
        account.put("username", userName);
        account.put("password", password);
        account.put("nickname", nickname);
        this.callback = callback;
    }

    public void execute() {
        Task.call(() -> {
            try {
                String url = Config.imHttpUrl("/users");
                JsonModels.Result result = JsonUtils.fromJson(ApiHelper.getHttpClient().post(url, "application/json",
                        JsonUtils.toJson(account).getBytes(StandardCharsets.UTF_8)), JsonModels.Result.class);
                // Any nonzero code here is the server's own answer, unlike 871300, which marks a
                // transport failure.
                ApiHelper.notifyCallback(callback, result.code, result.message);
            } catch (IOException e) {
                ApiHelper.notifyCallback(callback, 871300, e.toString());
            }
            return null;
        }, Task.BACKGROUND_EXECUTOR);
    }
}
