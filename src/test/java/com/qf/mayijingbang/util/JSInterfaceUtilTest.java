/*
 * Calls the web page's "qifu" bridge object directly and checks its effects through Robolectric
 * shadows: started intents, toasts, dialogs, popups, the clipboard and the URL loaded back into
 * the web view. MainScreen signs a user in and opens the activity before each test and closes it
 * afterwards, and its backend supplies the URLs. Some tests start their own loopback server or
 * swap AppConstants.baseUrl and restore it afterwards. Native graphics mode gives bitmaps real
 * pixels, which the QR encoding, PNG compression and code detection need.
 */
package com.qf.mayijingbang.util;

import static com.qf.mayijingbang.TestSupport.idle;
import static com.qf.mayijingbang.TestSupport.idleUntil;
import static com.qf.mayijingbang.TestSupport.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.qf.mayijingbang.MainScreen;
import com.qf.mayijingbang.R;
import com.qf.mayijingbang.activity.AppealActivity;
import com.qf.mayijingbang.activity.FeedbackActivity;
import com.qf.mayijingbang.activity.LoginActivity;
import com.qf.mayijingbang.base.AppConstants;
import com.qf.mayijingbang.chat.Chat2Activity;
import com.qf.mayijingbang.view.MessageDialog;
import com.sun.net.httpserver.HttpServer;
import com.zhihu.matisse.Matisse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The `qifu` bridge, called as the home page calls it: on the JSInterfaceUtil the home tab attached.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JSInterfaceUtilTest {

    /**
     * JUnit creates a new test instance for every test, so each test gets a fresh screen.
     */
    private final MainScreen screen = new MainScreen();
    private Activity activity;
    private JSInterfaceUtil qifu;

    @Before
    public void setUp() throws Exception {
        // The sign-in comes before opening, so the screen starts with a stored user whose id
        // goChat compares against.
        screen.signIn();
        activity = screen.open();
        // Discards the intents started during launch, so getNextStartedActivity returns only the
        // ones a bridge call starts.
        shadowOf(activity).clearNextStartedActivities();
        // Fetches the very instance registered on the R.id.web view, so the bridge runs with the
        // same activity and web view the page uses.
        qifu = (JSInterfaceUtil) shadowOf(screen.webView(R.id.web)).getJavascriptInterface("qifu");
    }

    @After
    public void tearDown() {
        screen.close();
    }

    private PopupWindow latestPopup() {
        // Returns null when no popup has been shown, and the recharge-refused test relies on that.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void copyPutsTheTextOnTheClipboard() {
        qifu.copyMessage("邀请码 7");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("邀请码 7", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制到剪贴板!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadSavesTheFileAndRefusesANameLeavingTheFolder() throws Exception {
        qifu.downloadUrl(screen.backend.baseUrl() + "/img/default.png");
        // The file is expected under the folder with the last segment of the URL as its name.
        File file = new File(Environment.getExternalStorageDirectory() + "/Examplesoft/default.png");
        // The download runs asynchronously, so the loopers are run until the completion dialog
        // with this title appears.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().equals("下载完成"));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("文件位置:" + file.getCanonicalPath(), shadowOf(done).getMessage().toString());
        assertTrue(file.length() > 0);

        // The last segment here is "..", which would resolve to the folder's parent, so the bridge
        // must report failure and save nothing.
        qifu.downloadUrl(screen.backend.baseUrl() + "/img/..");
        idle();
        assertEquals("下载失败!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackOpensTheReportScreenForTheTask() {
        qifu.feedback("5");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("举报", intent.getStringExtra("title"));
        assertEquals("5", intent.getStringExtra("taskId"));
    }

    @Test
    public void deviceNumberGoesBackToThePageWithTheInstalledFlag() {
        String device = DeviceInfo.getDeviceUniqueId(activity);
        // The activity's own package is installed, so the second argument is 1. For the absent
        // package below it is 0, while the task id, the quoted "1"-prefixed device id and the last
        // argument pass through unchanged.
        qifu.getDeviceNum("5", activity.getPackageName(), "9");
        assertEquals("javascript:receiveDeviceNum(5,1,'1" + device + "',9)", shadowOf(screen.webView(R.id.web)).getLastLoadedUrl());
        qifu.getDeviceNum("5", "com.example.absent", "9");
        assertEquals("javascript:receiveDeviceNum(5,0,'1" + device + "',9)", shadowOf(screen.webView(R.id.web)).getLastLoadedUrl());
    }

    @Test
    public void chatOpensForAnotherUserButNotForOneself() {
        // The target is the signed-in user, so no chat screen opens.
        qifu.goChat("3", "" + screen.userId, "小明", "");
        assertNull(shadowOf(activity).getNextStartedActivity());

        qifu.goChat("3", "42", "发布者", "http://127.0.0.1/img/a.png");
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(Chat2Activity.class.getName(), chat.getComponent().getClassName());
        assertEquals("42", chat.getStringExtra("targetId"));
        assertEquals("http://127.0.0.1/img/a.png", chat.getStringExtra("avatarFile"));
        assertEquals("3", chat.getStringExtra("taskId"));
        assertEquals("发布者", chat.getStringExtra("nickname"));
    }

    @Test
    public void logoutClearsTheUserAndOpensLogin() {
        qifu.logout();
        // Logout only shows a confirmation dialog, and nothing is cleared until its OK button is
        // clicked.
        MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ok).performClick();

        assertNull(SpUtil.getUserInfo(activity, "USER_INFO"));
        // The default passed here is true, so reading false proves the flag was written during
        // logout.
        assertFalse(SpUtil.get(activity, "isFirstStart", true));
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rechargeEndsUnpaidWithTheErrorToast() throws Exception {
        // The backend accepts this order, so a pay popup appears. Confirming never completes a
        // payment here, so the popup closes and the not-completed toast is shown.
        qifu.rechargeCon("" + screen.userId, "10", "R1");
        idleUntil(() -> latestPopup() != null && latestPopup().isShowing());
        PopupWindow payDialog = latestPopup();
        payDialog.getContentView().findViewById(R.id.pay_confirm).performClick();
        idleUntil(() -> !payDialog.isShowing());

        assertFalse(payDialog.isShowing());
        assertEquals("\u2716 支付未完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedRechargeShowsTheBackendsMessage() {
        // With an amount of "0" the backend refuses the order, its message is shown as a toast,
        // and no popup is ever created.
        qifu.rechargeCon("" + screen.userId, "0", "R2");
        idleUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals("\u2716 订单无效", ShadowToast.getTextOfLatestToast());
        assertNull(latestPopup());
    }

    private static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 does not change the bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void savedImageOffersItsQrLinkOnlyWhenItHoldsACode() throws Exception {
        // Builds a real QR image pixel by pixel, black for set modules and white for the rest, so
        // that decoding has something to find.
        BitMatrix code = new QRCodeWriter().encode("https://invite.example/u/7", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap qr = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                qr.setPixel(x, y, code.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        Bitmap plain = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // A single flat colour with no code, which must fail detection.
        plain.eraseColor(0xFF4CAF50);
        byte[] qrPng = png(qr), plainPng = png(plain);
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/", exchange -> {
            // Only /qr.png serves the code, and every other path gets the plain image.
            byte[] body = exchange.getRequestURI().getPath().equals("/qr.png") ? qrPng : plainPng;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        images.start();
        String site = AppConstants.baseUrl;
        // saveImg resolves its path against this base URL, so the URL is pointed at the image
        // server for the test and restored in finally.
        AppConstants.baseUrl = "http://127.0.0.1:" + images.getAddress().getPort();
        try {
            qifu.saveImg("/qr.png", "");
            idle();
            TextView openLink = latestPopup().getContentView().findViewById(R.id.image_open_link);
            // The link is enabled only when a code was decoded, and clicking it starts an intent
            // whose data is the decoded URI.
            assertTrue(openLink.isEnabled());
            openLink.performClick();
            assertEquals(Uri.parse("https://invite.example/u/7"), shadowOf(activity).getNextStartedActivity().getData());

            qifu.saveImg("/plain.png", "");
            idle();
            assertFalse(latestPopup().getContentView().findViewById(R.id.image_open_link).isEnabled());
            // An image without a code leaves the link disabled and shows the not-recognised toast.
            assertEquals("未能识别二维码", ShadowToast.getTextOfLatestToast());
        } finally {
            AppConstants.baseUrl = site;
            images.stop(0);
        }
    }

    @Test
    public void appealNeedsAPictureAndIsSubmitted() throws Exception {
        qifu.realNameShensu();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Builds the appeal screen from the exact intent the bridge started, so any extras it
        // carries reach the activity.
        AppealActivity appeal = Robolectric.buildActivity(AppealActivity.class, intent).setup().get();
        ((EditText) appeal.findViewById(R.id.appeal_real_name)).setText("王小明");
        ((EditText) appeal.findViewById(R.id.appeal_id_card)).setText("110101199001011234");
        // Name and ID number are filled in but no picture is attached, so the submit is rejected
        // with a toast.
        appeal.findViewById(R.id.appeal_submit).performClick();
        assertEquals("\u26a0 请上传证件照片", ShadowToast.getTextOfLatestToast());

        appeal.findViewById(R.id.appeal_add_picture).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(appeal).getNextStartedActivityForResult();
        ArrayList<String> picked = new ArrayList<>();
        picked.add(picture("id.png", 64, 64));
        // Returns one picked path under the Matisse selection key, as the picker started for a
        // result would.
        shadowOf(appeal).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, picked));
        assertEquals("已选 1 张", ((TextView) appeal.findViewById(R.id.appeal_picture_count)).getText().toString());

        appeal.findViewById(R.id.appeal_submit).performClick();
        // Submitting is asynchronous, and success is shown by the screen finishing and its toast.
        idleUntil(appeal::isFinishing);
        assertTrue(appeal.isFinishing());
        assertEquals("\u2139 申诉已提交", ShadowToast.getTextOfLatestToast());
    }
}
