/*
 * Shows the signed-in user's profile from intent extras and lets the user change avatar, nickname
 * and gender where flagList does not forbid it. initData copies the extras into fields and
 * initViews fills the rows. initViews then attaches a click handler only for each field whose flag
 * digit is missing from flagList; the avatar path continues through the Matisse picker into
 * onActivityResult. Every edit sends a map with a "type" ("1" nickname, "3" gender, "4" avatar)
 * and the stored user id through ApiHelper. On code 200 the view, the matching field and, for
 * nickname and gender, the USER_INFO object kept by SpUtil are updated together. Leaving through
 * the header or the back key posts an EventBean with code 50005.
 */
package com.qf.mayijingbang.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.im.android.api.JMessageClient;

import com.qf.mayijingbang.R;
import com.qf.mayijingbang.compress.ImageCompressor;
import com.qf.mayijingbang.compress.CompressListener;
import com.qf.mayijingbang.base.BaseActivity;
import com.qf.mayijingbang.base.BaseApplication;
import com.qf.mayijingbang.base.AppConstants;
import com.qf.mayijingbang.bean.UserInfoUpdateBean;
import com.qf.mayijingbang.bean.EventBean;
import com.qf.mayijingbang.bean.UserInfoBean;
import com.qf.mayijingbang.common.SensitiveFilter;
import com.qf.mayijingbang.imagepicker.ImageSizeFilter;
import com.qf.mayijingbang.imagepicker.GlideImageEngine;
import com.qf.mayijingbang.network.ApiHelper;
import com.qf.mayijingbang.network.LoadingObserver;
import com.qf.mayijingbang.network.ResultCallback;
import com.qf.mayijingbang.util.SpUtil;
import com.qf.mayijingbang.util.ToastUtil;
import com.qf.mayijingbang.util.EditTextUtil;
import com.qf.mayijingbang.util.ImageLoadUtil;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.SelectionCreator;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import org.greenrobot.eventbus.EventBus;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * 个人信息详情
 */

public class MineDetailActivity extends BaseActivity {

    /**
     * Bound in initViews; avatarView is later redrawn from the uploaded file after a successful
     * avatar change.
     */
    private ImageView avatarView;
    TextView nameView;
    private TextView phoneView;
    private TextView userIdView;
    private TextView weixinView;

    /**
     * Rows start non-clickable in initViews and are re-enabled only when the matching flag digit
     * is absent from flagList.
     */
    private RelativeLayout avatarRow;
    RelativeLayout nicknameRow;
    RelativeLayout genderRow;

    /**
     * Copied from the launching intent; userName and gender are overwritten after successful
     * edits, so the next request sends the current value as "olda".
     */
    private String userImg;
    private String userName;
    private String phoneNum;
    private String userId;
    private String gender;
    private String cityName;
    private String flagList;
    private String weixinName;

    TextView genderView;
    private TextView cityView;

    /**
     * Index into the {"男","女"} choices; it starts at 0 and keeps the last pick across dialog
     * openings, so the preselected item is the last one chosen, not read from gender.
     */
    int genderIndex = 0;
    /**
     * The activity itself, kept as a Context for dialogs, toasts and SpUtil calls made from inner
     * callbacks.
     */
    Context context = this;

    @Override
    protected boolean hasHeader() {
        showMessage("我的信息");
        // Header back button closes with animation first, then posts EventBean 50005, the same
        // event onKeyDown posts for the back key.
        showEmptyView(v -> {
            exitWithAnimation();
            EventBus.getDefault().post(new EventBean<>(50005));
        });
        return true;
    }

    @Override
    protected void initData() {
        // Any extra that was not supplied leaves its field null.
        if (getIntent() != null) {
            userImg = getIntent().getStringExtra("userImg");
            userName = getIntent().getStringExtra("userName");
            phoneNum = getIntent().getStringExtra("phoneNum");
            userId = getIntent().getStringExtra("userId");
            gender = getIntent().getStringExtra("gender");
            cityName = getIntent().getStringExtra("cityName");
            flagList = getIntent().getStringExtra("flagList");
            weixinName = getIntent().getStringExtra("weixinName");
        }

        // Must run before the avatar load below, because initViews is what binds avatarView.
        initViews();

        //初始化头像
        ImageLoadUtil.loadUrl(context, userImg, avatarView);
    }

