/*
 * Runs ApiHelper calls against a loopback HTTP server and checks both what reached the server and
 * which callback fired. The server's handler records the raw query and the authorization header in
 * volatile fields that the test thread reads. It answers a JSON body with 200 only for the login
 * path and a plain-text 404 for any other path. Setup points the static base URLs and the Retrofit
 * singleton at the server's port. Each test then blocks in awaitResult until onSuccess or
 * onFailure has stored a value.
 */
package com.qf.mayijingbang.network;

import static com.qf.mayijingbang.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.qf.mayijingbang.base.AppConstants;
import com.qf.mayijingbang.bean.UserInfoBean;
import com.qf.mayijingbang.util.SpUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiHelperTest {

    private HttpServer server;
    /**
     * Volatile because the handler writes these on the server's thread while the test thread reads
     * them.
     */
    private volatile String query;
    private volatile String authorization;
    private String success;
    private String failure;

    private final ResultCallback callback = new ResultCallback() {
        @Override
        public void onSuccess(String result) {
            success = result;
        }

        @Override
        public void onFailure(String msg) {
            failure = msg;
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            query = exchange.getRequestURI().getRawQuery();
            authorization = exchange.getRequestHeaders().getFirst("authorization");
            // Only this exact path counts as known, so any other endpoint, such as the version
            // check, gets the 404 branch.
            boolean known = exchange.getRequestURI().getPath().equals("/app/user/login");
            byte[] body = (known ? "{\"code\":200}" : "no such page").getBytes(StandardCharsets.UTF_8);
            // The declared length must equal the body's byte count, which for these texts differs
            // from the character count.
            exchange.sendResponseHeaders(known ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        // All three are set, and the singleton is updated in place, so any later request resolves
        // against this test's port.
        AppConstants.baseUrl = url;
        RetrofitClient.baseUrl = url;
        RetrofitClient.getInstance().setBaseUrl(url);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void awaitResult() {
        // Returns once either callback has stored a value, so a test must reset the field it reads
        // before making a second call.
        await(() -> success != null || failure != null);
    }

    @Test
    public void loginSendsQueryAndTheStoredUsersToken() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("phone", "13800000000");
        params.put("password", "abc 123");
        ApiHelper.login(params, new LoadingObserver(callback));
        awaitResult();
        assertEquals("{\"code\":200}", success);
        // The parameters arrive in LinkedHashMap insertion order, the space is sent as %20, and
        // the request ends with an empty "=" pair.
        assertEquals("phone=13800000000&password=abc%20123&=", query);
        // No user is stored yet, so the request carries no authorization header.
        assertNull(authorization);

        Context context = RuntimeEnvironment.getApplication();
        UserInfoBean user = new UserInfoBean();
        user.setToken("token-7");
        SpUtil.saveObject(context, user, "USER_INFO");
        // Without this reset, awaitResult would return at once on the value left by the first
        // call.
        success = null;
        ApiHelper.login(params, new LoadingObserver(callback));
        awaitResult();
        // The token from the saved user record is sent as the header value unchanged.
        assertEquals("token-7", authorization);
    }

    @Test
    public void http404ReachesOnFailure() throws Exception {
        ApiHelper.checkVersion(new LoadingObserver(callback));
        awaitResult();
        assertNull(success);
        assertEquals("请求的地址不存在", failure);
        // The version check sends only the empty "=" pair as its query.
        assertEquals("=", query);
    }
}
