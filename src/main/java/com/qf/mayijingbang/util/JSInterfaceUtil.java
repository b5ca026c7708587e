/*
 * Exposes native Android actions to pages in a WebView: each @JavascriptInterface method can be
 * called from page script and either starts an activity, shows a dialog, shares to WeChat or QQ,
 * downloads a file or starts an Alipay payment. Bridge methods run on a WebView background thread,
 * so work that must show toasts or dialogs is routed through the shared handler, keyed by message
 * codes 0 to 3, GET_ALIPAY, SUCCESS_DOWN and FAIL_DOWN. Payment runs rechargeCon, then the
 * handler, then oldAlipay, then the server order lookup, then a confirm popup, then
 * AlipayHelper.pay. Some calls only post EventBean tags on EventBus for subscribers to act on. The
 * QR text, the Tencent instance and the download widgets are fields shared across calls.
 */
package com.qf.mayijingbang.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;

import com.duoyou.ad.openapi.DyAdApi;
import com.qf.mayijingbang.R;
import com.qf.mayijingbang.activity.AppealActivity;
import com.qf.mayijingbang.activity.FeedbackActivity;
import com.qf.mayijingbang.activity.LoginActivity;
import com.qf.mayijingbang.activity.MineDetailActivity;
import com.qf.mayijingbang.activity.NotificationActivity;
import com.qf.mayijingbang.activity.UploadPictureActivity;
import com.qf.mayijingbang.base.AppConfig;
import com.qf.mayijingbang.base.AppConstants;
import com.qf.mayijingbang.base.BaseApplication;
import com.qf.mayijingbang.bean.EventBean;
import com.qf.mayijingbang.bean.PayBean;
import com.qf.mayijingbang.bean.PayBeanTest;
import com.qf.mayijingbang.bean.UserInfoBean;
import com.qf.mayijingbang.chat.Chat2Activity;
import com.qf.mayijingbang.network.ApiHelper;
import com.qf.mayijingbang.network.LoadingObserver;
import com.qf.mayijingbang.network.ResultCallback;
import com.qf.mayijingbang.pay.AlipayHelper;
import com.qf.mayijingbang.pay.OrderInfo;
import com.qf.mayijingbang.pay.PayCallback;
import com.qf.mayijingbang.ui.CompletionCallback;
import com.qf.mayijingbang.ui.HeadImageTask;
import com.qf.mayijingbang.ui.ImageSaveDialog;
import com.qf.mayijingbang.ui.ShareDialog;
import com.qf.mayijingbang.view.MessageDialog;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import comm.qf.mayijignbang.xw.GamePlayActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * JS接口类
 */
public class JSInterfaceUtil {
    /**
     * WeChat scene for sending into a chat session; the session share options and the image send
     * all pick this one.
     */
    private int mTargetScene = SendMessageToWX.Req.WXSceneSession;
    /**
     * WeChat scene for posting to the timeline; only the onTimeline share callbacks use it.
     */
    private int timeline = SendMessageToWX.Req.WXSceneTimeline;
    /**
     * Activity hosting the WebView; it is the Context for dialogs, toasts and intents, and the
     * share callbacks also call runOnUiThread on it.
     */
    Activity context;
    /**
     * Anchor view for the popups: the pay confirmation and the share sheet sit at its bottom, and
     * the image dialog sits at its center.
     */
    private final WebView webView;
    /**
     * Message code that makes the handler start the server-backed Alipay flow; the message's
     * Bundle must carry orderNum and money, as rechargeCon builds it.
     */
    public static final int GET_ALIPAY = 13;
    /**
     * Text decoded from the QR code of the latest saveImg image. The decode callbacks write it and
     * onOpenLink reads it, so each saveImg call replaces it and a failed decode leaves it empty.
     */
    private  String stringFromQRCode;

