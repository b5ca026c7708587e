// Stand-in for the chat UI library's image loader hook (cn.jiguang.imui.commons.ImageLoader), which is not
// served here: MsgListAdapter draws avatars, pictures and video covers through it.
package cn.jiguang.imui.commons;

import android.widget.ImageView;

public interface ImageLoader {

    /** avatarFilePath is the sender's IUser.getAvatarFilePath(). */
    void loadAvatarImage(ImageView avatarImageView, String avatarFilePath);

    void loadImage(ImageView imageView, String path);

    void loadVideo(ImageView imageCover, String uri);
}
