/*
 * Submits feedback text with optional pictures. The header action opens MessageActivity, and
 * tapping the image text opens the Matisse picker for up to three images. submit sends userId,
 * taskId, flag and content through ApiHelper.submitFeedback, or through submitFeedbackWithImages
 * with one multipart part per picture when any were chosen. A 200 answer shows a success toast and
 * closes the screen; other codes show the server message. BindingPhoneNumberActivity opens it with
 * taskId "0" and flag "1".
 */
package com.qf.mayijingbang.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.qf.mayijingbang.R;
import com.qf.mayijingbang.base.BaseActivity;
import com.qf.mayijingbang.bean.BaseBean;
import com.qf.mayijingbang.imagepicker.GlideImageEngine;
import com.qf.mayijingbang.network.ApiHelper;
import com.qf.mayijingbang.network.LoadingObserver;
import com.qf.mayijingbang.network.ResultCallback;
import com.qf.mayijingbang.util.SpUtil;
import com.qf.mayijingbang.util.ToastUtil;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * 意见反馈 / 举报: extras title, taskId ("0" = general) and flag (absent = "0"). The content goes to the backend
 * with the chosen pictures, if any; the header action opens the replies (MessageActivity).
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    private EditText contentEdit;
    private TextView imageText;
    /**
     * Each picker round replaces this list, so it holds only the last selection of at most 3.
     */
    private List<String> imagePaths = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feedback;
    }

    @Override
    protected boolean hasHeader() {
        showMessage(getIntent().getStringExtra("title"));
        showEmptyView(v -> exitWithAnimation());
        showAction("我的反馈", v -> jumpTo(MessageActivity.class));
        return true;
    }

    @Override
    protected void initData() {
        contentEdit = findViewById(R.id.feedback_content_edit);
        imageText = findViewById(R.id.feedback_image_text);
        imageText.setOnClickListener(this);
        findViewById(R.id.feedback_submit_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The submit button is the only other view registered with this listener.
        if (v.getId() == R.id.feedback_image_text) {
            // Request code 0 is the one onActivityResult matches; unlike AppealActivity, every
            // round allows 3 and replaces the earlier pick.
            Matisse.from(this)
                    .choose(MimeType.ofImage())
                    .maxSelectable(3)
                    .imageEngine(new GlideImageEngine())
                    .forResult(0);
        } else {
            submit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == RESULT_OK) {
            // Replaces the earlier selection: picking 2 and then 1 leaves a single image.
            imagePaths = Matisse.obtainPathResult(data);
            imageText.setText("已选择" + imagePaths.size() + "张图片");
        }
    }

    private void submit() {
        String content = contentEdit.getText().toString().trim();
        // Content is trimmed, so whitespace-only input counts as empty.
        if (TextUtils.isEmpty(content)) {
            ToastUtil.warning(this, "请输入反馈内容").show();
            return;
        }
        String taskId = getIntent().getStringExtra("taskId");
        String flag = getIntent().getStringExtra("flag");
        Map<String, String> params = new HashMap<>();
        // Assumes a user is stored under USER_INFO, as BindingPhoneNumberActivity saves it; the
        // result is dereferenced without a check.
        params.put("userId", SpUtil.getUserInfo(this, "USER_INFO").getUserId() + "");
        // Missing extras fall back to "0", so a screen opened with only a title sends taskId 0 and
        // flag 0.
        params.put("taskId", taskId == null ? "0" : taskId);
        params.put("flag", flag == null ? "0" : flag);
        params.put("content", content);
        // One observer serves both request paths, so the answer is handled the same way with or
        // without pictures.
        LoadingObserver observer = new LoadingObserver(new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    BaseBean bean = parseJson(result, null, BaseBean.class);
                    if (bean.getCode() == 200) {
                        ToastUtil.makeSuccessToast(FeedbackActivity.this, "提交成功").show();
                        exitWithAnimation();
                    } else {
                        ToastUtil.error(FeedbackActivity.this, bean.getMsg()).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String msg) {
            }
        }, this, true);
        // With no pictures the plain request is used and no multipart parts are built.
        if (imagePaths.isEmpty()) {
            ApiHelper.submitFeedback(params, observer);
            return;
        }
        List<MultipartBody.Part> parts = new ArrayList<>();
        for (String path : imagePaths) {
            File file = new File(path);
            // Parts are named images here, whereas AppealActivity uses files; OkHttp reads each
            // file when the request body is written.
            parts.add(MultipartBody.Part.createFormData("images", file.getName(),
                    RequestBody.create(MediaType.parse("image/*"), file)));
        }
        ApiHelper.submitFeedbackWithImages(params, parts, observer);
    }
}