    /**
     * Created on the UI thread by the first QQ share, then reused by both share methods.
     */
    private Tencent mTencent;
    /**
     * Widgets of the current download dialog. downloadUrl reassigns them on every call, and the
     * progress callback reads them when it runs, so updates always go to the most recently
     * inflated views.
     */
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * Handler codes for download outcomes; their values only need to differ from 0 to 3 and from
     * GET_ALIPAY.
     */
    private final int SUCCESS_DOWN = 14;
    private final int FAIL_DOWN = 15;
    private View proView;
    /**
     * Result listener for QQ shares: completion shows nothing, an error shows the SDK's message
     * and a cancel shows a cancelled toast.
     */
    IUiListener qqShareListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
        }

        @Override
        public void onError(UiError uiError) {
            ToastUtil.makeText(context, uiError.errorMessage).show();
        }

        @Override
        public void onCancel() {
            ToastUtil.makeText(context, "取消分享").show();
        }
    };

    /**
     * Built without an explicit Looper, so it dispatches on the thread that constructs this
     * object. Bridge methods and worker threads send messages here to get their toasts and dialogs
     * onto that thread. Returning false lets Handler.handleMessage run as well.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                case 1:
                    // Codes 0 and 1 carry the text to show in obj, as the saveImg save callbacks
                    // send it; obj must be non-null or toString throws.
                    ToastUtil.makeText(context, msg.obj.toString(), Toast.LENGTH_LONG).show();
                    break;
                // Code 2 arrives with the decoded QR text but needs no UI, since the text is
                // already stored in stringFromQRCode.
                case 2:
                    break;
                case 3:
                    ToastUtil.makeText(context, "未能识别二维码").show();
                    break;
                case GET_ALIPAY:
                    Bundle bundle = msg.getData();
                    // prepareAlipay runs before oldAlipay reads orderNum and money from the same
                    // bundle.
                    AppUtil.prepareAlipay(context);
                    oldAlipay(bundle);
                    break;
                case SUCCESS_DOWN:
                    // Concatenating with an empty string turns obj into text, giving the word null
                    // if obj is absent.
                    String filePath=""+msg.obj;
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("下载完成");
                    builder.setMessage("文件位置:"+filePath);
                    builder.setPositiveButton("确定",(dialog, which) -> dialog.dismiss());
                    builder.create().show();
                    break;
                case FAIL_DOWN:
                    ToastUtil.makeText(context,"下载失败!").show();
                    break;
            }
            return false;
        }
    });

    public JSInterfaceUtil(WebView webView, Activity context) {
        this.webView = webView;
        this.context = context;
    }

    /**
     * Builds the order map from bundle strings. userId and payType are parsed into Integer, so a
     * missing or non-numeric value throws NumberFormatException before any request is sent.
     * orderType is fixed at 1.
     */
    private void newAlipay(Bundle bundle) {
        Map<String, Object> map = new HashMap<>();
        map.put("userId", new Integer(bundle.getString("userId")));
        map.put("money", bundle.getString("money"));
        map.put("payType", new Integer(bundle.getString("payType")));
        map.put("orderType", 1);
        // On code 200 the server's alipay order string is decrypted and paid with directly. Other
        // codes, parse exceptions and onFailure end without any message to the user.
        LoadingObserver observer = new LoadingObserver(new ResultCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    PayBeanTest bean = JsonUtil.fromJson(data, null, PayBeanTest.class);
                    if (bean.getCode() == 200) {
                        String alipay = DecryptUtil.decrypt(bean.getData().getAlipay());
                        AlipayHelper.payByOrderString(context, alipay,new PayCallback() {
                            @Override
                            public void onSuccess(String pay) {
                                // Posts an EventBean tagged 6 with no payload after a successful
                                // payment.
                                EventBus.getDefault().post(new EventBean<>(6));
                                ToastUtil.makeSuccessToast(context, "支付成功").show();
                            }

                            @Override
                            public void onError(String msg) {
                                ToastUtil.makeSuccessToast(context, "付款账户余额支付功能不可用").show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(String msg) {

            }
        });
        ApiHelper.createAliPayOrder(map, observer);
    }

    //后台
    private void oldAlipay(Bundle bundle) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("orderId", bundle.getString("orderNum"));
            jsonObject.put("postMoney", bundle.getString("money"));
            String encryptData = DecryptUtil.encrypt(jsonObject.toString());
            // This observer also gets the context and true. A missing data, code or message key
            // makes getString or getInt throw JSONException, which reaches the catch and shows the
            // generic failure toast.
            LoadingObserver observer = new LoadingObserver(new ResultCallback() {
                @Override
                public void onSuccess(String data) {
                    try {
                        JSONObject jsonObject1 = new JSONObject(data);
                        String data1 = jsonObject1.getString("data");
                        int code = jsonObject1.getInt("code");
                        String message = jsonObject1.getString("message");
                        if (code == 200) {
                            String payDataStr = DecryptUtil.decrypt(data1);
                            PayBean payBean = JsonUtil.fromJson(payDataStr, null, PayBean.class);
                            String APPID = payBean.getAPPID();
                            String RSA_PRIVATE = payBean.getRSA_PRIVATE();
                            String orderRmb = payBean.getOrderRmb();
                            String url = payBean.getUrl();
                            // Payment goes on only when both the app id and the private key came
                            // back non-empty; otherwise a certificate error toast is shown and no
                            // popup opens.
                            if (TextUtils.isEmpty(APPID) || TextUtils.isEmpty(RSA_PRIVATE)) {
                                ToastUtil.makeText(context, "证书不正确").show();
                            } else {
                                CompletionCallback payDialog = new CompletionCallback(context);
                                payDialog.showAtLocation(webView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                                // OrderInfo takes the bundle's orderNum but the server's orderRmb
                                // as the amount. Inside this lambda, this is the enclosing
                                // anonymous ResultCallback, not JSInterfaceUtil, and it is passed
                                // to PaymentResultHandler together with the popup.
                                payDialog.setOnConfirm(() -> AlipayHelper.pay(context, APPID, true, RSA_PRIVATE, url, new OrderInfo(bundle.getString("orderNum"), orderRmb, "Examplesoft", "精帮任务币充值"), new PaymentResultHandler(this,payDialog)));
                            }
                        } else {
                            ToastUtil.error(context, message).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.error(context, "支付信息获取失败").show();
                    }
                }

                @Override
                public void onFailure(String msg) {
                    ToastUtil.error(context, msg).show();
                }
            }, context, true);
            ApiHelper.getOrderMoney(encryptData, observer);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 复制文本到剪贴板
     */
    @JavascriptInterface
    public void copyMessage(String info) {
        // Places info on the system clipboard as plain text, replacing the current primary clip,
        // then confirms with a toast.
        ClipboardManager clip = (ClipboardManager) this.context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText("text", info);//"text"自定义，无影响
        clip.setPrimaryClip(mClipData);
        ToastUtil.makeText(this.context, "已复制到剪贴板!").show();
    }

    /**
     * 下载文件并显示下载进度
     *
     * @param url
     */
    @JavascriptInterface
    public void downloadUrl(String url) {
        // A null or empty url makes the whole call a no-op, with no dialog and no message.
        if (!TextUtils.isEmpty(url)) {
            String path = Environment.getExternalStorageDirectory() + "/Examplesoft/";
            String name = url.substring(url.lastIndexOf("/"));
            // Names that would leave the target folder are refused and reported as an ordinary
            // download failure.
            if (!isInsideFolder(path, name)) {
                handler.sendEmptyMessage(FAIL_DOWN);
                return;
            }
            proView = LayoutInflater.from(context).inflate(R.layout.alert_progress_roll, null);
            progressBar = proView.findViewById(R.id.roll_progress);
            progressText = proView.findViewById(R.id.number_progress);
            progressBar.setProgress(0);
            progressBar.setMax(100);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("正在下载");
            builder.setView(proView);
            builder.setCancelable(false);
            // The dialog cannot be cancelled any other way. This button also cancels the
            // downloader's active call when there is one.
            builder.setNegativeButton("取消下载", (dialog, which) -> {
                dialog.dismiss();
                if (FileDownloader.getInstance().getCall() != null) {
                    FileDownloader.getInstance().getCall().cancel();
                }
            });
            Dialog progressDialog = builder.create();
            progressDialog.show();
            FileDownloader.getInstance().download(url, path, name, new FileDownloader.DownloadListener() {
                @Override
                public void onComplete(File file) {
                    // The dialog is dismissed first, then the file's absolute path goes to the
                    // handler, which shows it in a completion dialog.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Message message = new Message();
                    message.what = SUCCESS_DOWN;
                    message.obj = file.getAbsolutePath();
                    handler.sendMessage(message);
                }

                @Override
                public void onProgress(int progress) {
                    // View.post runs the update on the UI thread whatever thread reports progress;
                    // for a progress of 42 the bar shows 42 of a maximum of 100 and the label
                    // reads 42%.
                    proView.post(() -> {
                        progressBar.setProgress(progress);
                        progressText.setText(progress + "%");
                    });
                }

                @Override
                public void onError(Exception e) {
                    // Any error is reported only through the FAIL_DOWN toast.
                    handler.sendEmptyMessage(FAIL_DOWN);
                }
            });
        }
    }

    /**
     * Resolves both paths canonically, which collapses .. segments and follows links, and accepts
     * only a target strictly below the folder. A name of /b.apk gives folder/b.apk and passes. A
     * name of /.. gives the folder's parent and fails, and so does a name that resolves to the
     * folder itself, because base plus a separator must be a prefix. An IOException during
     * resolution counts as outside.
     */
    private static boolean isInsideFolder(String folder, String name) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(folder, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 【举报】
     * 跳转反馈界面(FeedbackActivity)
     *
     * @param taskId
     */
    @JavascriptInterface
    public void feedback(String taskId) {
        // Opens the report screen with flag 0 and the report title; goFeedbackUI opens the same
        // screen with taskId 0 and the feedback title.
        Intent intent = new Intent(this.context, FeedbackActivity.class);
        intent.putExtra("taskId", taskId);
        intent.putExtra("title", "举报");
        intent.putExtra("flag", "0");
        this.context.startActivity(intent);
    }


    /**
     * 任务工厂判断应用是否安装
     *
     * @param twoPackName 包名
     * @param jyCode      竞营code
     * @param taskId      任务ID
     */
    @JavascriptInterface
    public void getDeviceNum(String jyCode, String twoPackName, String taskId) {
        // Tells the page whether twoPackName is installed, together with the id from DeviceInfo.
        boolean isInstall = AppUtil.isAppInstalled(context, twoPackName);
        String deviceNum = DeviceInfo.getDeviceUniqueId(context);
        if (isInstall) {
            EventBean<String> event = new EventBean<>(7);
            // Builds a javascript: call and posts it as EventBean tag 7. jyCode and taskId are
            // inserted unquoted, so they must already be valid script literals such as numbers,
            // while the device id is quoted with a 1 in front. With jyCode 5, the app installed,
            // device id abc and taskId 9, the text is javascript:receiveDeviceNum(5,1,'1abc',9);
            // when the app is missing the second argument is 0.
            event.setMsg("javascript:" + "receiveDeviceNum" + "(" + jyCode + ",1,'1" + deviceNum + "'," + taskId + ")");
            EventBus.getDefault().post(event);
        } else {
            EventBean<String> event = new EventBean<>(7);
            event.setMsg("javascript:" + "receiveDeviceNum" + "(" + jyCode + ",0,'1" + deviceNum + "'," + taskId + ")");
            EventBus.getDefault().post(event);
        }
    }

    /**
     * H5自动打开浏览器
     *
     * @param uriString
     */
    @JavascriptInterface
    public void goAlPay(String uriString) {
        // Passes any URI string from the page to the system with ACTION_VIEW; if no app can handle
        // it, startActivity throws ActivityNotFoundException.
        Intent intent = new Intent();
        Uri uri = Uri.parse(uriString);
        intent.setData(uri);
        intent.setAction(Intent.ACTION_VIEW);
        context.startActivity(intent);
    }

    /**
     * 【通讯】点击“通讯”按钮
     * 跳转通讯界面(Chat2Activity)
     *
     * @param taskId
     */
    @JavascriptInterface
    public void goChat(String taskId, String targetId, String nickName, String imgHead) {
        // Chatting with oneself is refused by comparing targetId with the stored user's id; when
        // no user is stored, the check is skipped. targetId must be non-null.
        UserInfoBean userBean = SpUtil.getUserInfo(this.context, "USER_INFO");
        if (userBean != null) {
            if (targetId.equals("" + userBean.getUserId())) {//自己和自己聊天
                return;
            }
        }
        // The JMessage single conversation is entered before the chat screen starts.
        JMessageClient.enterSingleConversation(targetId);
        Intent intent = new Intent(this.context, Chat2Activity.class);
        intent.putExtra("targetId", targetId);
        intent.putExtra("avatarFile", imgHead);
        intent.putExtra("taskId", taskId);
        intent.putExtra("nickname", nickName);
        this.context.startActivity(intent);
    }

    /**
     * 【反馈】
     * 跳转反馈界面(FeedbackActivity)
     */
    @JavascriptInterface
    public void goFeedbackUI() {
        Intent intent = new Intent(this.context, FeedbackActivity.class);
        intent.putExtra("title", "意见反馈");
        intent.putExtra("taskId", "0");
        intent.putExtra("flag", "0");
        this.context.startActivity(intent);
    }

    @JavascriptInterface
    public void openPushMsg() {
        // Opens the notification list without extras.
        this.context.startActivity(new Intent(this.context, NotificationActivity.class));
    }

    /**
     * 【主页】
     * 通知主界面跳转首页
     */
    @JavascriptInterface
    public void goHome() {
        // No payload is set; only the tag, 5 here and 4 in goPrizehourse, tells the subscriber
        // which page is wanted.
        EventBean<Integer> eventBean = new EventBean<>();
        eventBean.setTag(5);
        EventBus.getDefault().post(eventBean);
    }

    /**
     * 【奖励】
     * 通知主界面跳转奖励列表
     */
    @JavascriptInterface
    public void goPrizehourse() {
        EventBean<Integer> eventBean = new EventBean<>();
        eventBean.setTag(4);
        EventBus.getDefault().post(eventBean);
    }

    /**
     * 【通讯】点击“用户详情”按钮
     * 跳转我的详情(MineDetailActivity)
     *
     */
    @JavascriptInterface
    public void goUserDetail(String userImg, String userName, String phoneNum, String userId, String gender, String cityName,String flagList,String weixinName) {
        // Every argument is passed through unchanged as a String extra under its own name; nothing
        // is parsed or checked.
        Logger.info(weixinName);
        Intent intent = new Intent(this.context, MineDetailActivity.class);
        intent.putExtra("userImg", userImg);
        intent.putExtra("userName", userName);
        intent.putExtra("phoneNum", phoneNum);
        intent.putExtra("userId", userId);
        intent.putExtra("gender", gender);
        intent.putExtra("cityName", cityName);
        intent.putExtra("flagList",flagList);
        intent.putExtra("weixinName",weixinName);
        this.context.startActivity(intent);

    }


    /**
     * 【登出】
     *
     */
    @JavascriptInterface
    public void logout() {
        MessageDialog dialog = new MessageDialog(context);
        dialog.setMessage("确认切换账号?");
        dialog.setTitleText("提示");
        // Runs only after confirmation, and the order matters. All activities are finished, the
        // JMessage session ends, preferences are cleared, and only then are isFirstStart and
        // IS_FIRST_OPEN_APP written again, so those two flags survive the clear; writing them
        // earlier would erase them.
        dialog.setConfirmButton("确认", v -> {
            BaseApplication.getInstance().finishAll();
            JMessageClient.logout();
            SpUtil.clear(context);
            SpUtil.put(context, "isFirstStart", false);
            SpUtil.put(context, "IS_FIRST_OPEN_APP", 1);
            Intent intent = new Intent(context, LoginActivity.class);
            context.startActivity(intent);
            dialog.dismiss();
        });
        dialog.setCancelButton("取消", v -> dialog.dismiss());
        dialog.show();
    }


    /**
     * 【多游广告】
     *
     */
    @JavascriptInterface
    public void openDyAdvert(String companyId,String userId) {
        //初始化SDK
        DyAdApi.getDyAdApi().setOAID(context, DeviceInfo.getDeviceUniqueId(context));
        // The OAID is set from DeviceInfo's id before init, and init gets the page's companyId and
        // userId.
        DyAdApi.getDyAdApi().init(companyId, userId);
        //智能跳转到 列表
        UserInfoBean bean = SpUtil.getUserInfo(context, "USER_INFO");
        // The list opens for the id of the stored user rather than the userId argument, so a
        // stored USER_INFO is required; a null bean throws here.
        DyAdApi.getDyAdApi().jumpAdList(context, ""+bean.getUserId() , 0);
    }


    /**
     * 【试玩游戏】申请权限并打开游戏列表
     *
     */
    @JavascriptInterface
    public void openGameurl(String urlPrefix,String isPermission) {
        // Asks for the permission at index 3 of AppConfig.PERMISSION. The game list opens only
        // when isPermission is exactly "1", so that argument must be non-null, and its intent
        // carries a fixed urlPrefix extra.
        PermissionHelper.PermissionRequest permissionRequest = PermissionHelper.with(context);
        permissionRequest.addPermission(AppConfig.PERMISSION[3]);
        permissionRequest.request();
            if (isPermission.equals("1")){
                Intent intent = new Intent(context, GamePlayActivity.class);
                intent.putExtra("urlPrefix","https://h5.51xianwan.com/try/try_list_plus.aspx?");
                context.startActivity(intent);
        }
    }

    /**
     * 【公共】检查给定的应用是否安装
     * 检查某个应用是否安装，未安装，浏览器下载，已安装，直接打开该app
     */
    @JavascriptInterface
    public void openGivenApp(String packageName, String url) {
        // Both branches ask first: an installed package is opened through AppUtil.openApp,
        // otherwise url is opened with ACTION_VIEW so a browser can fetch the app.
        boolean isInstalled = AppUtil.isAppInstalled(context, packageName);
        //已安装
        if (isInstalled) {
            MessageDialog dialog = new MessageDialog(context);
            dialog.setTitleText("提示");
            dialog.setMessage("是否打开应用?");
            dialog.setCancelButton("取消", v -> dialog.dismiss());
            dialog.setConfirmButton("确定", v -> {
                AppUtil.openApp(context, packageName);
                dialog.dismiss();
            });
            dialog.show();
        } else {
            MessageDialog dialog = new MessageDialog(context);
            dialog.setTitleText("提示");
            dialog.setMessage("是否打开浏览器下载此应用?");
            dialog.setCancelButton("取消", v -> dialog.dismiss());
            dialog.setConfirmButton("确定", v -> {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                context.startActivity(intent);
                dialog.dismiss();
            });
            dialog.show();

        }
    }


    /**
     * 【公共】打开某个QQ聊天窗口
     */
    @JavascriptInterface
    public void openQQChat(String qqNum) {
        Logger.info(qqNum);
        // After confirmation the chat opens through the mqqwpa scheme with qqNum as uin; without
        // QQ installed, only a toast is shown.
        boolean isInstalled = QqUtil.isQqInstalled(context);
        if (isInstalled) {
            MessageDialog dialog = new MessageDialog(context);
            dialog.setTitleText("提示");
            dialog.setMessage("是否打开QQ?");
            dialog.setCancelButton("取消", v -> dialog.dismiss());
            dialog.setConfirmButton("打开QQ", v -> {
                String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + qqNum;
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                dialog.dismiss();
            });
            dialog.show();
        } else {
            ToastUtil.makeText(context, "请安装QQ应用").show();
        }
    }

    /**
     * 【公共】分享链接到第三方app
     */
    @JavascriptInterface
    public void openTeamShare(String title, String content, String iconUrl, String url) {
        Logger.info(url);
        // One webpage message is built and reused by both WeChat options; its thumbnail is always
        // the launcher icon.
        WXWebpageObject wxWebpageObject = new WXWebpageObject();
        wxWebpageObject.webpageUrl = url;
        WXMediaMessage wxMediaMessage = new WXMediaMessage(wxWebpageObject);
        wxMediaMessage.title = title;
        wxMediaMessage.description = content;
        Bitmap iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        wxMediaMessage.thumbData = EditTextUtil.toByteArray(iconBitmap, true);
        ShareDialog shareDialog = new ShareDialog(context);
        // The share sheet is anchored to the bottom of the WebView, and each WeChat callback
        // checks that the client is installed before sending.
        shareDialog.showAtLocation(webView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        shareDialog.setShareCallback(new ShareDialog.ShareCallback() {
            @Override
            public void onTimeline() {
                if (!BaseApplication.wxApi.isWXAppInstalled()) {
                    Toast.makeText(context, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
                } else {
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = EditTextUtil.buildTransaction("webpage");
                    req.message = wxMediaMessage;
                    // timeline here and mTargetScene in onWeChatSession are the only difference
                    // between the two WeChat callbacks.
                    req.scene = timeline;
                    BaseApplication.wxApi.sendReq(req);
                }
            }

            @Override
            public void onWeChatSession() {
                if (!BaseApplication.wxApi.isWXAppInstalled()) {
                    Toast.makeText(context, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
                } else {
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = EditTextUtil.buildTransaction("webpage");
                    req.message = wxMediaMessage;
                    req.scene = mTargetScene;
                    BaseApplication.wxApi.sendReq(req);
                }
            }

            @Override
            public void onQQ() {
                // QQ sharing runs on the UI thread and reuses mTencent, creating it on first use.
                // The bundle carries title, summary, targetUrl and appName, and results go to
                // qqShareListener.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (null == mTencent) {
                            mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
                        }
                        Bundle params = new Bundle();
                        params.putInt("req_type", 1);
                        params.putString("title", title);
                        params.putString("summary", content);
                        params.putString("targetUrl", url);
                        params.putString("appName", "蚂蚁精帮");
                        mTencent.shareToQQ(context, params, qqShareListener);
                    }
                });

            }
        });
    }

    /**
     * 【公共】实名认证申诉
     */
    @JavascriptInterface
    public void realNameShensu() {
        // Opens the appeal screen without extras.
        Intent intent = new Intent(context, AppealActivity.class);
        context.startActivity(intent);
    }

    /**
     * 【我】充值，交由handler走支付宝支付
     */
    @JavascriptInterface
    public void rechargeCon(String userId, String money, String orderId) {
        // Packs the arguments into a Bundle and hands them to the handler as GET_ALIPAY, so the
        // payment flow starts on the handler's thread rather than the bridge thread.
        Bundle bundle = new Bundle();
        bundle.putString("userId", userId);
        bundle.putString("money", money);
        bundle.putString("orderNum", orderId);
        Message message = new Message();
        message.setData(bundle);
        message.what = GET_ALIPAY;
        handler.sendMessage(message);
    }

    /**
     * 【通讯】点击“图片”按钮
     * 跳转保存图片界面
     * <p>
     * 保存图片到本地及分享到微信的方法
     *
     * @param imgUrl
     * @param bgurl
     */
    @JavascriptInterface
    public void saveImg(String imgUrl, String bgurl) {
        // imgUrl is relative to AppConstants.baseUrl. This bitmap is fetched synchronously and
        // used only for QR decoding; the dialog's actions fetch or download the image again.
        String imagePath = AppConstants.baseUrl + imgUrl;
        Bitmap bitmap = ImageUtils.fetchBitmap(imagePath, this.context);
        ImageSaveDialog imageSaveDialog = new ImageSaveDialog(this.context, false);
        imageSaveDialog.showAtLocation(this.webView, Gravity.CENTER, 0, 0);
        imageSaveDialog.setCallback(new ImageSaveDialog.ImageSaveCallback() {
            @Override
            public void onSendToWeChat() {
                //这一块如果运行缓慢可以考虑原图保存,并且缩放功能选择性保存.
                Bitmap bit = ImageUtils.fetchBitmap(imagePath, context);
                WXImageObject wxImageObject = new WXImageObject(bit);
                WXMediaMessage wxImageMessage = new WXMediaMessage();
                wxImageMessage.mediaObject = wxImageObject;
                // The thumbnail is 1/15 of each side, so 1500×900 becomes 100×60. The full bitmap
                // is recycled once the image object and the thumbnail have been made from it.
                Bitmap thumbBitmap = Bitmap.createScaledBitmap(bit, bit.getWidth() / 15, bit.getHeight() / 15, true);
                bit.recycle();
                wxImageMessage.thumbData = EditTextUtil.toByteArray(thumbBitmap, true);
                //构造一个req
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = EditTextUtil.buildTransaction("img"); //transaction字段用来标识一个请求，这个可以随便定
                req.message = wxImageMessage;
                req.scene = mTargetScene;//分享到微信会话
                //调用api接口发送数据到微信
                BaseApplication.wxApi.sendReq(req);
            }

            /*  保存图片  */
            @Override
            public void onSaveToLocal() {
                // Saves into a fixed folder under external storage on a new thread; its callbacks
                // send codes 0 and 1 so the result toast appears on the handler's thread.
                HeadImageTask headImageTask = new HeadImageTask(context, imagePath, Environment.getExternalStorageDirectory() + "/Mayi/", new HeadImageTask.HeadImageCallback() {
                    @Override
                    public void onSuccess(File file) {
                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = "已经保存到 : " + file.getAbsoluteFile();
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onFailure() {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = "保存失败";
                        handler.sendMessage(msg);
                    }
                });
                new Thread(headImageTask).start();
            }

            /*打开链接*/
            @Override
            public void onOpenLink() {
                // Only a decoded string matching Patterns.WEB_URL is opened; anything else gets
                // the invalid link toast.
                boolean match = Patterns.WEB_URL.matcher(stringFromQRCode).matches();
                if (match) {
                    Intent intent = new Intent();
                    intent.setData(Uri.parse(stringFromQRCode));
                    intent.setAction(Intent.ACTION_VIEW);
                    context.startActivity(intent);
                } else {
                    ToastUtil.makeText(context, "链接不合法").show();
                }
            }



        });

        // Decoding reports through callbacks. Success stores the text and enables the QR option
        // only when the text is non-empty. Failure stores an empty string, disables the option and
        // sends code 3 for the not-recognized toast.
        QrCodeDecoder.decode(bitmap, new QrCodeDecoder.DecodeCallback() {
            @Override
            public void onDecodeSuccess(Bitmap bitmap, String result) {
                stringFromQRCode = result;
                Message msg = new Message();
                msg.what = 2;
                msg.obj = result;
                handler.sendMessage(msg);
                if (!TextUtils.isEmpty(stringFromQRCode)) {
                    imageSaveDialog.setQrEnabled(true);
                } else {
                    imageSaveDialog.setQrEnabled(false);
                }
            }

            @Override
            public void onDecodeFailure() {
                stringFromQRCode = "";
                Message msg = new Message();
                msg.what = 3;
                handler.sendMessage(msg);
                imageSaveDialog.setQrEnabled(false);
            }
        });

    }

    /**
     * 【我】会话已过期，重新登录
     */
    @JavascriptInterface
    public void sessionCon() {
        // Same teardown as the confirmed logout, but with no confirmation and without writing the
        // first-start flags back after the clear.
        BaseApplication.getInstance().finishAll();
        JMessageClient.logout();
        SpUtil.clear(this.context);
        Intent intent = new Intent(this.context, LoginActivity.class);
        this.context.startActivity(intent);
    }

    /**
     * 【我】分享应用链接到第三方app
     *
     * @param title
     * @param content
     * @param iconUrl
     * @param url
     */
    @JavascriptInterface
    public void shareApplication(String title, String content, String iconUrl, String url) {
        // The thumbnail comes from iconUrl when one is given; an empty iconUrl falls back to the
        // launcher icon.
        Logger.debug(iconUrl);
        WXWebpageObject wxWebpageObject = new WXWebpageObject();
        wxWebpageObject.webpageUrl = url;
        WXMediaMessage wxMediaMessage = new WXMediaMessage(wxWebpageObject);
        wxMediaMessage.title = title;
        wxMediaMessage.description = content;
        Bitmap iconBitmap = null;
        if (TextUtils.isEmpty(iconUrl)) {
            iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        } else {
            // The icon is read over the network on the calling thread, scaled to 120×150 and
            // compressed, and the downloaded original is recycled. An IOException is only printed
            // and leaves iconBitmap null.
            try (InputStream iconStream = new URL(iconUrl).openStream()) {
                Bitmap downloaded = BitmapFactory.decodeStream(iconStream);
                iconBitmap = ImageUtils.compressBitmap(Bitmap.createScaledBitmap(downloaded, 120, 150, true));
                downloaded.recycle();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        wxMediaMessage.thumbData = EditTextUtil.toByteArray(iconBitmap, true);
        // From here on, the share sheet and its three callbacks work as in openTeamShare.
        ShareDialog shareDialog = new ShareDialog(context);
        shareDialog.showAtLocation(webView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        shareDialog.setShareCallback(new ShareDialog.ShareCallback() {

            @Override
            public void onTimeline() {
                if (!BaseApplication.wxApi.isWXAppInstalled()) {
                    Toast.makeText(context, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
                } else {
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = EditTextUtil.buildTransaction("webpage");
                    req.message = wxMediaMessage;
                    req.scene = timeline;
                    BaseApplication.wxApi.sendReq(req);
                }
            }

            @Override
            public void onWeChatSession() {
                if (!BaseApplication.wxApi.isWXAppInstalled()) {
                    Toast.makeText(context, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
                } else {
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = EditTextUtil.buildTransaction("webpage");
                    req.message = wxMediaMessage;
                    req.scene = mTargetScene;
                    BaseApplication.wxApi.sendReq(req);
                }
            }

            @Override
            public void onQQ() {
                context.runOnUiThread(() -> {
                    if (null == mTencent) {
                        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
                    }
                    Bundle params = new Bundle();
                    params.putInt("req_type", 1);
                    params.putString("title", title);
                    params.putString("summary", content);
                    params.putString("targetUrl", url);
                    params.putString("appName", "蚂蚁精帮");
                    mTencent.shareToQQ(context, params, qqShareListener);

                });
            }
        });
    }

    /**
     * 【工厂】点击“审核”按钮
     * 跳转上传图片界面(UploadPictureActivity)
     */
    @JavascriptInterface
    public void toCheckTask(String taskId, String checkTextFlag, String className,
                            String remainderNum, String unitPrice, String checkTextContent, String url) {
        // Forwards the task data as String extras; remainderNum + "" turns a null into the text
        // null.
        Intent intent = new Intent(this.context, UploadPictureActivity.class);
        intent.putExtra("taskId", taskId);
        intent.putExtra("checkTextFlag", checkTextFlag);
        intent.putExtra("className", className);
        intent.putExtra("remainderNum", remainderNum + "");
        intent.putExtra("unitPrice", unitPrice);
        intent.putExtra("checkTextContent", checkTextContent);
        intent.putExtra("url", url);
        this.context.startActivity(intent);
    }

}
