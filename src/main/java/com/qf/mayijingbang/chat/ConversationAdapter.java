/*
 * RecyclerView adapter for the conversation list: each row is inflated from the caller's layout id
 * and filled in onBindViewHolder from the Conversation at that position. Clicks go to
 * OnItemClickListener with the holder's current position. The list is held by reference, so the
 * caller changes it and then notifies the adapter.
 */
package com.qf.mayijingbang.chat;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qf.mayijingbang.R;
import com.qf.mayijingbang.util.ImageLoadUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;

/**
 * Rows of single conversations over the caller's list: avatar, name, latest text, time, unread count.
 */
public class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives this adapter, the clicked row view and its current adapter position.
     */
    public interface OnItemClickListener {
        void onItemClick(RecyclerView.Adapter<?> adapter, View view, int position);
    }

    private final int layoutResId;
    private final List<Conversation> data;
    private OnItemClickListener onItemClickListener;

    public ConversationAdapter(int layoutResId, List<Conversation> data) {
        this.layoutResId = layoutResId;
        this.data = data;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        // A plain anonymous holder: the row's views are found again on each bind, not cached.
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
        };
        // The click listener is set once per holder and reads the position at click time, so a row
        // that moved after binding still reports the right index; NO_POSITION, a row being
        // removed, is dropped.
        view.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClick(this, v, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Conversation conversation = data.get(position);
        View view = holder.itemView;
        // Rows are single conversations whose target info is a UserInfo; any other target type
        // fails this cast.
        UserInfo user = (UserInfo) conversation.getTargetInfo();

        ImageView avatar = view.findViewById(R.id.iv_conversation_avatar);
        // Without an avatar file the default image is set explicitly, so a recycled row never
        // keeps the previous row's picture.
        if (conversation.getAvatarFile() != null) {
            ImageLoadUtil.loadFile(view.getContext(), conversation.getAvatarFile(), avatar);
        } else {
            avatar.setImageResource(R.drawable.ic_default_avatar);
        }

        // Uses the title when there is no user, otherwise the nickname, or the user name when the
        // nickname is empty; for example, nickname "" and user name "u1" shows "u1".
        String name = user == null ? conversation.getTitle()
                : TextUtils.isEmpty(user.getNickname()) ? user.getUserName() : user.getNickname();
        ((TextView) view.findViewById(R.id.tv_conversation_name)).setText(name);

        Message latest = conversation.getLatestMessage();
        String text = "";
        // Text content shows its text; any other content shows its content type's enum name in
        // brackets; with no latest message the field is cleared to "".
        if (latest != null) {
            text = latest.getContent() instanceof TextContent
                    ? ((TextContent) latest.getContent()).getText() : "[" + latest.getContentType().name() + "]";
        }
        ((TextView) view.findViewById(R.id.tv_conversation_text)).setText(text);

        // A date of 0 or less shows an empty time; otherwise month-day and hour:minute, formatted
        // in the device's locale and time zone.
        long date = conversation.getLastMsgDate();
        ((TextView) view.findViewById(R.id.tv_conversation_time))
                .setText(date > 0 ? new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(date)) : "");

        TextView unread = view.findViewById(R.id.tv_conversation_unread);
        int count = conversation.getUnReadMsgCnt();
        // A count of 0 hides the badge, so a recycled row drops an old badge; the text is set even
        // while the badge is hidden.
        unread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        unread.setText(String.valueOf(count));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
