/*
 * Shows the signed-in user's push messages as a paged list with pull-to-refresh and
 * scroll-to-load-more. Page state is kept in currentPage and the notifications list, and the
 * adapter displays that list. Refresh, resume and load-more all go through loadNotifications,
 * which appends one page of results and tells the adapter whether more pages remain. A failed load
 * steps currentPage back by one, so the next load-more asks for the same page again. The views and
 * adapter must exist before any load, and they do because onCreateView runs initViews before
 * onResume.
 */
package com.qf.mayijingbang.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.qf.mayijingbang.R;
import com.qf.mayijingbang.adapter.NotificationAdapter;
import com.qf.mayijingbang.base.BaseFragment;
import com.qf.mayijingbang.bean.NotificationBean;
import com.qf.mayijingbang.bean.UserInfoBean;
import com.qf.mayijingbang.network.ApiHelper;
import com.qf.mayijingbang.network.LoadingObserver;
import com.qf.mayijingbang.network.ResultCallback;
import com.qf.mayijingbang.util.SpUtil;
import com.qf.mayijingbang.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息列表界面
 */

public class NotificationFragment extends BaseFragment {

    private View rootView;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private NotificationAdapter adapter;
    /**
     * Page number sent as the page parameter, starting at 1. It is incremented before each
     * load-more and reset to 1 on refresh and on resume.
     */
    private int currentPage = 1;
    /**
     * Sent to the server as pageSize, and also used as the threshold that marks the last page.
     */
    private int pageSize = 10;
    private List<NotificationBean.ListBean> notifications = new ArrayList<>();

    @Override
    public void lazyLoad() {
    }

    public static NotificationFragment newInstance() {
        Bundle args = new Bundle();
        NotificationFragment fragment = new NotificationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_notification, null);
        initViews();
        return rootView;
    }

    private void initViews() {

        refreshLayout = rootView.findViewById(R.id.swipe_container);
        recyclerView = rootView.findViewById(R.id.rv_notification);

        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        setupAdapter();

        // Refresh starts over: it sets page 1, shows the emptied list at once, then sends a fresh
        // request whose result is appended to that emptied list.
        refreshLayout.setOnRefreshListener(() -> {
            currentPage = 1;
            notifications.clear();
            adapter.notifyDataSetChanged();
            loadNotifications();
        });
    }

    /**
     * The first call creates the adapter over the notifications list and attaches it. Later calls,
     * made after each successful page, only notify it. The load-more listener is set again on
     * every call and bound to recyclerView.
     */
    private void setupAdapter() {
        if (adapter == null) {
            adapter = new NotificationAdapter(notifications);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        adapter.setOnLoadMoreListener(() -> {
            currentPage++;
            loadNotifications();
        }, recyclerView);
    }

    private void loadNotifications() {
        Map<String, Object> map = new HashMap<>();
        // The userId comes from the user info stored under USER_INFO and is sent as a string; page
        // and pageSize are sent as integers.
        UserInfoBean userInfoBean = SpUtil.getUserInfo(getActivity(), "USER_INFO");
        map.put("userId", "" + userInfoBean.getUserId());
        map.put("page", currentPage);
        map.put("pageSize", pageSize);
        // The LoadingObserver gets only the callback, so no loading dialog appears and the swipe
        // indicator is the only sign of progress.
        ApiHelper.getPushList(map, new LoadingObserver(new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    NotificationBean notificationBean = parseJson(result, null, NotificationBean.class);
                    if (notificationBean.getCode() == 200) {
                        if (notificationBean.getList() != null) {
                            notifications.addAll(notificationBean.getList());
                        }
                        setupAdapter();
                        // A short page ends paging. With pageSize 10, a page of 7 items calls
                        // loadMoreEnd, while a page of exactly 10 calls loadMoreComplete and
                        // allows another load. A null list also takes the loadMoreComplete branch.
                        if (notificationBean.getList() != null && notificationBean.getList().size() < pageSize) {
                            adapter.loadMoreEnd();
                        } else {
                            adapter.loadMoreComplete();
                        }
                    } else {
                        // Any code other than 200 leaves the list and the page number unchanged
                        // and only shows a toast.
                        ToastUtil.makeText(getActivity(), "暂无消息").show();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A parse failure undoes the increment. For example, if page 3 fails,
                    // currentPage goes back to 2, so the next load-more requests page 3 again.
                    currentPage--;
                    adapter.loadMoreFail();
                }
                // Reached on every success path, including after a caught exception, so the
                // refresh spinner stops in each case.
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(String message) {
                refreshLayout.setRefreshing(false);
                currentPage--;
                adapter.loadMoreFail();
            }
        }));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume reloads from page 1 and discards the pages already loaded.
        currentPage = 1;
        if (notifications != null) {
            notifications.clear();
            adapter.notifyDataSetChanged();
        }
        loadNotifications();
    }
}
