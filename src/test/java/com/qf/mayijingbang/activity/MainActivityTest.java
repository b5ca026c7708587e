/*
 * Tests MainActivity with a real signed-in session from MainScreen. It covers tab switching with
 * its EventBus posts and double-tap guard, permission results, the update dialog, and the unread
 * badge fed through the IM server. It also covers back-key handling across WebView history,
 * per-tab page loads carrying the token, the WebView file choosers and the article share button.
 * Every test signs in first and resets MainActivity's static tap and back-press timestamps, which
 * outlive the activity between tests. Native graphics mode gives real bitmaps for the compression
 * check.
 */
package com.qf.mayijingbang.activity;

import static com.qf.mayijingbang.TestSupport.call;
import static com.qf.mayijingbang.TestSupport.idle;
import static com.qf.mayijingbang.TestSupport.idleUntil;
import static com.qf.mayijingbang.TestSupport.picture;
import static com.qf.mayijingbang.TestSupport.sendMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.qf.mayijingbang.MainScreen;
import com.qf.mayijingbang.R;
import com.qf.mayijingbang.bean.EventBean;
import com.qf.mayijingbang.fragment.PersonalCenterFragment;
import com.qf.mayijingbang.view.CustomViewPager;
import com.qf.mayijingbang.view.UpdateDialog;
import com.zhihu.matisse.Matisse;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.options.RegisterOptionalUserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * JUnit builds a new test instance per test, so each test gets its own fixture and event list.
     */
    private final MainScreen screen = new MainScreen();
    /**
     * Tags of every EventBean posted while this instance is registered with EventBus.
     */
    private final List<Integer> posted = new ArrayList<>();

    @Subscribe
    public void onEvent(EventBean event) {
        posted.add(event.getTag());
    }

    @Before
    public void setUp() throws Exception {
        screen.signIn();
        // Zero makes the first tab tap and the first back press in a test count as fresh, whatever
        // earlier tests left behind.
        MainActivity.lastTabClickTime = 0;
        MainActivity.lastBackPressTime = 0;
    }

    @After
    public void tearDown() {
        // Only some tests register; unregister runs after every test so no instance stays
        // subscribed.
        EventBus.getDefault().unregister(this);
        screen.close();
    }

    @Test
    public void tabClickPostsItsEventAndShowsItsPageAndADoubleTapToasts() {
        MainActivity activity = screen.open();
        // Registered after open(), so only events caused by the taps below are recorded.
        EventBus.getDefault().register(this);
        CustomViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(0, pager.getCurrentItem());

        // The third tab is pager page 2 and posts its event once the looper runs.
        activity.findViewById(R.id.tab_third).performClick();
        idle();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(posted.contains(50003));

        // A second tap right after the first falls inside the double-tap guard: the page stays, a
        // toast shows, and no event is posted for the fifth tab.
        activity.findViewById(R.id.tab_fifth).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("您点击的太快了", ShadowToast.getTextOfLatestToast());
        assertFalse(posted.contains(50005));
    }

    @Test
    public void permissionsDeniedForGoodOpenTheSettingsDialogAndGrantedDoNot() {
        MainActivity activity = screen.open();
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        // Drops activities started while opening, so the next started activity is the one these
        // results cause.
        shadowOf(activity).clearNextStartedActivities();

        // All three denied, and none is granted, so easypermissions opens its settings dialog
        // through AppSettingsDialogHolderActivity.
        activity.onRequestPermissionsResult(1, perms, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Granted first, so the app finds the permissions held when it checks, and no settings
        // dialog follows.
        shadowOf(activity.getApplication()).grantPermissions(perms);
        activity.onRequestPermissionsResult(1, perms, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aNewerVersionShowsTheUpdateDialogWhoseButtonOpensTheDownload() throws Exception {
        // The backend announces version 2 with a download URL, which the app takes as newer than
        // itself.
        screen.backend.setVersion(2, "修复问题", "http://127.0.0.1/app.apk", false);
        MainActivity activity = screen.open();
        // The version check answers asynchronously; the looper runs until the latest dialog is the
        // UpdateDialog.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("修复问题", ((TextView) dialog.findViewById(R.id.message2)).getText().toString());

        dialog.findViewById(R.id.ok).performClick();
        // The ok button opens the download URL in an ACTION_VIEW intent.
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/app.apk"), download.getData());
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theBadgeShowsTheUnreadCount() throws Exception {
        String me = "" + screen.userId;
        // Both the signed-in user and sender 42 need IM accounts; call() answers the callback
        // code, 0 on success.
        assertEquals(0, call(cb -> JMessageClient.register(me, me, new RegisterOptionalUserInfo(), cb)));
        assertEquals(0, call(cb -> JMessageClient.register("42", "42", new RegisterOptionalUserInfo(), cb)));
        // Signed in as 42, the two texts go to the user's id and wait unread for that user.
        assertEquals(0, call(cb -> JMessageClient.login("42", "42", cb)));
        for (String text : new String[]{"在吗", "任务的问题"}) {
            Message message = JMessageClient.createSingleTextMessage(me, null, text);
            assertEquals(0, sendMessage(message));
        }
        // The sender logs out before the screen opens as the signed-in user.
        JMessageClient.logout();

        MainActivity activity = screen.open();
        TextView badge = activity.findViewById(R.id.tv_badge);
        // No badge shows before the unread count is read in.
        assertEquals(View.GONE, badge.getVisibility());
        idleUntil(() -> JMessageClient.getAllUnReadMsgCount() == 2);
        // what ImMessageHandler posts for the offline messages (no IM event reaches it here: the event scanner accepts no subscriber)
        EventBus.getDefault().post(new EventBean(100003));
        // After the event the badge shows the unread count: two messages, so "2".
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
    }

    @Test
    public void backOnASubPageGoesBackInItsTabAndTwiceOnARootPageFinishes() {
        MainActivity activity = screen.open();
        WebView home = screen.webView(R.id.web);
        ShadowWebView shadowHome = shadowOf(home);
        // Simulated page starts, the home root then a sub page; on the sub page the message badge
        // area is hidden.
        shadowHome.getWebViewClient().onPageStarted(home, screen.backend.baseUrl() + "/app/home/index", null);
        shadowHome.getWebViewClient().onPageStarted(home, screen.backend.baseUrl() + "/app/task/detail", null);
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.llayout_message_badge).getVisibility());
        // Gives the back key WebView history to go back through.
        shadowHome.setCanGoBack(true);

        // Back on a sub page with history goes back one page in the same WebView and does not
        // finish the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(1, shadowHome.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Back on the home root, the badge area shows and back switches to the exit path: the
        // first press toasts, the second finishes.
        shadowHome.getWebViewClient().onPageStarted(home, screen.backend.baseUrl() + "/app/home/index", null);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llayout_message_badge).getVisibility());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachWebTabLoadsItsPageWithTheUsersToken() {
        MainActivity activity = screen.open();
        // The four web tabs, their WebViews and the path each loads from the backend base URL,
        // matched by index.
        int[] tabs = {R.id.tab_first, R.id.tab_third, R.id.tab_fourth, R.id.tab_fifth};
        int[] webViews = {R.id.web, R.id.wv_find, R.id.wv_web, R.id.weview_personal_center};
        String[] paths = {"/app/home/index", "/app/home/p/find", "/app/home/p/campaignJd", "/appRouter/toPersonalCenter"};
        for (int i = 0; i < tabs.length; i++) {
            // Reset each round so consecutive taps are not taken as a double tap.
            MainActivity.lastTabClickTime = 0;
            activity.findViewById(tabs[i]).performClick();
            idle();
            ShadowWebView web = shadowOf(screen.webView(webViews[i]));
            assertEquals(screen.backend.baseUrl() + paths[i], web.getLastLoadedUrl());
            Map<String, String> headers = web.getLastAdditionalHttpHeaders();
            // Each load sends the login token as the authorization header and adds a JavaScript
            // bridge named qifu.
            assertEquals(screen.token, headers.get("authorization"));
            assertTrue(web.getJavascriptInterface("qifu") != null);
        }
    }

    @Test
    public void theWebFileChooserAnswersWithTheCompressedPicture() throws Exception {
        MainActivity activity = screen.open();
        WebView home = screen.webView(R.id.web);
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> pageCallback = answers::add;
        // A page asks for a file, and the activity answers by starting the Matisse picker for
        // result.
        shadowOf(home).getWebChromeClient().onShowFileChooser(home, pageCallback, null);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.zhihu.matisse.ui.MatisseActivity", picker.intent.getComponent().getClassName());

        // 1600 by 1200 at JPEG quality 100 is large enough that the compressed picture must come
        // out smaller.
        File photo = new File(picture("photo.jpg", 1600, 1200));
        ArrayList<String> picked = new ArrayList<>();
        picked.add(photo.getPath());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, picked));
        // The answer may come later, so the looper runs until the page callback has fired.
        idleUntil(() -> !answers.isEmpty());

        File sent = new File(answers.get(0)[0].getPath());
        assertTrue(sent.exists());
        // The page receives a new file, not the picked one, and it is smaller.
        assertNotEquals(photo.getCanonicalPath(), sent.getCanonicalPath());
        assertTrue(sent.length() < photo.length());
    }

    @Test
    public void thePersonalCentresFileChooserIsAnsweredOnCancelAndALatePictureIsDropped() {
        MainActivity activity = screen.open();
        activity.findViewById(R.id.tab_fifth).performClick();
        idle();
        WebView personal = screen.webView(R.id.weview_personal_center);
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> pageCallback = answers::add;
        shadowOf(personal).getWebChromeClient().onShowFileChooser(personal, pageCallback, null);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // A cancel still answers the page, with null; a WebView file chooser left unanswered will
        // not open again.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));

        // a picture arriving when no page waits for it (as after the screen was rebuilt while picking)
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PersonalCenterFragment) {
                // A result with no waiting page callback must not answer the page a second time.
                fragment.onActivityResult(0, Activity.RESULT_OK, new Intent());
            }
        }
        assertEquals(1, answers.size());
    }

    @Test
    public void theArticleShareButtonSavesTheArticleAndLoadsTheReturnedPage() throws Exception {
        MainActivity activity = screen.open();
        WebView home = screen.webView(R.id.web);
        ShadowWebView shadowHome = shadowOf(home);
        String site = screen.backend.baseUrl();
        // A finished article page makes the app evaluate JavaScript on it; its callback is
        // answered with the site as a JSON string.
        shadowHome.getWebViewClient().onPageFinished(home, site + "/api/third/article/read");
        // the article page's implUrl() answers the site the article is saved at
        shadowHome.getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + site + "\"");
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The share button is the last child the activity added to its content view.
        View shareButton = content.getChildAt(content.getChildCount() - 1);

        // The shared article is whatever URL the WebView currently shows.
        home.loadUrl("https://news.example/a/1");
        shareButton.performClick();
        // After saving, the WebView loads the saved-article page for this user's id.
        String saved = site + "/api/third/article/saved?user_id=" + screen.userId;
        idleUntil(() -> saved.equals(shadowHome.getLastLoadedUrl()));
        assertEquals(saved, shadowHome.getLastLoadedUrl());

        // a next article whose page gives no share address is not shared to the last one's
        shadowHome.getWebViewClient().onPageFinished(home, site + "/api/third/article/read?id=2");
        shadowHome.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        // The share address comes from the current article alone; with none, the button only
        // toasts.
        shareButton.performClick();
        assertEquals("暂不支持该文章", ShadowToast.getTextOfLatestToast());
    }
}
