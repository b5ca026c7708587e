// Stand-in for Matisse's com.zhihu.matisse.filter.Filter (not served here): a rule an item must pass
// before the picker lets it be chosen.
package com.zhihu.matisse.filter;

import android.content.Context;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;

import java.util.Set;

public abstract class Filter {

    protected abstract Set<MimeType> constraintTypes();

    /** @return null when the item may be chosen, else why not */
    public abstract IncapableCause filter(Context context, Item item);

    protected boolean needFiltering(Context context, Item item) {
        for (MimeType type : constraintTypes()) {
            // Matches the MIME name only; Matisse checks each type against the item's Uri.
            if (type.toString().equals(item.mimeType)) {
                return true;
            }
        }
        return false;
    }
}
