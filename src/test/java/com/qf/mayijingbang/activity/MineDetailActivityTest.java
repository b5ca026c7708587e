/*
 * Drives the personal-detail screen's nickname, gender and avatar rows against the in-process
 * backend. Before each test, setUp registers one user and logs in as that user. Each test opens
 * the screen through start, which passes the user's fields as extras. It then clicks a row,
 * answers the dialog or picker the row opens, and waits until the label, the saved USER_INFO and
 * any event posted on leaving all agree. The flagList extra decides which rows still accept
 * clicks.
 */
package com.qf.mayijingbang.activity;

import static com.qf.mayijingbang.TestSupport.await;
import static com.qf.mayijingbang.TestSupport.idle;
import static com.qf.mayijingbang.TestSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.qf.mayijingbang.R;
import com.qf.mayijingbang.util.SpUtil;
import com.zhihu.matisse.Matisse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the avatar is compressed and shown
public class MineDetailActivityTest extends ScreenTestSupport {

    /**
     * The id the backend gave the user in setUp; start passes it to the screen as a string extra.
     */
    private int userId;

    @Before
    public void setUp() {
        // This nickname matches the userName extra that start sends, so the label starts as "老昵称".
        userId = backend.addUser("13800000000", "123456", "老昵称");
        login("13800000000", "123456");
    }

    @Test
    public void nicknameChangeIsSavedAndASensitiveOneRefused() throws Exception {
        MineDetailActivity activity = start("");
        TextView name = activity.findViewById(R.id.id_tv_nikename);

        // The refused nickname is caught on the screen itself. The toast is read right after idle
        // with no waiting, and the label still holds the old name.
        enterNickname(activity, "赌博达人");
        assertEquals("\u26a0 昵称含有非法字符", ShadowToast.getTextOfLatestToast());
        assertEquals("老昵称", name.getText().toString());

        enterNickname(activity, "新昵称");
        // The accepted name shows up asynchronously, so the label is polled first. Only then is
        // the stored user-info JSON checked for the new userName.
        await(() -> name.getText().toString().equals("新昵称"));
        assertEquals("新昵称", name.getText().toString());
        assertTrue(new Gson().toJson(SpUtil.getUserInfo(app, "USER_INFO")).contains("\"userName\":\"新昵称\""));
    }

    @Test
    public void genderChangeIsSavedAndLeavingReloadsThePersonalCentre() throws Exception {
        MineDetailActivity activity = start("1"); // the nickname was changed once already
        // With flagList "1" the nickname row has no click listener, so a nickname can be changed
        // only once.
        assertFalse(activity.findViewById(R.id.id_rl_nickname).hasOnClickListeners());
        TextView gender = activity.findViewById(R.id.id_tv_gender);
        // "暂无" is what the label shows for the empty gender extra.
        assertEquals("暂无", gender.getText().toString());

        activity.findViewById(R.id.id_rl_gender).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the choice list is the one the test expects to read "女". Picking it does
        // nothing until the positive button is clicked.
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> gender.getText().toString().equals("女"));
        assertEquals("女", gender.getText().toString());
        assertTrue(new Gson().toJson(SpUtil.getUserInfo(app, "USER_INFO")).contains("\"gender\":\"女\""));

        // Back goes straight to onKeyDown rather than through dispatch. Leaving must post an
        // EventBean with tag 50005, which onEvent in the base class records, and must finish the
        // screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(50005, postedTag);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void avatarIsUploadedShownAndThenLocked() throws Exception {
        MineDetailActivity activity = start("");
        activity.findViewById(R.id.id_rl_avatar).performClick();
        // The avatar row starts the image picker for a result, and receiveResult must answer
        // request code 0.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0, picker.requestCode);

        ArrayList<String> paths = new ArrayList<>();
        paths.add(photo());
        // The picker's answer is faked with the Matisse selection-path extra, holding the one
        // generated photo.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, paths));
        ImageView avatar = activity.findViewById(R.id.iv_avatar);
        await(() -> avatar.getDrawable() != null);
        assertNotNull(avatar.getDrawable());
        // Once an avatar has been uploaded, its row loses its click listener, so the avatar can be
        // set only once.
        assertFalse(activity.findViewById(R.id.id_rl_avatar).hasOnClickListeners());
    }

    /**
     * flagList is passed through unchanged. With "" the nickname and avatar rows are clickable;
     * with "1" the nickname counts as already changed.
     */
    private MineDetailActivity start(String flagList) {
        Intent intent = new Intent(app, MineDetailActivity.class)
                .putExtra("userName", "老昵称")
                .putExtra("phoneNum", "13800000000")
                .putExtra("userId", String.valueOf(userId))
                .putExtra("gender", "")
                .putExtra("cityName", "")
                .putExtra("flagList", flagList)
                .putExtra("weixinName", "");
        MineDetailActivity activity = open(MineDetailActivity.class, intent);
        // Runs the main looper so work queued while the screen was set up finishes before the test
        // reads any view.
        idle();
        return activity;
    }

    /**
     * Opens the nickname dialog, types into the dialog's custom EditText view and confirms. idle
     * then runs the click's queued work before the caller asserts.
     */
    private static void enterNickname(MineDetailActivity activity, String nickname) {
        activity.findViewById(R.id.id_rl_nickname).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(nickname);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A camera-sized noisy photo: over 200 KB even after the first compression. */
    private String photo() throws Exception {
        // A 1600x1200 bitmap of random opaque colours, which JPEG cannot shrink much. Seed 3 makes
        // the same file on every run. A single 1600-int row buffer is reused for each line instead
        // of filling a 1,920,000-int array.
        Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        int[] row = new int[1600];
        Random random = new Random(3);
        for (int y = 0; y < 1200; y++) {
            for (int x = 0; x < 1600; x++) {
                row[x] = 0xFF000000 | random.nextInt(0x1000000);
            }
            bitmap.setPixels(row, 0, 1600, 0, y, 1600, 1);
        }
        File file = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 keeps the saved file large, so the avatar path still has real compression
            // work to do.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getAbsolutePath();
    }
}
