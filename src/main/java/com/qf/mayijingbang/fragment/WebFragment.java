/*
 * Hosts the app's main page in a WebView and bridges it to native features. initWebView reads the
 * saved user, loads the home page with the token in an authorization header, installs PageClient
 * and TitleClient, and exposes a JavaScript object named qifu; with no saved user it sends the
 * user to LoginActivity instead. Both clients share this fragment's fields: on article pages they
 * build one floating share button, ask the page's JavaScript for a url list and a share url, and
 * show or hide the button per url. Tagged EventBus events drive reloads, back navigation and url
 * loads, and onActivityResult completes file uploads and passes results on to the Tencent SDK.
 */
package com.qf.mayijingbang.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.jpush.im.android.api.JMessageClient;

import com.qf.mayijingbang.R;
import com.qf.mayijingbang.activity.LoginActivity;
import com.qf.mayijingbang.compress.CompressListener;
import com.qf.mayijingbang.compress.ImageCompressor;
import com.qf.mayijingbang.base.BaseApplication;
import com.qf.mayijingbang.base.BaseFragment;
import com.qf.mayijingbang.base.AppConfig;
import com.qf.mayijingbang.base.AppConstants;
import com.qf.mayijingbang.bean.EventBean;
import com.qf.mayijingbang.bean.UrlBean;
import com.qf.mayijingbang.bean.UserInfoBean;
import com.qf.mayijingbang.network.ApiHelper;
import com.qf.mayijingbang.network.LoadingObserver;
import com.qf.mayijingbang.widget.FloatingWindow;
import com.qf.mayijingbang.widget.GuideDialog;
import com.qf.mayijingbang.imagepicker.GlideImageEngine;
import com.qf.mayijingbang.imagepicker.ImageSizeFilter;
import com.qf.mayijingbang.util.JSInterfaceUtil;
import com.qf.mayijingbang.util.SignUtil;
import com.qf.mayijingbang.util.SpUtil;
import com.qf.mayijingbang.util.ToastUtil;
import com.qf.mayijingbang.util.Logger;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;

public class WebFragment extends BaseFragment {
    /**
     * Package-private so that ShareResponseHandler and ArticleShareResponseHandler can load urls
     * into it through getFragment().
     */
    WebView webView;
    private ValueCallback<Uri> fileUploadCallback;
    /**
     * Set by TitleClient.onShowFileChooser and answered in onActivityResult. After each
     * onReceiveValue it is set to null so the same callback is never answered twice.
     */
    private ValueCallback<Uri[]> fileUploadCallbackAboveL;
    private TextView unreadBadge;
    private View rootView;
    private FloatingWindow floatingWindow;
    private View floatingView;
    /**
     * Filled from the page's appUrlArr(). A page whose url equals an entry hides the floating
     * button.
     */
    private List<UrlBean.ListBean> urlList = new ArrayList<>();
    /**
     * Save target read from the page's implUrl(). When it is empty, a tap on the share button only
     * shows a toast.
     */
    private String shareUrl;
    /**
     * Blocks a second save request while one has already been sent.
     */
    private boolean sharing = false;
    /**
     * Copied from userInfo in initWebView and used both in the signed text and in the request map.
     */
    private int userId;
    private UserInfoBean userInfo;

    @Override
    public void lazyLoad() {

    }

