/*
 * Shows the user's notifications in a paged list with pull-to-refresh and load-more. notifications
 * is owned by the activity and handed to NotificationAdapter, so loads append to it in place and
 * bindAdapter afterwards only notifies the adapter. page is the page to request next: load-more
 * raises it before loading, refresh resets it to 1, and a failed load steps it back.
 */
package com.qf.mayijingbang.activity;

import android.app.Activity;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.qf.mayijingbang.R;
import com.qf.mayijingbang.adapter.NotificationAdapter;
import com.qf.mayijingbang.base.BaseActivity;
import com.qf.mayijingbang.bean.NotificationBean;
import com.qf.mayijingbang.network.ApiHelper;
import com.qf.mayijingbang.network.ResultCallback;
import com.qf.mayijingbang.network.LoadingObserver;
import com.qf.mayijingbang.util.SpUtil;
import com.qf.mayijingbang.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * 消息通知
 */

public class NotificationActivity extends BaseActivity {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private NotificationAdapter adapter;
    /**
     * The activity itself, used as Context from inner callbacks.
     */
    private Activity activity = this;
    /**
     * 1-based page sent to getPushList; pageSize 10 is also the threshold for spotting the last
     * page.
     */
    private int page = 1;
    private int pageSize = 10;
    /**
     * Backing list shared with the adapter; it is mutated in place and never replaced.
     */
    private List<NotificationBean.ListBean> notifications = new ArrayList<>();

    @Override
    protected boolean hasHeader() {
        showMessage("通知");
        showEmptyView(v -> {
            exitWithAnimation();
        });
        return true;
    }

    @Override
    protected void initData() {
        refreshLayout = findViewById(R.id.swip_notice);
        recyclerView = findViewById(R.id.rv_notice);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        //绑定数据适配器
        bindAdapter();

        //下拉刷新
        refreshLayout.setOnRefreshListener(() -> {
            // Refresh starts over: page 1 and an empty list, with the adapter notified before the
            // request so old rows vanish at once.
            page = 1;
            notifications.clear();
            adapter.notifyDataSetChanged();
            loadNotifications();
        });

        //加载数据
        loadNotifications();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_notification;
    }

    //加载数据
    private void loadNotifications() {
        Map params = new HashMap();
        // userId goes as a string, while page and pageSize go as numbers.
        params.put("userId", "" + SpUtil.getUserInfo(activity, "USER_INFO").getUserId());
        params.put("page", page);
        params.put("pageSize", pageSize);
        ApiHelper.getPushList(params, new LoadingObserver(new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                // The spinner stops whether or not the response parses.
                refreshLayout.setRefreshing(false);
                try {
                    NotificationBean notificationBean = parseJson(result, null, NotificationBean.class);
                    if (notificationBean.getCode() == 200) {
                        if (notificationBean.getList() != null) {
                            notifications.addAll(notificationBean.getList());
                        }
                        //刷新adapter
                        bindAdapter();
                        //本页不足一页时结束上拉加载
                        if (notificationBean.getList() != null && notificationBean.getList().size() < pageSize) {
                            adapter.loadMoreEnd();
                        } else {
                            adapter.loadMoreComplete();
                        }
                    } else {
                        // A non-200 code leaves page and the load-more state unchanged.
                        ToastUtil.makeText(activity, "暂无消息").show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Undoes the increment from the load-more listener so the same page is asked
                    // for again next time.
                    page--;
                    adapter.loadMoreFail();
                }
            }

            @Override
            public void onFailure(String msg) {
                refreshLayout.setRefreshing(false);
                page--;
                adapter.loadMoreFail();
            }
        }));
    }

    //绑定数据适配器
    private void bindAdapter() {
        // The first call creates the adapter; later calls, after each successful load, only notify
        // it.
        if (adapter == null) {
            adapter = new NotificationAdapter(notifications);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        //上拉加载
        adapter.setOnLoadMoreListener(() -> {
            page++;
            loadNotifications();
        }, recyclerView);//参数2为recyclerView
    }
}
