// Stand-in for the chat UI library's gallery strip (cn.jiguang.imui.chatinput.photo.SelectPhotoView), which is
// not served here: a row of the device's newest pictures, read from MediaStore.
package cn.jiguang.imui.chatinput.photo;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

import cn.jiguang.imui.chatinput.R;

public class SelectPhotoView extends LinearLayout {

    private static final int MAX_PHOTOS = 20;

    public SelectPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Reloads the newest pictures; without the storage permission the row stays empty. */
    public void updateData() {
        removeAllViews();
        int size = getResources().getDimensionPixelSize(R.dimen.aurora_photo_size);
        String[] columns = {MediaStore.Images.Media._ID};
        try (Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                columns, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext() && getChildCount() < MAX_PHOTOS) {
                // These pictures cannot be picked, so onSendFiles is never called, unlike the
                // library's strip, where the user selects pictures and sends them.
                ImageView photo = new ImageView(getContext());
                photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                addView(photo, new LayoutParams(size, size));
                Glide.with(this).load(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0))).into(photo);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
}
