package com.qf.mayijingbang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.qf.mayijingbang.R;
import com.qf.mayijingbang.bean.UserInfoBean;
import com.qf.mayijingbang.network.ApiHelper;
import com.qf.mayijingbang.network.LoadingObserver;
import com.qf.mayijingbang.network.ResultCallback;
import com.qf.mayijingbang.util.SpUtil;
import com.zhihu.matisse.Matisse;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest extends ScreenTestSupport {

    private String reply;

    /** Posts through the app's network layer and waits for the body. */
    private JSONObject call(java.util.function.Consumer<LoadingObserver> request) throws Exception {
        reply = null;
        request.accept(new LoadingObserver(new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                reply = result;
            }

            @Override
            public void onFailure(String msg) {
                reply = "{}";
            }
        }));
        await(() -> reply != null);
        return new JSONObject(reply);
    }

    @Test
    public void feedbackWithAPictureReachesTheBackendAndTheRepliesAreOneTapAway() throws Exception {
        int id = backend.addUser("13800000011", "secret11", "小周");
        Map<String, String> login = new HashMap<>();
        login.put("phone", "13800000011");
        login.put("password", "secret11");
        login.put("configInfo", "{}");
        UserInfoBean user = new UserInfoBean();
        user.setUserId(id);
        user.setToken(call(o -> ApiHelper.login(login, o)).getJSONObject("data").getString("token"));
        SpUtil.saveObject(app, user, "USER_INFO");

        FeedbackActivity feedback = open(FeedbackActivity.class, new Intent()
                .putExtra("title", "意见反馈").putExtra("taskId", "0"));
        assertEquals("意见反馈", ((TextView) feedback.findViewById(R.id.txt_message)).getText().toString());
        click(feedback, R.id.txt_action);
        started(MessageActivity.class);
        click(feedback, R.id.feedback_submit_button);
        assertEquals("\u26a0 请输入反馈内容", ShadowToast.getTextOfLatestToast());

        File picture = new File(app.getCacheDir(), "proof.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(feedback, R.id.feedback_image_text);
        ArrayList<String> paths = new ArrayList<>();
        paths.add(picture.getPath());
        shadowOf(feedback).receiveResult(shadowOf(feedback).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, paths));
        type(feedback, R.id.feedback_content_edit, "账号为什么被冻结");
        click(feedback, R.id.feedback_submit_button);
        awaitToast("提交成功");
        assertTrue(feedback.isFinishing());

        Map<String, String> query = new HashMap<>();
        query.put("userId", id + "");
        JSONObject entry = call(o -> ApiHelper.getFeedbackMessages(query, o)).getJSONArray("messageList").getJSONObject(0);
        assertEquals("账号为什么被冻结", entry.getString("content"));
        assertEquals(1, entry.getJSONArray("images").length());
    }
}
