// Stand-in for the chat UI library's sender model (cn.jiguang.imui.commons.models.IUser), which is not
// served here.
package cn.jiguang.imui.commons.models;

public interface IUser {

    String getId();

    String getDisplayName();

    /** Handed to ImageLoader.loadAvatarImage. */
    String getAvatarFilePath();
}
