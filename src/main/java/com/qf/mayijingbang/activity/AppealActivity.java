/*
 * Collects a real-name appeal. Picked image paths accumulate in pictures across picker rounds, up
 * to MAX_PICTURES in total. submit checks the fields, turns each picture into a multipart part
 * named files, and sends them with userId, name, ID number and note through
 * ApiHelper.submitAppeal. The answer is parsed as a BaseBean: code 200 shows its message and
 * closes the screen, and any other code shows the message as an error.
 */
package com.qf.mayijingbang.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.qf.mayijingbang.R;
import com.qf.mayijingbang.base.BaseActivity;
import com.qf.mayijingbang.bean.BaseBean;
import com.qf.mayijingbang.bean.UserInfoBean;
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
 * Real-name appeal: name, ID number, an optional note and at least one ID picture go to /app/user/appeal.
 */
public class AppealActivity extends BaseActivity {

    /**
     * The limit applies to the total across all picker rounds; pickPictures asks Matisse only for
     * the remaining slots.
     */
    private static final int MAX_PICTURES = 3;

    private EditText realNameEdit;
    private EditText idCardEdit;
    private EditText contentEdit;
    private TextView pictureCountText;
    /**
     * Paths from every picker round, in the order they were picked.
     */
    private final List<String> pictures = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_appeal;
    }

    @Override
    protected boolean hasHeader() {
        showMessage("实名认证申诉");
        showEmptyView(v -> exitWithAnimation());
        return true;
    }

    @Override
    protected void initData() {
        realNameEdit = findViewById(R.id.appeal_real_name);
        idCardEdit = findViewById(R.id.appeal_id_card);
        contentEdit = findViewById(R.id.appeal_content);
        pictureCountText = findViewById(R.id.appeal_picture_count);
        findViewById(R.id.appeal_add_picture).setOnClickListener(v -> pickPictures());
        findViewById(R.id.appeal_submit).setOnClickListener(v -> submit());
    }

    private void pickPictures() {
        // With 3 already chosen the picker is not opened.
        if (pictures.size() >= MAX_PICTURES) {
            ToastUtil.warning(this, "最多" + MAX_PICTURES + "张").show();
            return;
        }
        // Example: with 1 picture chosen, maxSelectable is 3 - 1 = 2. Request code 0 is the one
        // onActivityResult matches.
        Matisse.from(this).choose(MimeType.ofImage())
                .maxSelectable(MAX_PICTURES - pictures.size())
                .imageEngine(new GlideImageEngine())
                .forResult(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 0 with RESULT_OK adds paths; a cancelled picker leaves the list unchanged.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            // addAll appends, so rounds of 2 and then 1 leave 3 pictures, and the label shows that
            // new total.
            pictures.addAll(Matisse.obtainPathResult(data));
            pictureCountText.setText("已选 " + pictures.size() + " 张");
        }
    }

    private void submit() {
        String realName = realNameEdit.getText().toString().trim();
        String idCard = idCardEdit.getText().toString().trim();
        // Name and ID number are trimmed first, so whitespace-only input counts as empty; the note
        // may be empty.
        if (TextUtils.isEmpty(realName) || TextUtils.isEmpty(idCard)) {
            ToastUtil.warning(this, "请填写姓名和身份证号").show();
            return;
        }
        if (pictures.isEmpty()) {
            ToastUtil.warning(this, "请上传证件照片").show();
            return;
        }
        // Precondition: a user is stored under USER_INFO, as BindingPhoneNumberActivity saves it;
        // the result is dereferenced without a check.
        UserInfoBean user = SpUtil.getUserInfo(this, "USER_INFO");
        Map<String, String> map = new HashMap<>();
        map.put("userId", user.getUserId() + "");
        map.put("realName", realName);
        map.put("idCard", idCard);
        map.put("content", contentEdit.getText().toString().trim());
        List<MultipartBody.Part> parts = new ArrayList<>();
        for (String path : pictures) {
            File file = new File(path);
            parts.add(MultipartBody.Part.createFormData("files", file.getName(),
                    RequestBody.create(MediaType.parse("image/*"), file)));
        }
        // onFailure is empty, so a failed request leaves the form filled in and shows no message
        // from this screen.
        ApiHelper.submitAppeal(map, parts, new LoadingObserver(new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    // parseJson comes from BaseActivity; any exception from parsing or from
                    // reading the bean is only printed, and the screen stays open.
                    BaseBean bean = parseJson(result, null, BaseBean.class);
                    // Code 200 is success: its message is shown and the screen closes. Any other
                    // code shows the server message as an error and keeps the form.
                    if (bean.getCode() == 200) {
                        ToastUtil.info(AppealActivity.this, bean.getMsg()).show();
                        exitWithAnimation();
                    } else {
                        ToastUtil.error(AppealActivity.this, bean.getMsg()).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String msg) {
            }
        }, this, true));
    }
}
