/*
 * Shows the web page named by the "app_url" extra in a WebView, with a loading dialog and an error
 * image. The first request carries the stored user token in an "authorization" header, and
 * JavaScript is enabled. Page scripts get a "qifu" object whose goHome closes the activity. The
 * back key is swallowed, so leaving is left to that bridge call.
 */
package com.qf.mayijingbang.activity;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.qf.mayijingbang.R;
import com.qf.mayijingbang.base.BaseActivity;
import com.qf.mayijingbang.bean.UserInfoBean;
import com.qf.mayijingbang.util.SpUtil;
import com.qf.mayijingbang.util.ToastUtil;
import com.qf.mayijingbang.view.CustomLoading;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * 看点文字
 */

public class ReadActivity extends BaseActivity {
    /**
     * Stays empty until initData reads the extra; if the extra was not supplied it becomes null.
     */
    private String url = "";
    private CustomLoading loading;
    private WebView webView;
    private ImageView errorView;

    @Override
    protected boolean hasHeader() {
        return false;
    }

    @Override
    protected void initData() {
        //得到传过来的url
        if (getIntent() != null) {
            url = getIntent().getStringExtra("app_url");
        }
        // Shown on each page start and dismissed when the page finishes or an error arrives.
        loading = new CustomLoading(this);
        webView = findViewById(R.id.wv_read);
        errorView = findViewById(R.id.iv_read_error);
        //设置webView加载网址
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true); // support zoom
        settings.setUseWideViewPort(false);
        settings.setJavaScriptEnabled(true);
        //添加header

        UserInfoBean userInfo = SpUtil.getUserInfo(this, "USER_INFO");
        Map<String, String> map = new HashMap<>();
        // Headers passed to loadUrl apply to this request only; later requests the page makes do
        // not get them from here.
        map.put("authorization", userInfo.getToken());
        webView.loadUrl(url, map);
        webView.setWebChromeClient(new WebChromeClient() {
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // errorView is hidden on both start and finish, so a successful reload clears an
                // earlier error.
                if (loading != null) {
                    loading.dismiss();
                }
                //隐藏错误界面
                errorView.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (loading != null) {
                    loading.showLoading();
                }
                //隐藏错误界面
                errorView.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (loading != null) {
                    loading.dismiss();
                }
                //显示错误界面
                errorView.setVisibility(View.VISIBLE);
                ToastUtil.makeText(ReadActivity.this, "加载失败").show();
            }
        });
        // Exposes a JsHomeBridge instance to page scripts under the name qifu.
        webView.addJavascriptInterface(new JsHomeBridge(), "qifu");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key this returns false without calling super, so the activity's default
        // back handling never starts; other keys go to super.
        return keyCode != KeyEvent.KEYCODE_BACK && super.onKeyDown(keyCode, event);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_read;
    }

    class JsHomeBridge {
        @JavascriptInterface
        public void goHome() {
            exitWithAnimation();
        }
    }
}
