/*
 * Rejects picked images that are narrower than minWidth, shorter than minHeight or larger than
 * maxSize bytes; other media pass unchecked.
 */
package com.qf.mayijingbang.imagepicker;

import android.content.Context;
import android.graphics.Point;

import com.qf.mayijingbang.R;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.utils.PhotoMetadataUtils;

import java.util.Set;

public class ImageSizeFilter extends Filter {
    private int minWidth;
    private int minHeight;
    private int maxSize;

    public ImageSizeFilter(int minWidth, int minHeight, int maxSizeInBytes) {
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.maxSize = maxSizeInBytes;
    }

    @Override
    public Set<MimeType> constraintTypes() {
        // 限制只能是图片类型，不能是视频
        return MimeType.ofImage();
    }

    @Override
    public IncapableCause filter(Context context, Item item) {

        // needFiltering checks the item against constraintTypes, so any item that is not an image
        // returns null, which means it is accepted.
        if (!needFiltering(context, item)) {
            return null;
        }

        // 获取图片尺寸
        Point size = PhotoMetadataUtils.getBitmapBound(context.getContentResolver(), item.getContentUri());
        // 文件大小（Bytes）
        long fileSize = item.size;

        // The limits are inclusive. With minWidth 100 and maxSize 1048576, an image exactly 100
        // pixels wide and 1048576 bytes in size passes, while one 99 pixels wide or one byte
        // larger is rejected.
        if (size.x < minWidth || size.y < minHeight || fileSize > maxSize) {
            // The message shows maxSize converted to megabytes.
            return new IncapableCause(1, context.getString(R.string.error_gif,
                    minWidth, String.valueOf(PhotoMetadataUtils.getSizeInMB(maxSize))));
        }
        return null;
    }
}
