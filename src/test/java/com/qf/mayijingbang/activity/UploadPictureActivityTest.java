package com.qf.mayijingbang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.qf.mayijingbang.R;
import com.qf.mayijingbang.base.AppConstants;
import com.qf.mayijingbang.bean.EventBean;
import com.qf.mayijingbang.bean.LoginBean;
import com.qf.mayijingbang.bean.UserInfoBean;
import com.qf.mayijingbang.network.ApiHelper;
import com.qf.mayijingbang.network.LoadingObserver;
import com.qf.mayijingbang.network.ResultCallback;
import com.qf.mayijingbang.network.RetrofitClient;
import com.qf.mayijingbang.show_picture.Show9PictureView;
import com.qf.mayijingbang.stub.BackendServer;
import com.qf.mayijingbang.util.SpUtil;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.ui.MatisseActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the compressor decodes the picked pictures
public class UploadPictureActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private int taskId;
    private int eventTag;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer();
        server.start();
        AppConstants.baseUrl = RetrofitClient.baseUrl = server.baseUrl();
        RetrofitClient.getInstance().setBaseUrl(server.baseUrl());
        int publisher = server.addUser("13900000000", "123456", "发布者");
        taskId = server.addTask(publisher, "关注公众号", "0.80", 5, "");
        server.addUser("13800000000", "123456", "做任务的人");
        login("13800000000", "123456");
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    @Subscribe
    public void onEvent(EventBean<?> event) {
        eventTag = event.getTag();
    }

    @Test
    public void twoPicturesAreSubmittedAndTheHomePageIsToldToReload() throws Exception {
        UploadPictureActivity activity = start("0");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.check_text_layout).getVisibility());
        Show9PictureView grid = activity.findViewById(R.id.picture_view);
        RecyclerView.ViewHolder addCell = grid.findViewHolderForAdapterPosition(0);
        addCell.itemView.findViewById(R.id.item_view_id).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MatisseActivity.class.getName(), picker.intent.getComponent().getClassName());

        ArrayList<String> paths = new ArrayList<>();
        paths.add(picture("a.jpg"));
        paths.add(picture("b.jpg"));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, paths));
        await(() -> grid.getDataList().size() == 2);
        assertEquals(2, grid.getDataList().size());

        activity.findViewById(R.id.submit_btn).performClick();
        await(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals(90001, eventTag);
    }

    @Test
    public void emptySelectionIsNotSubmitted() {
        UploadPictureActivity activity = start("1");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.check_text_edit).getVisibility());
        assertEquals("请填写昵称", ((TextView) activity.findViewById(R.id.check_text_content_text)).getText().toString());
        activity.findViewById(R.id.submit_btn).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("请选择图片"));
        assertFalse(activity.isFinishing());
    }

    private UploadPictureActivity start(String checkTextFlag) {
        Intent intent = new Intent(context, UploadPictureActivity.class)
                .putExtra("taskId", String.valueOf(taskId))
                .putExtra("checkTextFlag", checkTextFlag)
                .putExtra("className", "关注公众号")
                .putExtra("remainderNum", "5")
                .putExtra("unitPrice", "0.80")
                .putExtra("checkTextContent", "请填写昵称")
                .putExtra("url", "");
        UploadPictureActivity activity = Robolectric.buildActivity(UploadPictureActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String picture(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }

    private void login(String phone, String password) throws Exception {
        String[] reply = new String[1];
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("password", password);
        ApiHelper.login(params, new LoadingObserver(new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                reply[0] = result;
            }

            @Override
            public void onFailure(String msg) {
                reply[0] = msg;
            }
        }));
        await(() -> reply[0] != null);
        LoginBean bean = new Gson().fromJson(reply[0], LoginBean.class);
        UserInfoBean user = new UserInfoBean();
        user.setToken(bean.getData().getToken());
        user.setUserId(bean.getData().getUserId());
        SpUtil.saveObject(context, user, "USER_INFO");
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
