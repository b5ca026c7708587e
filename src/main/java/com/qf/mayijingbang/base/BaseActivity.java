/*
 * Base screen that subclasses set up through three hooks: getLayoutId supplies the content layout,
 * hasHeader decides whether the shared header, empty and footer views are looked up, and initData
 * runs once the layout is set. showMessage, showAction and showEmptyView act on those views and do
 * nothing when they were not found. It also supplies a loading dialog, navigation with transition
 * animations and Gson parsing, and on destroy it leaves the application's activity list.
 */
package com.qf.mayijingbang.base;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.qf.mayijingbang.R;
import com.qf.mayijingbang.common.SafeTypeAdapterFactory;
import com.qf.mayijingbang.view.CustomLoading;

import java.lang.reflect.Type;

public abstract class BaseActivity extends AppCompatActivity {
    public CustomLoading loadingDialog;
    private TextView messageView;
    private TextView actionView;
    private RelativeLayout emptyLayout;
    private int layoutId;
    protected Gson gson;
    public void showEmptyView(View.OnClickListener onClickListener) {
        if (emptyLayout != null) {
            emptyLayout.setVisibility(View.VISIBLE);
            emptyLayout.setOnClickListener(onClickListener);
        }
    }

    /**
     * Starts clazz when it is non-null; the transition animation is applied either way.
     */
    public void jumpTo(Class<?> clazz) {
        Intent intent = null;
        if (clazz != null) {
            intent = new Intent(this, clazz);
        }
        if (clazz != null && intent != null) {
            startActivity(intent);
        }
        overridePendingTransition(2130771982, 2130771983);
    }

    /**
     * Unlike jumpTo, always finishes this screen, so a null clazz only closes it.
     */
    public void jumpToAndFinish(Class<?> clazz) {
        Intent intent = null;
        if (clazz != null) {
            intent = new Intent(this, clazz);
        }
        if (clazz != null && intent != null) {
            startActivity(intent);
        }
        finish();
        overridePendingTransition(2130771982, 2130771983);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        layoutId = getLayoutId();
        loadingDialog = new CustomLoading(this);
        // Zero means the subclass gave no layout, so creation fails before any content is set.
        if (layoutId == 0) {
            throw new Resources.NotFoundException("=====没有找到布局的资源Id:"+layoutId);
        }
        setContentView(layoutId);
        // When hasHeader is false, messageView, actionView and emptyLayout stay null, which turns
        // the show methods into no-ops.
        if (hasHeader()) {
            RelativeLayout headLayout = findViewById(R.id.layout_header);
            emptyLayout = findViewById(R.id.layout_default);

            ImageView headerIcon = findViewById(R.id.img_icon);
            messageView = findViewById(R.id.txt_message);

            RelativeLayout footerLayout = findViewById(R.id.layout_footer);
            ImageView footerIcon = findViewById(R.id.img_footer);
            actionView = findViewById(R.id.txt_action);
        }
        initData();
        hasHeader();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops this screen from the list that finishAll walks.
        BaseApplication.getInstance().removeActivity(this);
    }

    public void exitWithAnimation() {
        finish();
        overridePendingTransition(R.anim.anll_anim_go_left_out, R.anim.anll_anim_go_right_in);
    }

    public void showMessage(String msg) {
        if (messageView != null) {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(msg);
        }
    }

    public void showAction(String action, View.OnClickListener onClickListener) {
        if (actionView != null) {
            actionView.setVisibility(View.VISIBLE);
            actionView.setText(action);
            actionView.setOnClickListener(onClickListener);
        }
    }


    /**
     * Uses type when given, else clazz, so generic targets such as lists need type. Null or empty
     * input, or both targets null, throw; each call builds a new Gson with SafeTypeAdapterFactory
     * and keeps it in gson.
     */
    public <T> T parseJson(String jsonString, Type type, Class<T> clazz) throws Exception {
        if (TextUtils.isEmpty(jsonString)) {
            throw new Exception("jsonString is null");
        }
        gson = new GsonBuilder().registerTypeAdapterFactory(new SafeTypeAdapterFactory<T>()).create();
        if (type != null) {
            return gson.fromJson(jsonString, type);
        } else if (clazz != null) {
            return gson.fromJson(jsonString, clazz);
        } else {
            throw new Exception("modelClass is null");
        }
    }


    protected abstract boolean hasHeader();

    protected abstract void initData();

    /**
     * Must return a non-zero layout id, or onCreate throws.
     */
    protected abstract int getLayoutId();
}
