/*
 * Drives FeedbackActivity against the BackendServer from ScreenTestSupport. The test covers the
 * header link to MessageActivity, the toast for empty content, and picking a picture through the
 * Matisse result. It then submits the feedback and reads it back with
 * ApiHelper.getFeedbackMessages, to confirm that both the text and one image reached the backend.
 */
package com.qf.mayijingbang.activity;

import static com.qf.mayijingbang.TestSupport.login;
import static com.qf.mayijingbang.TestSupport.picture;
import static com.qf.mayijingbang.TestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.qf.mayijingbang.R;
import com.qf.mayijingbang.network.ApiHelper;
import com.zhihu.matisse.Matisse;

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

    @Test
    public void feedbackWithAPictureReachesTheBackendAndTheRepliesAreOneTapAway() throws Exception {
        int id = backend.addUser("13800000011", "secret11", "小周");
        // Stores the logged-in user under USER_INFO before the screen opens.
        login("13800000011", "secret11");

        // Opened with the same title and taskId extras that LoginActivity sends for a frozen
        // account.
        FeedbackActivity feedback = open(FeedbackActivity.class, new Intent()
                .putExtra("title", "意见反馈").putExtra("taskId", "0"));
        assertEquals("意见反馈", ((TextView) feedback.findViewById(R.id.txt_message)).getText().toString());
        click(feedback, R.id.txt_action);
        started(MessageActivity.class);
        // Submitting with no content is refused locally, so the toast is checked at once, without
        // waiting.
        click(feedback, R.id.feedback_submit_button);
        assertEquals("\u26a0 请输入反馈内容", ShadowToast.getTextOfLatestToast());

        click(feedback, R.id.feedback_image_text);
        ArrayList<String> paths = new ArrayList<>();
        // A 4 by 4 picture is enough here; picture() writes JPEG data even under this .png name.
        paths.add(picture("proof.png", 4, 4));
        // Answers the picker that the image tap started for result, returning the path list the
        // way Matisse reports a selection.
        shadowOf(feedback).receiveResult(shadowOf(feedback).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, paths));
        type(feedback, R.id.feedback_content_edit, "账号为什么被冻结");
        click(feedback, R.id.feedback_submit_button);
        awaitToast("提交成功");
        assertTrue(feedback.isFinishing());

        Map<String, String> query = new HashMap<>();
        // Lists this user's feedback on the backend; the one entry submitted above is at index 0.
        query.put("userId", id + "");
        JSONObject entry = new JSONObject(request(o -> ApiHelper.getFeedbackMessages(query, o))).getJSONArray("messageList").getJSONObject(0);
        assertEquals("账号为什么被冻结", entry.getString("content"));
        assertEquals(1, entry.getJSONArray("images").length());
    }
}
