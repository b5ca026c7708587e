// Stand-in for the chat UI library's message list adapter (cn.jiguang.imui.messages.MsgListAdapter), which is
// not served here: one row per message, received on the left and sent on the right, drawing text, voice
// (played on tap), picture and video cover through the ImageLoader, and the send status of a sent message.
// Position 0 is the newest message; the list runs in a reversed LinearLayoutManager.
package cn.jiguang.imui.messages;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import cn.jiguang.imui.R;
import cn.jiguang.imui.commons.ImageLoader;
import cn.jiguang.imui.commons.models.IMessage;
import cn.jiguang.imui.commons.models.IUser;

public class MsgListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<MsgListAdapter.ViewHolder> {

    private final ImageLoader imageLoader;
    private final List<MESSAGE> items = new ArrayList<>();
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private Context context;
    private RecyclerView.LayoutManager layoutManager;
    private boolean earPhone;
    private OnMsgClickListener<MESSAGE> msgClickListener;
    private OnMsgLongClickListener<MESSAGE> msgLongClickListener;
    private OnAvatarClickListener<MESSAGE> avatarClickListener;
    private OnMsgStatusViewClickListener<MESSAGE> statusViewClickListener;
    private OnLoadMoreListener loadMoreListener;
    private int loadMorePage;
    private int loadMoreSize;

    /** senderId and holders do not change the rows here: the message type says sent or received. */
    public MsgListAdapter(String senderId, HoldersConfig holders, ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /** The row holders; this stand-in has one row layout for every kind. */
    public static class HoldersConfig {
    }

    public interface OnMsgClickListener<MESSAGE extends IMessage> {
        void onMessageClick(MESSAGE message);
    }

    public interface OnMsgLongClickListener<MESSAGE extends IMessage> {
        void onMessageLongClick(View view, MESSAGE message);
    }

    public interface OnAvatarClickListener<MESSAGE extends IMessage> {
        void onAvatarClick(MESSAGE message);
    }

    public interface OnMsgStatusViewClickListener<MESSAGE extends IMessage> {
        void onStatusViewClick(MESSAGE message);
    }

    /** Called once each time a new oldest row comes into view; page counts from 1. */
    public interface OnLoadMoreListener {
        void onLoadMore(int page, int totalCount);
    }

    public void setOnMsgClickListener(OnMsgClickListener<MESSAGE> listener) {
        msgClickListener = listener;
    }

    public void setMsgLongClickListener(OnMsgLongClickListener<MESSAGE> listener) {
        msgLongClickListener = listener;
    }

    public void setOnAvatarClickListener(OnAvatarClickListener<MESSAGE> listener) {
        avatarClickListener = listener;
    }

    public void setMsgStatusViewClickListener(OnMsgStatusViewClickListener<MESSAGE> listener) {
        statusViewClickListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return layoutManager;
    }

    /** Adds the newest message; scroll shows it. */
    public void addToStart(MESSAGE message, boolean scroll) {
        items.add(0, message);
        notifyItemInserted(0);
        if (scroll && layoutManager != null) {
            layoutManager.scrollToPosition(0);
        }
    }

    /** Adds older messages, given oldest first, behind those shown. Null items are skipped. */
    public void addToEndChronologically(List<MESSAGE> messages) {
        int start = items.size();
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i) != null) {
                items.add(messages.get(i));
            }
        }
        notifyItemRangeInserted(start, items.size() - start);
    }

    /** Redraws the row of the message with the same id. */
    public void updateMessage(MESSAGE message) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getMsgId().equals(message.getMsgId())) {
                items.set(i, message);
                notifyItemChanged(i);
                return;
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /** 0: the loudspeaker; any other state (earpiece 2, or a plugged headset 1): the call route. */
    public void setAudioPlayByEarPhone(int state) {
        earPhone = state != 0;
        if (context == null) {
            return;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(earPhone ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(!earPhone);
    }

    void playVoice(String path) {
        try {
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(earPhone ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.start();
            ViewHolderController.getInstance().setPlaying(this, path);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        context = recyclerView.getContext();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.aurora_item_message, parent, false);
        // Sent rows are the mirror image of received ones: avatar on the right.
        boolean send = IMessage.MessageType.values()[viewType].name().startsWith("SEND");
        view.setLayoutDirection(send ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MESSAGE message = items.get(position);
        IMessage.MessageType type = IMessage.MessageType.values()[message.getType()];
        IUser user = message.getFromUser();
        if (user != null) {
            imageLoader.loadAvatarImage(holder.avatar, user.getAvatarFilePath());
        }
        holder.time.setVisibility(TextUtils.isEmpty(message.getTimeString()) ? View.GONE : View.VISIBLE);
        holder.time.setText(message.getTimeString());

        boolean picture = type == IMessage.MessageType.SEND_IMAGE || type == IMessage.MessageType.RECEIVE_IMAGE;
        boolean video = type == IMessage.MessageType.SEND_VIDEO || type == IMessage.MessageType.RECEIVE_VIDEO;
        boolean voice = type == IMessage.MessageType.SEND_VOICE || type == IMessage.MessageType.RECEIVE_VOICE;
        holder.photo.setVisibility(picture || video ? View.VISIBLE : View.GONE);
        if (picture) {
            imageLoader.loadImage(holder.photo, message.getMediaFilePath());
        } else if (video) {
            imageLoader.loadVideo(holder.photo, message.getMediaFilePath());
        }
        holder.text.setVisibility(picture ? View.GONE : View.VISIBLE);
        holder.text.setText(voice || video ? message.getDuration() + "\"" : message.getText());

        IMessage.MessageStatus status = message.getMessageStatus();
        boolean send = type.name().startsWith("SEND");
        holder.status.setVisibility(send && status != null && status != IMessage.MessageStatus.SEND_SUCCEED ? View.VISIBLE : View.GONE);
        holder.status.setText(status == IMessage.MessageStatus.SEND_FAILED ? R.string.aurora_send_failed : R.string.aurora_send_going);

        View bubble = picture || video ? holder.photo : holder.text;
        bubble.setOnClickListener(v -> {
            if (voice) {
                playVoice(message.getMediaFilePath());
            }
            if (msgClickListener != null) {
                msgClickListener.onMessageClick(message);
            }
        });
        bubble.setOnLongClickListener(v -> {
            if (msgLongClickListener != null) {
                msgLongClickListener.onMessageLongClick(v, message);
            }
            return true;
        });
        holder.avatar.setOnClickListener(v -> {
            if (avatarClickListener != null) {
                avatarClickListener.onAvatarClick(message);
            }
        });
        holder.status.setOnClickListener(v -> {
            if (statusViewClickListener != null) {
                statusViewClickListener.onStatusViewClick(message);
            }
        });
        if (position == items.size() - 1 && items.size() != loadMoreSize && loadMoreListener != null) {
            loadMoreSize = items.size();
            loadMoreListener.onLoadMore(++loadMorePage, loadMoreSize);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView time;
        final TextView text;
        final ImageView photo;
        final TextView status;

        ViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.aurora_iv_msgitem_avatar);
            time = itemView.findViewById(R.id.aurora_tv_msgitem_date);
            text = itemView.findViewById(R.id.aurora_tv_msgitem_message);
            photo = itemView.findViewById(R.id.aurora_iv_msgitem_photo);
            status = itemView.findViewById(R.id.aurora_tv_msgitem_status);
        }
    }
}
