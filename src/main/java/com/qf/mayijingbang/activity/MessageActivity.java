/*
 * Shows the stored user's feedback messages in a recycler list, 20 per page. Pull-to-refresh
 * resets to page 1 and clears the list, and scrolling to the end loads the next page. Requests
 * start only when USER_INFO exists, because the request params are built only then. Each
 * successful response is appended to the list that the adapter also holds.
 */
package com.qf.mayijingbang.activity;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.qf.mayijingbang.R;
import com.qf.mayijingbang.adapter.MessageAdapter;
import com.qf.mayijingbang.base.BaseActivity;
import com.qf.mayijingbang.bean.MessageBean;
import com.qf.mayijingbang.bean.UserInfoBean;
import com.qf.mayijingbang.network.ApiHelper;
import com.qf.mayijingbang.network.LoadingObserver;
import com.qf.mayijingbang.network.ResultCallback;
import com.qf.mayijingbang.util.SpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息列表
 */

public class MessageActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private Map<String, String> requestParams;
    private MessageAdapter messageAdapter;
    private int page = 1;
    private int pageSize = 20;
    /**
     * The adapter is built on this same list, so adding to it and then notifying is enough to show
     * new rows.
     */
    private List<MessageBean.MessageListBean> messageList = new ArrayList<>();
    private SwipeRefreshLayout refreshLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_simple_recycler;
    }

    /**
     * Sets up the back action and the title text before reporting that a header is present.
     */
    @Override
    protected boolean hasHeader() {
        showEmptyView(v -> exitWithAnimation());
        showMessage("查看消息");
        return true;
    }

    @Override
    protected void initData() {
        refreshLayout = findViewById(R.id.swipe_layout);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        refreshLayout.setOnRefreshListener(() -> {
            // Without params (no stored user) it just stops the spinner.
            if (requestParams == null) {
                refreshLayout.setRefreshing(false);
                return;
            }
            page = 1;
            requestParams.put("page", page + "");
            // The list is cleared and the adapter notified before reloading, so old rows disappear
            // at once. The spinner stops right away instead of waiting for the response.
            messageList.clear();
            if (messageAdapter != null) {
                messageAdapter.notifyDataSetChanged();
            }
            loadMessages();
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
        });

        UserInfoBean bean = SpUtil.getUserInfo(this, "USER_INFO");
        if (bean != null) {
            requestParams = new HashMap<>();
            requestParams.put("userId", bean.getUserId() + "");
            requestParams.put("page", page + "");
            requestParams.put("pageSize", pageSize + "");
            loadMessages();
        }
    }

    /**
     * Creates the adapter once and only notifies after that. The load-more listener is set again
     * on every successful load.
     */
    private void setupAdapter() {
        if (messageAdapter == null) {
            messageAdapter = new MessageAdapter(messageList);
            recyclerView.setAdapter(messageAdapter);
        } else {
            messageAdapter.notifyDataSetChanged();
        }

        messageAdapter.setOnLoadMoreListener(() -> {
            // Moves to the next page and requests it. The new rows are appended in loadMessages.
            page++;
            requestParams.put("page", page + "");
            loadMessages();
        }, recyclerView);
    }

    private void loadMessages() {
        ApiHelper.getFeedbackMessages(requestParams, new LoadingObserver(new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    MessageBean bean = parseJson(result, null, MessageBean.class);
                    if (bean.getCode() == 200) {
                        if (bean.getMessageList() != null) {
                            messageList.addAll(bean.getMessageList());
                        }
                        setupAdapter();
                        // A page shorter than pageSize ends loading. For example, 13 rows stop
                        // further loads, while 20 rows allow another. A null list counts as
                        // complete rather than ended.
                        if (bean.getMessageList() != null && bean.getMessageList().size() < pageSize) {
                            messageAdapter.loadMoreEnd();
                        } else {
                            messageAdapter.loadMoreComplete();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String fail) {

            }
        }));
    }
}