    /**
     * Routes the result of the image picker to the pending file-chooser callback. Request code 0
     * with RESULT_OK compresses the first picked image and sends back its file uri later; every
     * other path answers any pending callback with null, so the WebView's file input does not keep
     * waiting. Results for the Tencent request codes are then forwarded separately.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0 && fileUploadCallbackAboveL != null) {
                // A one-element array, because the chooser callback expects Uri[] and the listener
                // fills it in later.
                final Uri[] uris = new Uri[1];
                // The picker is limited to one item (maxSelectable(1)), so index 0 is the only
                // image picked.
                List<String> images = com.zhihu.matisse.Matisse.obtainPathResult(data);
                ImageCompressor.CompressTask compressTask = ImageCompressor.getInstance().load(BaseApplication.getAppContext(), images.get(0));
                compressTask.setListener(new CompressListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(File result) {
                        uris[0] = Uri.fromFile(result);
                        // Checked again because compression finishes asynchronously and the field
                        // may have been cleared in the meantime.
                        if (fileUploadCallbackAboveL != null) {
                            fileUploadCallbackAboveL.onReceiveValue(uris);
                            fileUploadCallbackAboveL = null;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (fileUploadCallbackAboveL != null) {
                            // Passing null tells the WebView that no file was chosen, so the
                            // page's input stays empty.
                            fileUploadCallbackAboveL.onReceiveValue(null);
                            fileUploadCallbackAboveL = null;
                        }
                    }
                });
                compressTask.start();

            } else if (requestCode == 0) {
                if (data != null && resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                }
                if (fileUploadCallback != null) {
                    fileUploadCallback.onReceiveValue(null);
                    fileUploadCallback = null;
                }

            } else {
                super.onActivityResult(requestCode, resultCode, data);
                if (fileUploadCallbackAboveL != null) {
                    fileUploadCallbackAboveL.onReceiveValue(null);
                    fileUploadCallbackAboveL = null;
                }
                if (fileUploadCallback != null) {
                    fileUploadCallback.onReceiveValue(null);
                    fileUploadCallback = null;
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            if (fileUploadCallbackAboveL != null) {
                fileUploadCallbackAboveL.onReceiveValue(null);
                fileUploadCallbackAboveL = null;
            }
            if (fileUploadCallback != null) {
                fileUploadCallback.onReceiveValue(null);
                fileUploadCallback = null;
            }
        }


        // The Tencent SDK needs these results passed through to it so it can call shareListener.
        if (requestCode == 11101 ||
                requestCode == 10102) {
            Tencent.onActivityResultData(requestCode, resultCode, data, shareListener);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(2131492989, null);
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        webView = rootView.findViewById(R.id.web);
        // Must run before showFirstOpenGuide, because initWebView loads userInfo and the guide is
        // skipped while userInfo is null.
        initWebView(); //加载网页
        showFirstOpenGuide();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread, where WebView calls belong. Tag 50001 repeats the full initWebView;
     * 70001 steps back in history only if there is a page to go back to; 5 reloads the home page
     * with the stored token; 7 loads the url carried in msg.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBean eventBean) {
        if (eventBean.getTag() == 50001) { //加载网页
            initWebView();
        } else if (eventBean.getTag() == 70001) { //H5返回事件
            if (webView.canGoBack()) {
                webView.goBack();
            }

        } else if (eventBean.getTag() == 5) {
            if (webView != null) {
                UserInfoBean userInfo = SpUtil.getUserInfo(getActivity(), "USER_INFO");
                Map<String, String> header = new HashMap<>();
                header.put("authorization", userInfo.getToken());   //头部参数设置authorization为token
                webView.loadUrl(AppConstants.baseUrl + "/app/home/index", header);
            }
        } else if (eventBean.getTag() == 7) {
            // Already on the main thread here, so runOnUiThread runs the load at once instead of
            // posting it.
            loadUrlOnUiThread(eventBean.getMsg().toString());
        }
    }

    /**
     * No thread mode is given, so EventBus uses its default and calls this on the posting thread,
     * whatever the method's name. Tag 100001 refreshes the unread badge and 90001 reloads the
     * page.
     */
    @org.greenrobot.eventbus.Subscribe
    public void onEventMainThread(EventBean eventBean) {
        if (eventBean.getTag() == 100001) {
            // Counts unread messages across all JMessage conversations. For example, 150 shows
            // "99..", 7 shows "7", and 0 hides the badge and clears its text.
            int allUnReadMsgCount = JMessageClient.getAllUnReadMsgCount();
            if (allUnReadMsgCount > 0) {
                if (unreadBadge == null) {
                    return;
                }
                if (allUnReadMsgCount > 99) {
                    unreadBadge.setVisibility(View.VISIBLE);
                    unreadBadge.setText("99..");
                } else {
                    unreadBadge.setVisibility(View.VISIBLE);
                    unreadBadge.setText("" + allUnReadMsgCount);
                }
            } else {
                if (unreadBadge != null) {
                    unreadBadge.setVisibility(View.GONE);
                    unreadBadge.setText("");
                }
            }
        } else if (eventBean.getTag() == 90001) {
            webView.reload();
        }
    }

    /**
     * Lets code on any thread load a url, since WebView must be used on the UI thread. It needs
     * the fragment to be attached, because getActivity() is used directly.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void loadUrlOnUiThread(String msg) {
        getActivity().runOnUiThread(() -> {
            webView.loadUrl(msg);
        });
    }

    /**
     * Watches navigation. On finish it sets up the floating share button and the url list; on
     * start it posts tag 60001 or 60002 with the url.
     */
    class PageClient extends WebViewClient {

