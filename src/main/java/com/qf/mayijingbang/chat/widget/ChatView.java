/*
 * A LinearLayout that wraps the children of activity_chat and forwards calls to them. init finds
 * the title, the pull-to-refresh layout, the message list and the input view, and the other
 * setters and getters then pass listeners and actions through to those views. init must run before
 * any other method, since every child field is null until then. setAdapter gives the adapter and
 * the list one shared reversed layout manager.
 */
package com.qf.mayijingbang.chat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qf.mayijingbang.R;

import cn.jiguang.imui.chatinput.ChatInputView;
import cn.jiguang.imui.chatinput.listener.OnCameraCallbackListener;
import cn.jiguang.imui.chatinput.listener.OnMenuClickListener;
import cn.jiguang.imui.chatinput.listener.RecordVoiceListener;
import cn.jiguang.imui.messages.MsgListAdapter;
import cn.jiguang.imui.messages.ptr.PullToRefreshLayout;

/**
 * The chat screen's body (layout activity_chat): the header with the title, the message list
 * inside its pull-to-refresh layout, and the input bar. The list takes the height the input bar
 * and its menu leave.
 */
public class ChatView extends LinearLayout {

    private TextView titleView;
    private PullToRefreshLayout ptrLayout;
    private RecyclerView messageListView;
    private ChatInputView chatInputView;

    /**
     * Only the XML-inflation constructor exists, so the view is created from a layout file rather
     * than from code with just a context.
     */
    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Binds the children; call once after the layout is inflated. */
    public void init() {
        // These ids must exist in the inflated layout; a missing one leaves its field null, and
        // the first later call that uses it throws.
        titleView = findViewById(R.id.chat_title);
        ptrLayout = findViewById(R.id.chat_ptr_layout);
        messageListView = findViewById(R.id.chat_msg_list);
        chatInputView = findViewById(R.id.chat_input);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /** Shows the adapter newest at the bottom; position 0 is the newest item. */
    public void setAdapter(MsgListAdapter<?> adapter) {
        // reverseLayout true puts position 0 at the bottom; the adapter gets the same manager
        // instance the list uses, so both work on one layout state.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, true);
        adapter.setLayoutManager(layoutManager);
        messageListView.setLayoutManager(layoutManager);
        messageListView.setAdapter(adapter);
    }

    public PullToRefreshLayout getPtrLayout() {
        return ptrLayout;
    }

    public RecyclerView getMessageListView() {
        return messageListView;
    }

    public ChatInputView getChatInputView() {
        return chatInputView;
    }

    public View getSelectAlbumBtn() {
        return chatInputView.getSelectAlbumBtn();
    }

    /**
     * false: an input menu or the keyboard is about to open; the list shrinks by itself to the
     * room left. true: the list was touched or a picture went out, so the menu closes and the list
     * takes its room back.
     */
    public void setMsgListHeight(boolean isTouchMsgList) {
        // With false no call is made here.
        if (isTouchMsgList) {
            chatInputView.dismissMenuLayout();
        }
    }

    /** Touches on the message list reach the listener too (the list itself keeps scrolling). */
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        // The same listener goes to this view and to the list; a listener that returns true for
        // the list's touches consumes them before the list's own scrolling.
        super.setOnTouchListener(listener);
        messageListView.setOnTouchListener(listener);
    }

    /**
     * This and the setters below only forward to the input view; calling them before init throws.
     */
    public void setMenuClickListener(OnMenuClickListener listener) {
        chatInputView.setMenuClickListener(listener);
    }

    public void setRecordVoiceListener(RecordVoiceListener listener) {
        chatInputView.setRecordVoiceListener(listener);
    }

    public void setOnCameraCallbackListener(OnCameraCallbackListener listener) {
        chatInputView.setOnCameraCallbackListener(listener);
    }

    /** Records a voice message into dir/name until the record button is released. */
    public void startVoiceRecord(String dir, String name) {
        chatInputView.startRecordVoice(dir, name);
    }

    /** Takes a photo into dir/name through the device camera. */
    public void takePhoto(String dir, String name) {
        // dir and name are passed unchanged to the input view.
        chatInputView.takePhoto(dir, name);
    }
}
