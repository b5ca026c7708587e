/*
 * Hosts a WebView that shows the find page, sending the stored user token as an authorization
 * header, and reports each navigation over EventBus: 60001 for URLs containing Route_PATHS[1] and
 * 60002 for all others. The fragment registers with EventBus when its view is created and
 * unregisters in onDestroy. The page loads only when lazyLoad or a 50003 event runs initWebView.
 * Event 70003 steps back through history, and event 7 loads the URL carried in its message through
 * loadUrl.
 */
package com.qf.mayijingbang.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qf.mayijingbang.R;
import com.qf.mayijingbang.base.AppConfig;
import com.qf.mayijingbang.base.AppConstants;
import com.qf.mayijingbang.base.BaseFragment;
import com.qf.mayijingbang.bean.EventBean;
import com.qf.mayijingbang.bean.UserInfoBean;
import com.qf.mayijingbang.util.JSInterfaceUtil;
import com.qf.mayijingbang.util.Logger;
import com.qf.mayijingbang.util.SpUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FindWebFragment extends BaseFragment {

    private View rootView;

    private WebView webView;

    public FindWebFragment() {
        new ArrayList<>();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_find_web, null);


        EventBus.getDefault().register(this);


        webView = rootView.findViewById(2131296838);

        return rootView;
    }


    private void initWebView() {

        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);//支持缩放
        settings.setUseWideViewPort(false);
        settings.setJavaScriptEnabled(true);
        // Lets page scripts use localStorage and sessionStorage.
        settings.setDomStorageEnabled(true);
        settings.setTextZoom(100); //不跟随系统字体设置
        if (android.os.Build.VERSION.SDK_INT >= 21) {

            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        //  获取用户信息实体
        UserInfoBean userInfo = SpUtil.getUserInfo(getActivity(), "USER_INFO");


        // The header goes with this load only; the loadUrl method below loads without it.
        Map headers = new HashMap();
        headers.put("authorization", userInfo.getToken());

        String url = AppConstants.baseUrl + "/app/home/p/find";

        webView.loadUrl(url, headers);


        webView.setWebViewClient(new WebViewClient() {


            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // In both branches the URL itself travels as the event message.
                if (url.contains(AppConfig.Route_PATHS[1])) {
                    EventBean<String> eb = new EventBean<>();
                    eb.setTag(60001);
                    eb.setMsg(url);
                    EventBus.getDefault().post(eb);
                } else {
                    EventBean<String> eb = new EventBean<>();
                    eb.setTag(60002);
                    eb.setMsg(url);
                    EventBus.getDefault().post(eb);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress below 20 shows the dialog and progress above 50 dismisses it; values
                // from 20 to 50 leave it unchanged.
                if (newProgress < 20) {
                    loadingDialog.showLoading();
                }
                if (newProgress > 50) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }

            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });

        JSInterfaceUtil jsInterface = new JSInterfaceUtil(webView, getActivity());

        // Page scripts reach jsInterface as the global object qifu.
        webView.addJavascriptInterface(jsInterface, "qifu");
    }


    @SuppressLint("SetJavaScriptEnabled")
    public void loadUrl(final String url) {
        Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            try {

                webView.loadUrl(url);
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        });
    }


    @Override
    public void lazyLoad() {

        initWebView();

    }


    @Override
    public void onDestroy() {

        super.onDestroy();
        EventBus.getDefault().unregister(this);

    }


    @Subscribe
    public void onEvent(EventBean eb) {
        if (eb.getTag() == 50003) {
            // Re-runs the whole setup with the current stored token.
            initWebView();
        } else if (eb.getTag() == 70003) {// 返回
            if (webView.canGoBack()) {
                webView.goBack();
            }
        } else if (eb.getTag() == 7) {
            // Tag 7 carries the URL to open as its message.
            String url = eb.getMsg().toString();
            loadUrl(url);
        }

    }

}
