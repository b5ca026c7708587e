/*
 * Hosts the personal-centre web page in a WebView and connects it to the app. The page is loaded
 * with the stored token as an authorization header, each page start is broadcast over EventBus,
 * and the page's file inputs open an image picker whose pick is compressed before being handed
 * back. The fragment also listens on EventBus to rebuild, step back or reload the page. The
 * file-chooser path is split between onShowFileChooser, which stores the pending callback and
 * launches the picker with request code 0, and onActivityResult, which answers that callback with
 * a file or with null and then clears it.
 */
package com.qf.mayijingbang.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qf.mayijingbang.R;
import com.qf.mayijingbang.base.AppConfig;
import com.qf.mayijingbang.base.AppConstants;
import com.qf.mayijingbang.base.BaseApplication;
import com.qf.mayijingbang.base.BaseFragment;
import com.qf.mayijingbang.bean.EventBean;
import com.qf.mayijingbang.bean.UserInfoBean;
import com.qf.mayijingbang.compress.CompressListener;
import com.qf.mayijingbang.compress.ImageCompressor;
import com.qf.mayijingbang.imagepicker.GlideImageEngine;
import com.qf.mayijingbang.imagepicker.ImageSizeFilter;
import com.qf.mayijingbang.util.JSInterfaceUtil;
import com.qf.mayijingbang.util.SpUtil;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.SelectionCreator;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersonalCenterFragment extends BaseFragment {

    private View rootView;
    private WebView webView;
    private ValueCallback<Uri> uploadCallback;
    /**
     * Pending callback from onShowFileChooser. It stays set until onActivityResult, or a later
     * chooser request, answers it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Headers for the initial page load, rebuilt on each initWebView run.
     */
    private Map<String, String> headers;

    /**
     * WebView setup happens here rather than in onCreateView, which only looks up the view.
     */
    @Override
    public void lazyLoad() {
        initWebView();
    }

    /**
     * Can run more than once, from lazyLoad and from EventBus tag 50005. Each run reapplies the
     * settings, reloads the page with a fresh token header, and replaces both clients and the qifu
     * JavaScript interface.
     */
    private void initWebView() {
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(false);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Fixing text zoom at 100 percent stops the system font-size setting from rescaling the
        // page.
        settings.setTextZoom(100);

        if (Build.VERSION.SDK_INT >= 21) {
            // On API 21 and above, some http content is allowed inside an https page under the
            // WebView compatibility rules.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        UserInfoBean userInfoBean = SpUtil.getUserInfo(getActivity(), "USER_INFO");
        headers = new HashMap<>();
        // The token from the stored user info is passed only to this loadUrl call; the clients set
        // below add no headers.
        headers.put("authorization", userInfoBean.getToken());

        webView.loadUrl(AppConstants.baseUrl + "/appRouter/toPersonalCenter", headers);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Every page start is posted as an EventBean carrying the URL, with tag 60001 when
                // the URL contains AppConfig.Route_PATHS[3] and 60002 otherwise. This fragment's
                // own onEvent ignores both tags.
                if (url.contains(AppConfig.Route_PATHS[3])) {
                    EventBean<String> eventBean = new EventBean<>();
                    eventBean.setTag(60001);
                    eventBean.setMsg(url);
                    EventBus.getDefault().post(eventBean);
                } else {
                    EventBean<String> eventBean = new EventBean<>();
                    eventBean.setTag(60002);
                    eventBean.setMsg(url);
                    EventBus.getDefault().post(eventBean);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Below 20 percent progress the base-class loading dialog is shown, and above 50
                // it is dismissed; between 20 and 50 it is left as it is.
                if (newProgress < 20) {
                    //加载loading展示
                    loadingDialog.showLoading();
                }
                if (newProgress > 50) {
                    //加载loading 消失
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                // A callback that is still pending is answered with null first, so the earlier
                // request ends as cancelled before the new one is stored.
                if (PersonalCenterFragment.this.filePathCallback != null) {
                    PersonalCenterFragment.this.filePathCallback.onReceiveValue(null);
                }
                PersonalCenterFragment.this.filePathCallback = filePathCallback;

                // The picker is set up for images only, with camera capture through the app's
                // FileProvider authority, a single selection, and results filtered by
                // ImageSizeFilter.
                SelectionCreator selector = Matisse.from(PersonalCenterFragment.this)
                        .choose(MimeType.ofImage());
                selector.capture(true);
                selector.showSingleMediaType(true);
                selector.originalEnable(false);
                selector.countable(false);
                selector.captureStrategy(new CaptureStrategy(true, "com.qf.mayijingbang.fileprovider"));
                selector.maxSelectable(1);
                selector.addFilter(new ImageSizeFilter(320, 320, 5 * 1024 * 1024));

                selector.gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size));

                selector.restrictOrientation(-1);
                selector.thumbnailScale(0.85f);
                selector.imageEngine(new GlideImageEngine());
                // Request code 0 ties the result back to the first branch of onActivityResult.
                selector.forResult(0);

                // Returning true claims the request, so the WebView waits for filePathCallback to
                // be answered.
                return true;
            }
        });

        JSInterfaceUtil jsInterfaceUtil = new JSInterfaceUtil(webView, getActivity());
        webView.addJavascriptInterface(jsInterfaceUtil, "qifu");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Only the first picked path is used, which matches maxSelectable(1). It is
            // compressed, and the Uri of the compressed file is returned to the page.
            if (requestCode == 0 && this.filePathCallback != null) {
                Uri[] uris = new Uri[1];
                List<String> imagePath = Matisse.obtainPathResult(data);

                //图片压缩处理
                ImageCompressor.CompressTask compressTask = ImageCompressor.getInstance().
                        load(BaseApplication.getAppContext(), imagePath.get(0));
                compressTask.setListener(new CompressListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(File file) {
                        // uris is a one-slot array captured by the listener. filePathCallback here
                        // reads the fragment's field at the moment compression finishes.
                        uris[0] = Uri.fromFile(file);
                        filePathCallback.onReceiveValue(uris);
                        PersonalCenterFragment.this.filePathCallback = null;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A compression error answers the page with null, the same as a cancelled
                        // pick.
                        filePathCallback.onReceiveValue(null);
                        PersonalCenterFragment.this.filePathCallback = null;
                    }
                });
                compressTask.start();
            } else if (requestCode == 0) {
                Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
                if (uploadCallback != null) {
                    uploadCallback.onReceiveValue(result);
                    uploadCallback = null;
                }
            } else {
                // Any other request code goes to the base class, and then both pending callbacks
                // are cancelled with null.
                super.onActivityResult(requestCode, resultCode, data);
                if (this.filePathCallback != null) {
                    this.filePathCallback.onReceiveValue(null);
                    this.filePathCallback = null;
                }
                if (uploadCallback != null) {
                    uploadCallback.onReceiveValue(null);
                    uploadCallback = null;
                }
            }
        } else if (this.filePathCallback != null) {
            // A cancelled or failed pick answers the page with null, so its file input is not left
            // waiting.
            this.filePathCallback.onReceiveValue(null);
            this.filePathCallback = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_personal_center, null);
        // This registration pairs with the unregister in onDestroy.
        EventBus.getDefault().register(this);

        webView = rootView.findViewById(R.id.weview_personal_center);

        return rootView;
    }

    /**
     * Receives every EventBean posted on the default bus, whatever its tag. Only 50005 (rebuild
     * and reload), 70005 (go back in history if possible) and 6 (reload) are acted on. With the
     * default thread mode, it runs on the thread that posted the event.
     */
    @Subscribe
    public void onEvent(EventBean eventBean) {
        if (eventBean.getTag() == 50005) {
            initWebView();
        } else if (eventBean.getTag() == 70005) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        } else if (eventBean.getTag() == 6) {
            webView.reload();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
