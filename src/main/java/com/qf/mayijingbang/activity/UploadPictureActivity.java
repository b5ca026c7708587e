/*
 * Lets the user attach up to five photos as proof for a task, plus a text answer when the task
 * requires one. The task details arrive as string extras. Photos are picked or taken with Matisse,
 * compressed one by one and added to a grid view. Submit builds one multipart part per picture,
 * adds the task id, user id and check text, and posts to submitTask. A decrypted result of 1
 * broadcasts EventBean 90001 and closes the screen.
 */
package com.qf.mayijingbang.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qf.mayijingbang.R;
import com.qf.mayijingbang.compress.CompressListener;
import com.qf.mayijingbang.compress.ImageCompressor;
import com.qf.mayijingbang.base.AppConstants;
import com.qf.mayijingbang.base.BaseActivity;
import com.qf.mayijingbang.base.BaseApplication;
import com.qf.mayijingbang.bean.EventBean;
import com.qf.mayijingbang.bean.UpLoadBean;
import com.qf.mayijingbang.bean.UserInfoBean;
import com.qf.mayijingbang.network.ApiHelper;
import com.qf.mayijingbang.network.LoadingObserver;
import com.qf.mayijingbang.network.ResultCallback;
import com.qf.mayijingbang.show_picture.Show9PictureView;
import com.qf.mayijingbang.show_picture.PictureItem;
import com.qf.mayijingbang.show_picture.PictureCallback;
import com.qf.mayijingbang.show_picture.GlideImageLoader;
import com.qf.mayijingbang.show_picture.UrlPictureItem;
import com.qf.mayijingbang.imagepicker.ImageSizeFilter;
import com.qf.mayijingbang.imagepicker.GlideImageEngine;
import com.qf.mayijingbang.util.SpUtil;
import com.qf.mayijingbang.util.ToastUtil;
import com.qf.mayijingbang.util.DecryptUtil;
import com.qf.mayijingbang.util.DeviceInfo;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.SelectionCreator;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadPictureActivity extends BaseActivity implements View.OnClickListener {
    private ArrayList<UrlPictureItem> pictureItems = new ArrayList<>();
    /**
     * pictureView and pictureGrid are both found from R.id.picture_view, so they are the same
     * grid. Pictures are added through one and read at submit through the other.
     */
    private Show9PictureView pictureView;
    private Activity activity = UploadPictureActivity.this;
    private Show9PictureView pictureGrid;
    //返回、提交
    private TextView backButton,submitButton;
    /**
     * taskId和验证文本需要上传
     */
    private String taskId = "";
    /**
     * Set from the checkTextFlag extra. The value 1 shows the check-text field and makes it
     * required on submit.
     */
    private String checkTextFlag = "";
    private String className = "";
    private String remainderNum = "";
    private String unitPrice = "";
    private String checkTextContent = "";

    private TextView taskIdText, remainderNumText, classNameText, unitPriceText, checkTextContentText;
    private EditText checkTextEdit;
    private LinearLayout checkTextLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_upload_picture;
    }

    private void initViews(){
        taskIdText = findViewById(R.id.task_id_text);
        remainderNumText = findViewById(R.id.remainder_num_text);
        checkTextContentText = findViewById(R.id.check_text_content_text);
        classNameText = findViewById(R.id.class_name_text);
        unitPriceText = findViewById(R.id.unit_price_text);
        pictureGrid = findViewById(R.id.picture_view);
        checkTextEdit = findViewById(R.id.check_text_edit);
        backButton = findViewById(R.id.back_btn);
        submitButton = findViewById(R.id.submit_btn);
        checkTextLayout = findViewById(R.id.check_text_layout);

        submitButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    /**
     * Sets the grid to three pictures per row and five at most. Each cell is a third of the screen
     * width minus 20; a 1080-wide screen gives 340. pictureItems is the initial empty list handed
     * to setNewData.
     */
    private void initPictureView() {
        pictureView = findViewById(R.id.picture_view);
        pictureView.setImageLoaderInterface(new GlideImageLoader());
        pictureView.setNewData(pictureItems);
        pictureView.setShowAnim(true);
        pictureView.setOneLineShowNum(3);
        pictureView.setMaxNum(5);
        pictureView.setPicSize((DeviceInfo.getScreenWidth(activity) / 3) - 20);

        pictureView.setPickerListener(new PictureCallback() {
            @Override
            public void onAddPicture(int maxNum) {
                //打开相册的代码
                SelectionCreator matisse = Matisse.from(activity)
                        .choose(MimeType.ofImage());
                matisse.capture(true);
                matisse.showSingleMediaType(true);
                matisse.originalEnable(false);
                matisse.countable(false);
                // Camera shots are written through the app's FileProvider authority, which has to
                // match the one declared for the app.
                matisse.captureStrategy(new CaptureStrategy(true,"com.qf.mayijingbang.fileprovider"));//路径
                // Lets the picker fill only the free slots, so the grid never exceeds five. For
                // example, two pictures already in the grid allow three more.
                matisse.maxSelectable(5 - pictureView.getDataList().size());//可选张数
                matisse.addFilter(new ImageSizeFilter(320, 320, 10 * 1024 * 1024));
                matisse.gridExpectedSize(activity.getResources().getDimensionPixelSize(R.dimen.picture_size));
                matisse.gridExpectedSize(activity.getResources().getDimensionPixelSize(R.dimen.picture_size));
                matisse.restrictOrientation(-1);
                matisse.thumbnailScale(0.85f);
                matisse.imageEngine(new GlideImageEngine());
                // Request code 0 is the value onActivityResult checks for.
                matisse.forResult(0);
            }

            @Override
            public void onPictureRemoved(int index, int maxNum) {

            }

            @Override
            public void onPicturePreview(List<PictureItem> list, int index, int maxNum) {

            }
        });

        pictureView.init();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the start of a touch is checked. The event always goes on to super, so taps still
        // reach their targets.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isTouchOutsideEditText(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (0 == requestCode && resultCode == RESULT_OK) {
            // Each selected path is compressed separately. A compressed file is added to the grid
            // when its own task succeeds, and a failure only shows a toast without adding that
            // picture.
            final List<String> list = Matisse.obtainPathResult(data);
            Log.i(AppConstants.TAG,list.get(0));

            for (String picPath : list) {
                ImageCompressor.CompressTask compressTask = ImageCompressor.getInstance().load(BaseApplication.getAppContext(), picPath);
                compressTask.setListener(new CompressListener() {
                    @Override
                    public void onStart() {
                        Log.i(AppConstants.TAG,"onStart: ");
                    }

                    @Override
                    public void onSuccess(File file) {
                        Log.i(AppConstants.TAG, "onSuccess: " + file.getAbsolutePath());
                        pictureView.addData(new UrlPictureItem(file.getAbsolutePath()));
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.i(AppConstants.TAG,"onError: ");
                        ToastUtil.makeText(activity, "图片压缩失败").show();
                    }
                });
                compressTask.start();
            }
        }
    }

    @Override
    public void onClick(View view){
        switch (view.getId()){
            case R.id.back_btn:
                exitWithAnimation();
                break;
            case R.id.submit_btn:
                // At least one picture is required, and the grid list is the only source of files.
                List<PictureItem> imgDataList = pictureGrid.getDataList();
                if(imgDataList==null || imgDataList.size()==0){
                    ToastUtil.warning(UploadPictureActivity.this,"请选择图片").show();
                    return;
                }
                List<MultipartBody.Part> partList = new ArrayList<>();

                File file = null;
                RequestBody requestBody = null;
                for(PictureItem item : imgDataList){
                    file = new File(item.getUrl());
                    // Each file is sent with a null media type under the form name checkFile, so
                    // the server gets one checkFile part per picture.
                    requestBody = RequestBody.create(null,file);
                    MultipartBody.Part part = MultipartBody.Part.createFormData("checkFile",file.getName(),requestBody);
                    partList.add(part);
                }

                UserInfoBean userInfoBean = null;
                // Check text is required only when the flag is 1, and input that is blank or only
                // spaces is rejected. The user id then comes from the USER_INFO object saved at
                // registration.
                if(checkTextFlag.equals("1") && TextUtils.isEmpty(checkTextEdit.getText().toString().trim())){
                    ToastUtil.info(activity,"请输入验证信息").show();
                    return;
                }else{
                    userInfoBean = SpUtil.getUserInfo(this,"USER_INFO");
                }

                Map<String,Object> params = new HashMap<>();
                // taskId must be a decimal integer string. new Integer parses it and throws
                // NumberFormatException otherwise.
                params.put("task_id",new Integer(taskId));
                params.put("user_id",userInfoBean.getUserId());
                // The untrimmed text is sent, even when the flag is not 1 and the field is hidden.
                params.put("check_text_content",checkTextEdit.getText().toString());
                ApiHelper.submitTask(params,partList,new LoadingObserver(new ResultCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            // The body is decrypted before parsing. A decrypt or parse error falls
                            // into the catch and shows 请求失败.
                            result = DecryptUtil.decrypt(result);
                            UpLoadBean bean = parseJson(result,null,UpLoadBean.class);
                            // Result 1 means success. EventBean tag 90001 is posted on the default
                            // EventBus for its subscribers and the screen closes; any other result
                            // shows the server message.
                            if(bean.getResult().equals("1")){
                                EventBean eventBean = new EventBean();
                                eventBean.setTag(90001);
                                EventBus.getDefault().post(eventBean);
                                exitWithAnimation();
                            }else{
                                ToastUtil.info(UploadPictureActivity.this,bean.getMsg()).show();
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                            ToastUtil.makeText(UploadPictureActivity.this, "请求失败").show();
                        }
                    }

                    @Override
                    public void onFailure(String msg) {

                    }
                },this,true));
        }
    }

    @Override
    protected boolean hasHeader() {
        // Sets the header title and makes the header's back action close the screen, like the back
        // button.
        showMessage("上传图片");
        showEmptyView(v -> exitWithAnimation());
        String taskDetailHtml = "<font color='blue'><u>任务详情</u></font>";
        Html.fromHtml(taskDetailHtml);
        return true;
    }

    @Override
    protected void initData() {
        // initPictureView runs before initViews, and both look up the same grid view id.
        initPictureView();
        initViews();
        if(getIntent()!=null){
            taskId = getIntent().getStringExtra("taskId");
            checkTextFlag = getIntent().getStringExtra("checkTextFlag");
            className = getIntent().getStringExtra("className");
            remainderNum = getIntent().getStringExtra("remainderNum");
            unitPrice = getIntent().getStringExtra("unitPrice");
            checkTextContent = getIntent().getStringExtra("checkTextContent");
            getIntent().getStringExtra("url");

            taskIdText.setText(taskId);
            remainderNumText.setText(remainderNum);
            classNameText.setText(className);
            unitPriceText.setText(unitPrice);
            // INVISIBLE rather than GONE keeps the space of the hidden check-text area in the
            // layout.
            if(checkTextFlag.equals("1")){
                checkTextEdit.setVisibility(View.VISIBLE);
                checkTextLayout.setVisibility(View.VISIBLE);
                checkTextContentText.setText(checkTextContent);
            }else{
                checkTextEdit.setVisibility(View.INVISIBLE);
                checkTextLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Compares the view's box from getLocationInWindow with the touch point from
     * dispatchTouchEvent, both in window terms. Worked case: left 40 and width 600 give right 640,
     * so a touch at x 700 is outside. The bounds are strict, so a touch exactly on an edge counts
     * as outside. A focused view that is not an EditText returns false.
     */
    private boolean isTouchOutsideEditText(View view,MotionEvent event){
        if(view != null && (view instanceof EditText)){
            int[] loc = {0, 0};
            view.getLocationInWindow(loc);
            int left = loc[0],top = loc[1];
            int bottom = top + view.getHeight();
            int right = left + view.getWidth();
            return !((event.getX() > left) && (event.getX() < right) && (event.getY() > top) && (event.getY() < bottom));
        }
        return false;
    }

    private void hideKeyboard(IBinder token){
        // Skips the call when the view has no window token. HIDE_NOT_ALWAYS leaves a keyboard that
        // was shown with SHOW_FORCED.
        if(token != null){
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
