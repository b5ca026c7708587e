/*
 * Lists the single (non-group) JMessage conversations in a RecyclerView and opens Chat2Activity
 * when one is tapped. initViews registers for EventBus, sets up both lists and fills conversations
 * from JMessageClient; splitByType then copies the non-group entries into singleList, which the
 * adapter keeps showing. Event 100001 reloads everything, and event 100003 clears the unread count
 * of the conversation whose user name matches the message. singleList and conversations hold the
 * same Conversation objects, so a change made through either list shows in the adapter.
 */
package com.qf.mayijingbang.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.UserInfo;

import com.qf.mayijingbang.R;
import com.qf.mayijingbang.base.BaseFragment;
import com.qf.mayijingbang.bean.EventBean;
import com.qf.mayijingbang.bean.UserInfoBean;
import com.qf.mayijingbang.chat.Chat2Activity;
import com.qf.mayijingbang.chat.ConversationAdapter;
import com.qf.mayijingbang.util.SpUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ConversationListFragment extends BaseFragment {

    private View rootView;
    private ConversationAdapter conversationAdapter;
    private RecyclerView conversationList, groupList;
    private List<Conversation> conversations = new ArrayList<>();
    /**
     * Backs the adapter once it exists. It is cleared and refilled in place and never replaced, so
     * notifyDataSetChanged sees the new entries.
     */
    private List<Conversation> singleList = new ArrayList<>();

    /**
     * Holds the stored user id as text. It is filled in at the end of initViews and read only when
     * a row is clicked.
     */
    private String taskId = "";

    public ConversationListFragment() {
        // Required empty public constructor
    }


    public static ConversationListFragment newInstance() {
        Bundle args = new Bundle();
        ConversationListFragment fragment = new ConversationListFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_conversation_list, null);
        initViews();
        return rootView;
    }

    private void splitByType(List<Conversation> conversations) {
        List<Conversation> groupList = new ArrayList<>();
        singleList.clear();
        for (int i = 0; i < conversations.size(); i++) {
            if (conversations.get(i).getType() == ConversationType.group) {
                groupList.add(conversations.get(i));
            } else {
                singleList.add(conversations.get(i));
            }
        }
        showConversations(singleList);
    }

    private void showConversations(List<Conversation> list) {
        // On the first call the adapter takes this list; later calls only refresh it. This works
        // because list is always the same singleList object.
        if (conversationAdapter == null) {
            conversationAdapter = new ConversationAdapter(R.layout.item_conversation, list);
            conversationList.setAdapter(conversationAdapter);

        } else {
            conversationAdapter.notifyDataSetChanged();
        }

        // Set again on every call, each time capturing the same list.
        conversationAdapter.setOnItemClickListener((adapter, view, position) -> {
            UserInfo userInfo = (UserInfo) list.get(position).getTargetInfo();

            // The chat target is the user's user name; the title is the nickname, or the user name
            // when the nickname is empty.
            final String targetId = "" + userInfo.getUserName();
            String contentTitle = TextUtils.isEmpty(userInfo.getNickname()) ? "" + userInfo.getUserName() : userInfo.getNickname();

            // The unread count is cleared locally and 100003 is posted to notify other
            // subscribers. JMessageClient is then told which single conversation is entered before
            // the chat screen opens.
            list.get(position).setUnReadMessageCnt(0);
            adapter.notifyDataSetChanged();
            EventBus.getDefault().post(new EventBean(100003));
            JMessageClient.enterSingleConversation(targetId);
            Intent intent = new Intent(getActivity(), Chat2Activity.class);

            intent.putExtra("targetId", targetId);
            intent.putExtra("nickname", contentTitle);
            intent.putExtra("taskId", taskId);

            // avatarFile is always present as an extra: either the avatar's absolute path or an
            // empty string.
            if (userInfo != null) {
                if (userInfo.getAvatarFile() != null) {
                    intent.putExtra("avatarFile", userInfo.getAvatarFile().getAbsolutePath());
                } else {
                    intent.putExtra("avatarFile", "");
                }
            } else {
                intent.putExtra("avatarFile", "");
            }

            startActivity(intent);
        });
    }

    private void initViews() {
        EventBus.getDefault().register(this);

        conversationList = rootView.findViewById(R.id.recycler_view_conversations);
        conversationList.setLayoutManager(new LinearLayoutManager(getActivity()));
        conversationList.setHasFixedSize(true);

        groupList = rootView.findViewById(R.id.recycler_view_groups);
        groupList.setLayoutManager(new LinearLayoutManager(getActivity()));
        groupList.setHasFixedSize(true);
        loadConversations();

        UserInfoBean bean = SpUtil.getUserInfo(getActivity(), "USER_INFO");

        taskId = bean.getUserId() + "";

    }

    private void loadConversations() {
        if (JMessageClient.getConversationList() != null) {
            // addAll appends, so a reload must clear conversations first, as the 100001 branch
            // does. Nothing is shown when the list is empty.
            conversations.addAll(JMessageClient.getConversationList());
            if (conversations != null && conversations.size() > 0) {
                splitByType(conversations);
            }
        }
    }


    @Override
    public void lazyLoad() {

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    @Subscribe
    public void onEventMainThread(EventBean event) {

        /** 更新会话列表 */
        if (event.getTag() == 100001) {
            conversations.clear();
            loadConversations();

        } else if (event.getTag() == 100003) {
            String targetId = (String) event.getMsg();

            for (int i = 0; i < conversations.size(); i++) {
                // Group conversations are kept here too; only single ones have a user target.
                if (conversations.get(i).getType() != ConversationType.single) {
                    continue;
                }
                UserInfo userInfo = (UserInfo) conversations.get(i).getTargetInfo();
                // Every matching single conversation is reset, and the adapter refreshes once for
                // each match.
                if (userInfo.getUserName().equals(targetId)) {
                    conversations.get(i).setUnReadMessageCnt(0);
                    conversationAdapter.notifyDataSetChanged();
                }

            }

        } else {
            event.getTag();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }


}