        WebFragment getFragment() {
            return WebFragment.this;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // On article pages: build the floating window if needed, then ask the page's
            // JavaScript for the url list and the share url.
            if (url.contains("/api/third/article/")) {

                // The floating window is built once per fragment. Later article pages reuse it and
                // only refresh shareUrl and urlList.
                if (floatingWindow == null) {
                    floatingView = LayoutInflater.from(getActivity()).inflate(2131492992, null);
                    floatingView.setOnClickListener(v -> {
                        if (TextUtils.isEmpty(shareUrl)) {
                            ToastUtil.makeText(getActivity(), "暂不支持该文章").show();
                            return;
                        }
                        if (!sharing) {
                            sharing = true;
                            // The signed text lists app_id, user_id and key in that order. Only
                            // the result of SignUtil.sign is sent, and the key is not a field of
                            // the map.
                            String signText = "app_id=YOUR_APP_ID&user_id=" + userId + "&key=YOUR_SIGN_KEY"; //签名
                            Map<String, Object> map = new HashMap<>();
                            map.put("user_id", userId);
                            map.put("app_id", "YOUR_APP_ID");
                            map.put("sign", SignUtil.sign(signText));
                            map.put("targetUrl", view.getUrl());
                            // The reply goes to ShareResponseHandler, which loads the returned url
                            // when code is "200".
                            ApiHelper.saveArticle(shareUrl, map, new LoadingObserver(new ShareResponseHandler(this), getActivity(), true));
                        }
                    });
                    FloatingWindow.FloatingWindowBuilder builder = new FloatingWindow.FloatingWindowBuilder();
                    builder.setActivity(getActivity());
                    builder.setSide(0);
                    builder.setOffsetY((int) getResources().getDimension(2131166886));
                    builder.setAutoHide(true);
                    builder.setHideEffect(180);
                    builder.setContentView(floatingView);
                    floatingWindow = builder.build();

                }
                // evaluateJavascript returns the result as a JSON literal. Removing the outer
                // quotes and all backslashes turns "{\"list\":[]}" into {"list":[]}.
                webView.evaluateJavascript("javascript:appUrlArr()", value -> {
                    String json = value.substring(1, value.length() - 1).replace("\\", "");
                    Logger.debug(json);
                    // A result of "" is empty once its quotes are removed, which leaves urlList as
                    // it was.
                    if (TextUtils.isEmpty(json)) {
                        return;
                    }

                    try {
                        UrlBean urlBean = parseJson(json, null, UrlBean.class);
                        // The list is cleared only after parsing succeeds, so a reply that fails
                        // to parse keeps the previous list.
                        urlList.clear();
                        urlList.addAll(urlBean.getList());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                webView.evaluateJavascript("javascript:implUrl()", value -> { //获取分享地址
                    shareUrl = ""; //避免设置上一次的
                    // A JavaScript null arrives as the text null and leaves shareUrl empty.
                    // Otherwise the quotes are removed, for example "/a/b" becomes /a/b.
                    if (!TextUtils.isEmpty(value) && !value.equals("null")) {
                        shareUrl = value.substring(1, value.length() - 1).replace("\\", "");
                    }
                });

            }

            // Both scripts answer asynchronously, so this loop sees urlList as it was before this
            // page's reply. An exact match hides the button and returns at once. Every
            // non-matching entry before it makes the button visible, so with no match the button
            // ends up visible. An empty list leaves the button unchanged.
            if (urlList != null) {
                for (int i = 0; i < urlList.size(); i++) {
                    if (url.equals(urlList.get(i).getUrl())) {
                        if (floatingWindow != null) {
                            floatingWindow.getView().setVisibility(View.GONE);
                        }
                        return;
                    } else {
                        if (floatingWindow != null) {
                            floatingWindow.getView().setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            // Pages whose url contains any of these three fragments end with the button hidden,
            // overriding what the loop set.
            if (url.contains("/api/third/article") && floatingWindow != null) {
                floatingWindow.getView().setVisibility(View.GONE);
            }
            if (url.contains("https://portal.example") && floatingWindow != null) {
                floatingWindow.getView().setVisibility(View.GONE);
            }
            if (url.contains(AppConstants.baseUrl) && floatingWindow != null) {
                floatingWindow.getView().setVisibility(View.GONE);
            }
        }

        /**
         * Every navigation posts an event: tag 60001 when the url contains
         * AppConfig.Route_PATHS[0], otherwise 60002. This fragment subscribes to neither tag.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (url.contains(AppConfig.Route_PATHS[0])) {
                EventBean eventBean = new EventBean();
                eventBean.setTag(60001);
                eventBean.setMsg(url);
                org.greenrobot.eventbus.EventBus.getDefault().post(eventBean);
            } else {
                EventBean eventBean = new EventBean();
                eventBean.setTag(60002);
                eventBean.setMsg(url);
                org.greenrobot.eventbus.EventBus.getDefault().post(eventBean);
            }
        }
    }

    /**
     * Answers file inputs with the Matisse picker and drives the loading dialog from page
     * progress. When a title arrives it repeats PageClient's share-button steps, using
     * view.getUrl() as the current url.
     */
    class TitleClient extends WebChromeClient {

        WebFragment getFragment() {
            return WebFragment.this;
        }

        /**
         * Any earlier pending callback is answered with null first, then replaced. Returning true
         * tells the WebView that filePathCallback will be called later, which happens in
         * onActivityResult.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            if (fileUploadCallbackAboveL != null) {
                fileUploadCallbackAboveL.onReceiveValue(null);
            }
            fileUploadCallbackAboveL = filePathCallback;
            com.zhihu.matisse.SelectionCreator selection = com.zhihu.matisse.Matisse.from(WebFragment.this)
                    .choose(com.zhihu.matisse.MimeType.ofImage());
            selection.capture(true);
            selection.showSingleMediaType(true);
            selection.originalEnable(false);
            selection.countable(false);
            // Camera shots are saved through this FileProvider authority, and it has to be the
            // authority the app declares for its provider.
            selection.captureStrategy(new com.zhihu.matisse.internal.entity.CaptureStrategy(true, "com.qf.mayijingbang.fileprovider"));
            selection.maxSelectable(1);
            selection.addFilter(new ImageSizeFilter(320, 320, 5242880));
            selection.gridExpectedSize(getResources().getDimensionPixelSize(2131165374));
            selection.restrictOrientation(-1);
            selection.thumbnailScale(0.85f);
            selection.imageEngine(new GlideImageEngine());
            // Request code 0 is the code onActivityResult checks to recognise a picked image.
            selection.forResult(0);
            return true;
        }

        /**
         * Below 20% the dialog is shown and above 50% it is dismissed; between the two nothing
         * changes. For example, 10 shows it, 35 leaves it as it is, and 80 dismisses it.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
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
            // Whichever of onPageFinished and this method first sees an article page creates the
            // floating window; the other reuses it.
            if (view.getUrl().contains("/api/third/article/")) {

                if (floatingWindow == null) {
                    floatingView = LayoutInflater.from(getActivity()).inflate(2131492992, null);
                    floatingView.setOnClickListener(v -> {
                        if (TextUtils.isEmpty(shareUrl)) {
                            ToastUtil.makeText(getActivity(), "暂不支持该文章").show();
                            return;
                        }
                        // Unlike PageClient's listener, a tap while sharing is set only clears the
                        // flag, so taps switch between sending a request and resetting.
                        if (!sharing) {
                            sharing = true;
                            String signText = "app_id=YOUR_APP_ID&user_id=" + userId + "&key=YOUR_SIGN_KEY"; //签名
                            Map<String, Object> map = new HashMap<>();
                            map.put("user_id", userId);
                            map.put("app_id", "YOUR_APP_ID");
                            map.put("sign", SignUtil.sign(signText));
                            map.put("targetUrl", view.getUrl());
                            // The reply goes to ArticleShareResponseHandler, which loads the
                            // returned url into this fragment's webView.
                            ApiHelper.saveArticle(shareUrl, map, new LoadingObserver(new ArticleShareResponseHandler(this), getActivity(), true));
                        } else {
                            sharing = false;
                        }
                    });
                    FloatingWindow.FloatingWindowBuilder builder = new FloatingWindow.FloatingWindowBuilder();
                    builder.setActivity(getActivity());
                    builder.setSide(0);
                    builder.setOffsetY((int) getResources().getDimension(2131166886));
                    builder.setAutoHide(true);
                    builder.setHideEffect(180);
                    builder.setContentView(floatingView);
                    floatingWindow = builder.build();

                }
                webView.evaluateJavascript("javascript:appUrlArr()", value -> {
                    String json = value.substring(1, value.length() - 1).replace("\\", "");
                    if (TextUtils.isEmpty(json)) {
                        return;
                    }
                    try {
                        UrlBean urlBean = parseJson(json, null, UrlBean.class);
                        urlList.clear();
                        urlList.addAll(urlBean.getList());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                webView.evaluateJavascript("javascript:implUrl()", value -> { //获取分享地址
                    shareUrl = ""; //避免设置上一次的
                    if (!TextUtils.isEmpty(value) && !value.equals("null")) {
                        shareUrl = value.substring(1, value.length() - 1).replace("\\", "");
                    }
                });

            }

            // Same walk as in onPageFinished, but matched against view.getUrl(); an exact match
            // hides the button and stops.
            if (urlList != null) {
                for (int i = 0; i < urlList.size(); i++) {
                    if (view.getUrl().equals(urlList.get(i).getUrl())) {
                        if (floatingWindow != null) {
                            floatingWindow.getView().setVisibility(View.GONE);
                        }
                        return;
                    } else {
                        if (floatingWindow != null) {
                            floatingWindow.getView().setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            if (view.getUrl().contains("/api/third/article") && floatingWindow != null) {
                floatingWindow.getView().setVisibility(View.GONE);
            }
            if (view.getUrl().contains(AppConstants.baseUrl) && floatingWindow != null) {
                floatingWindow.getView().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives Tencent SDK callbacks passed on from onActivityResult. An error toasts the SDK's
     * message, a cancel toasts a notice, and completion does nothing.
     */
    IUiListener shareListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {

        }

        @Override
        public void onError(UiError uiError) {
            ToastUtil.makeText(getActivity(), uiError.errorMessage).show();
        }

        @Override
        public void onCancel() {
            ToastUtil.makeText(getActivity(), "取消分享").show();
        }
    };

    /**
     * Also called again for tag 50001, which reloads the home page, installs new clients and adds
     * the qifu interface again.
     */
    private void initWebView() {

        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(false);
        settings.setJavaScriptEnabled(true);
        // A fixed 100% text zoom stops the system font-size setting from rescaling the page.
        settings.setTextZoom(100);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Blocks http resources on https pages. The setting exists only from API 21, hence the
            // version check.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        userInfo = SpUtil.getUserInfo(getActivity(), "USER_INFO");
        if (userInfo == null) {
            // Without a saved user the method stops before loading anything or installing clients.
            // finish() only schedules the close, so getActivity() is still usable for the toast
            // and jumpTo.
            getActivity().finish();
            ToastUtil.makeText(getActivity(), "用户过期,请重新登录").show();
            jumpTo(LoginActivity.class);
            return;
        }
        userId = userInfo.getUserId();
        Map<String, String> header = new HashMap<>();
        header.put("authorization", userInfo.getToken());   //头部参数设置authorization为token
        // The authorization header goes only with this request; later navigations started by the
        // page do not carry it.
        webView.loadUrl(AppConstants.baseUrl + "/app/home/index", header);

        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new TitleClient());
        JSInterfaceUtil jsInterface = new JSInterfaceUtil(webView, getActivity());
        // Page JavaScript reaches JSInterfaceUtil as the global object qifu.
        webView.addJavascriptInterface(jsInterface, "qifu");
    }

    /**
     * Shows the first-run guide while IS_FIRST_OPEN_APP is 0 and a user is loaded. Confirming sets
     * the flag to 1. Cancelling closes every activity through finishAll without setting the flag,
     * so the guide appears again on the next launch.
     */
    private void showFirstOpenGuide() {
        int isFirstOpenApp = SpUtil.get(getActivity(), "IS_FIRST_OPEN_APP", 0); //判断是否首次打开或安装APP
        if (isFirstOpenApp == 0 && userInfo != null) {
            Map<String, String> header = new HashMap<>();
            header.put("authorization", userInfo.getToken());   //头部参数设置authorization为token

            GuideDialog guideDialog = new GuideDialog(getActivity());
            guideDialog.loadUrl(AppConstants.baseUrl + "/app/home/p/first/show", header);
            guideDialog.setListener(new GuideDialog.GuideDialogListener() {
                @Override
                public void onConfirm() {
                    SpUtil.put(getActivity(), "IS_FIRST_OPEN_APP", 1);
                    guideDialog.dismiss();
                }

                @Override
                public void onCancel() {
                    BaseApplication.getInstance().finishAll();
                }
            });
            guideDialog.show();
        }
    }
}
