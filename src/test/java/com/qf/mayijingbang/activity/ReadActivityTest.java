/*
 * Checks that the article reader loads its URL with the saved token as the authorization header.
 * It also checks that a loading dialog shows while a page starts and that a failure swaps in an
 * error image with a toast. Finally it checks that the back key is ignored, so only the JavaScript
 * bridge registered as "qifu" closes the screen. The WebViewClient callbacks are called by hand on
 * the client the screen installed, and the URL is only compared with what the shadow WebView
 * recorded.
 */
package com.qf.mayijingbang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qf.mayijingbang.R;
import com.qf.mayijingbang.bean.UserInfoBean;
import com.qf.mayijingbang.util.SpUtil;
import com.qf.mayijingbang.view.CustomLoading;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ReadActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loadsThePageWithTheTokenShowsTheErrorViewAndGoesHomeOnlyByTheBridge() throws Exception {
        UserInfoBean user = new UserInfoBean();
        user.setToken("token-9");
        // The token must be saved under USER_INFO before the activity is built, because the header
        // check reads it from the very first load.
        SpUtil.saveObject(context, user, "USER_INFO");
        String url = "http://127.0.0.1:1/api/third/article/read";
        ReadActivity activity = Robolectric.buildActivity(ReadActivity.class,
                new Intent(context, ReadActivity.class).putExtra("app_url", url)).setup().get();
        WebView webView = activity.findViewById(R.id.wv_read);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(url, shadow.getLastLoadedUrl());
        // The header key is the lower-case "authorization" and its value is the bare token, with
        // no prefix.
        assertEquals("token-9", shadow.getLastAdditionalHttpHeaders().get("authorization"));

        WebViewClient client = shadow.getWebViewClient();
        // Starting a page must open a CustomLoading dialog.
        client.onPageStarted(webView, url, null);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof CustomLoading && loading.isShowing());
        // A main-frame connection error must close the loading dialog, show iv_read_error and
        // toast "加载失败".
        client.onReceivedError(webView, request(url), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            @Override
            public CharSequence getDescription() {
                return "connection refused";
            }
        });
        assertFalse(loading.isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_read_error).getVisibility());
        assertEquals("加载失败", ShadowToast.getTextOfLatestToast());

        // A down followed by an up makes a full back press, and the screen must still stay open
        // after it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        ((ReadActivity.JsHomeBridge) shadow.getJavascriptInterface("qifu")).goHome();
        assertTrue(activity.isFinishing());
    }

    /**
     * A bare main-frame GET request with no headers, which is all onReceivedError is given here.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