    private void initViews() {
        avatarRow = findViewById(R.id.id_rl_avatar);
        nicknameRow = findViewById(R.id.id_rl_nickname);
        genderRow = findViewById(R.id.id_rl_gender);
        avatarView = findViewById(R.id.iv_avatar);
        nameView = findViewById(R.id.id_tv_nikename);
        phoneView = findViewById(R.id.id_tv_mobile);
        userIdView = findViewById(R.id.id_tv_customnum);
        genderView = findViewById(R.id.id_tv_gender);
        cityView = findViewById(R.id.id_tv_city);
        weixinView = findViewById(R.id.id_tv_weixin);
        weixinView.setText(weixinName);
        // Every editable row starts disabled; the flag checks further down turn back on only the
        // rows whose flag digit is missing from flagList.
        nameView.setFocusable(false);
        nameView.setClickable(false);
        nameView.setFocusableInTouchMode(false);
        nicknameRow.setFocusable(false);
        nicknameRow.setClickable(false);
        nicknameRow.setFocusableInTouchMode(false);
        genderView.setFocusable(false);
        genderView.setClickable(false);
        genderView.setFocusableInTouchMode(false);
        genderRow.setFocusable(false);
        genderRow.setClickable(false);
        genderRow.setFocusableInTouchMode(false);
        cityView.setFocusable(false);
        cityView.setClickable(false);
        cityView.setFocusableInTouchMode(false);


        // Phone and user id are only displayed; no handler here changes them.
        nameView.setText(userName);
        phoneView.setText(phoneNum);
        userIdView.setText(userId);
        // Null or empty gender shows the placeholder 暂无 instead of a blank.
        if (TextUtils.isEmpty(gender)) {
            genderView.setText("暂无");
        } else {
            genderView.setText(gender);
        }

        cityView.setText(cityName);

        // 头像
        if (!flagList.contains("4")) {
            // contains is a substring test: flagList "1,4" locks nickname and avatar but leaves
            // gender editable because it holds no "3".
            avatarRow.setOnClickListener(v -> openImagePicker());
        }

        // 昵称
        if (!flagList.contains("1")) {
            // Undo the disabling done above so taps reach the listener.
            nicknameRow.setFocusable(true);
            nicknameRow.setClickable(true);
            nicknameRow.setFocusableInTouchMode(true);
            nicknameRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new dialog and EditText are built on every tap, so text typed earlier does
                    // not carry over.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("修改昵称");
                    final EditText nicknameView = new EditText(context);
                    nicknameView.setHint("请输入昵称");
                    // setMaxEms sets the field's width in ems; it does not limit how many
                    // characters are accepted.
                    nicknameView.setMaxEms(12);
                    nicknameView.setSingleLine(true);
                    builder.setView(nicknameView);
                    EditTextUtil.setup(nicknameView);
                    builder.setNegativeButton("取消", null);
                    // Returning early after a toast still closes the dialog, since the positive
                    // button dismisses it by default.
                    builder.setPositiveButton("确定", (dialog, which) -> {
                        String newName = nicknameView.getText().toString().trim();
                        // Length is measured after trim, so " a " (length 1) is rejected while
                        // "ab" passes.
                        if (newName.length() < 2) {
                            ToastUtil.makeText(context, "昵称最少两个字").show();
                            return;
                        } else if (new SensitiveFilter().containsSensitive(newName, 2)) {
                            ToastUtil.warning(context, "昵称含有非法字符").show();
                            return;
                        }

                        // Nickname request: type "1", the user id from stored USER_INFO, the
                        // current name under "olda" and the new one under "newa".
                        Map<String, Object> m = new HashMap<>();
                        m.put("type", "1");
                        m.put("userId", SpUtil.getUserInfo(context, "USER_INFO").getUserId());
                        m.put("olda", userName);
                        m.put("newa", newName);
                        ApiHelper.updateUserInfoData(m, new LoadingObserver(new ResultCallback() {
                            @SuppressLint("SetTextI18n")
                            @Override
                            public void onSuccess(String result) {
                                try {
                                    // Parse errors fall into the catch below and are only printed,
                                    // so the user gets no message for them.
                                    UserInfoUpdateBean updateBean = parseJson(result, null, UserInfoUpdateBean.class);
                                    if (updateBean.getCode() == 200) {
                                        // View, field and stored USER_INFO change together, so the
                                        // screen, the next "olda" and screens reading SpUtil
                                        // agree.
                                        nameView.setText(newName);
                                        userName = newName;
                                        //修改本地端的uesrInfo
                                        UserInfoBean u = SpUtil.getUserInfo(context, "USER_INFO");
                                        u.setUserName(newName);
                                        SpUtil.saveObject(context, u, "USER_INFO");
                                    } else {
                                        // Any non-200 code shows the server message and leaves all
                                        // local state unchanged.
                                        ToastUtil.makeText(context, updateBean.getMessage()).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(String msg) {
                                // The failure text handed to the callback is shown as is; nothing
                                // local changes.
                                ToastUtil.makeText(context, msg).show();
                            }
                        }));
                    });
                    // The dialog is shown at once; the request only starts when 确定 is pressed.
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            });
        }

        // 性别
        if (!flagList.contains("3")) {
            genderRow.setFocusable(true);
            genderRow.setClickable(true);
            genderRow.setFocusableInTouchMode(true);
            genderRow.setOnClickListener(v -> {
                final String[] genders = new String[]{"男", "女"};
                // Choosing an item only stores its index in genderIndex; nothing is sent until 确定.
                AlertDialog.Builder builder = new AlertDialog.Builder(MineDetailActivity.this);
                builder.setTitle("请选择");
                //设置一个下拉的列表选择项
                builder.setSingleChoiceItems(genders, genderIndex, (dialog, which) -> {
                    genderIndex = which;
                });

                builder.setPositiveButton("确定", (dialog, which) -> {
                    // Reads genderIndex when confirming, so with no tap the preselected index is
                    // used; on a first opening that sends 男.
                    String newGender = genders[genderIndex];
                    //自己修改修改接口
                    Map<String, Object> m = new HashMap<>();
                    // Same request shape as the nickname change with type "3"; "olda" is null when
                    // no gender extra was passed in.
                    m.put("type", "3");
                    m.put("userId", SpUtil.getUserInfo(context, "USER_INFO").getUserId());
                    m.put("olda", gender);
                    m.put("newa", newGender);
                    ApiHelper.updateUserInfoData(m, new LoadingObserver(new ResultCallback() {
                        @SuppressLint("SetTextI18n")
                        @Override
                        public void onSuccess(String result) {
                            try {
                                UserInfoUpdateBean updateBean = parseJson(result, null, UserInfoUpdateBean.class);
                                if (updateBean.getCode() == 200) {
                                    // Same three-way sync as the nickname change: view, field,
                                    // then stored USER_INFO.
                                    genderView.setText(newGender);
                                    gender = newGender;
                                    //修改本地端的uesrInfo
                                    UserInfoBean u = SpUtil.getUserInfo(context, "USER_INFO");
                                    u.setGender(newGender);
                                    SpUtil.saveObject(context, u, "USER_INFO");
                                } else {
                                    ToastUtil.makeText(context, updateBean.getMessage()).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(String msg) {
                            ToastUtil.makeText(context, msg).show();
                        }
                    }));
                });
                builder.setNegativeButton("取消", null);
                //使用builder创建出对话框对象
                AlertDialog dialog = builder.create();
                //显示对话框
                dialog.show();
            });
        }

        if (!flagList.contains("2")) {
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mine_detail;
    }

    //打开图片选择器
    private void openImagePicker() {
        // Single-image picker with in-picker camera capture; its result returns to
        // onActivityResult under request code 0.
        SelectionCreator matisse = Matisse.from(this).choose(MimeType.ofImage());
        matisse.capture(true);
        matisse.showSingleMediaType(true);
        matisse.originalEnable(true);
        matisse.countable(true);
        // Captured photos go through the FileProvider with this authority, which has to match a
        // provider declared for the app.
        matisse.captureStrategy(new CaptureStrategy(true, "com.qf.mayijingbang.fileprovider"));
        matisse.maxSelectable(1);
        matisse.addFilter(new ImageSizeFilter(320, 320, 10 * 1024 * 1024));
        matisse.gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size));
        matisse.gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size));
        matisse.restrictOrientation(-1);
        matisse.thumbnailScale(0.85f);
        matisse.imageEngine(new GlideImageEngine());
        // Request code 0 is the value onActivityResult tests for.
        matisse.forResult(0);
    }

    //相册回调
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only picker results with RESULT_OK are handled; cancelling the picker does nothing.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            // maxSelectable(1) normally yields one path, but the loop compresses and uploads each
            // path on its own.
            List<String> paths = Matisse.obtainPathResult(data);
            for (String path : paths) {
                // Every picked image is compressed once first; onSuccess receives the compressed
                // file.
                ImageCompressor.CompressTask compressTask = ImageCompressor.getInstance().load(BaseApplication.getAppContext(), path);
                compressTask.setListener(new CompressListener() {
                    @Override
                    public void onSuccess(File file) {
                        // Size check uses integer division in KB: 205,000 bytes gives 200 and is
                        // uploaded directly, while 210,000 bytes gives 205 and is compressed
                        // again.
                        if (file.length() / 1024 > 200) {
                            //大于200K
                            ImageCompressor.CompressTask compressTask = ImageCompressor.getInstance().load(BaseApplication.getAppContext(), file.getAbsolutePath());
                            compressTask.setListener(new CompressListener() {
                                /*
                                 *
                                 *第二次压缩
                                 * */
                                @Override
                                public void onSuccess(File file) {
                                    // Avatar upload: the form map carries userId and type "4", and
                                    // the image goes as a multipart part.
                                    Map<String, Object> m = new HashMap<>();
                                    m.put("userId", SpUtil.getUserInfo(context, "USER_INFO").getUserId());
                                    m.put("type", "4");
                                    RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                                    // The part name is "img.png" and the filename is the
                                    // compressed file's own name.
                                    MultipartBody.Part body = MultipartBody.Part.createFormData("img.png", file.getName(), requestBody);
                                    ApiHelper.updateUserInfo(m, body, new LoadingObserver(new ResultCallback() {
                                        @Override
                                        public void onSuccess(String result) {
                                            try {
                                                UserInfoUpdateBean updateBean = parseJson(result, null, UserInfoUpdateBean.class);
                                                if (updateBean.getCode() == 200) {
                                                    // On 200 the avatar is shown from the local file and
                                                    // also sent to JMessageClient with no callback. The
                                                    // row listener is then removed, so the avatar cannot
                                                    // be changed again on this screen.
                                                    ImageLoadUtil.loadFile(context, file, avatarView);
                                                    JMessageClient.updateUserAvatar(file, null);
                                                    MineDetailActivity.this.avatarRow.setOnClickListener(null);
                                                } else {
                                                    ToastUtil.makeText(context, updateBean.getMessage()).show();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onFailure(String msg) {
                                            ToastUtil.makeText(context, msg).show();
                                        }
                                    }));
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // Failure of the second compression pass; nothing is uploaded.
                                    ToastUtil.makeText(context, "图片压缩失败").show();
                                }

                                @Override
                                public void onStart() {

                                }
                            });

                            // The listener is set before start so every callback reaches it.
                            compressTask.start();

                        } else {
                            //正常加载
                            Map<String, Object> m = new HashMap<>();
                            // Same upload as the second-pass branch, using the output of the first
                            // compression.
                            m.put("userId", SpUtil.getUserInfo(context, "USER_INFO").getUserId());
                            m.put("type", "4");
                            RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                            MultipartBody.Part body = MultipartBody.Part.createFormData("img.png", file.getName(), requestBody);
                            ApiHelper.updateUserInfo(m, body, new LoadingObserver(new ResultCallback() {
                                @Override
                                public void onSuccess(String result) {
                                    try {
                                        UserInfoUpdateBean updateBean = parseJson(result, null, UserInfoUpdateBean.class);
                                        if (updateBean.getCode() == 200) {
                                            ImageLoadUtil.loadFile(context, file, avatarView);
                                            JMessageClient.updateUserAvatar(file, null);
                                            MineDetailActivity.this.avatarRow.setOnClickListener(null);
                                        } else {
                                            ToastUtil.makeText(context, updateBean.getMessage()).show();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(String msg) {
                                    ToastUtil.makeText(context, msg).show();
                                }
                            }));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failure of the first compression; neither a second pass nor an upload
                        // happens.
                        Log.i(AppConstants.TAG, "onError: ");
                        ToastUtil.makeText(context, "图片压缩失败").show();
                    }

                    @Override
                    public void onStart() {

                    }
                });
                // Starts the first compression for this path; the listener set above handles the
                // result.
                compressTask.start();
            }


        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key posts 50005 before closing and is consumed, so the default back handling
        // does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            EventBus.getDefault().post(new EventBean<>(50005));
            exitWithAnimation();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
