// Stand-in for the chat UI library's pull-to-refresh layout (cn.jiguang.imui.messages.ptr.PullToRefreshLayout),
// which is not served here: AndroidX's SwipeRefreshLayout, pulled down past the top of its list.
package cn.jiguang.imui.messages.ptr;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class PullToRefreshLayout extends SwipeRefreshLayout {

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPtrHandler(PtrHandler handler) {
        setOnRefreshListener(() -> handler.onRefreshBegin(this));
    }

    /** Ends the refresh indicator. */
    public void refreshComplete() {
        setRefreshing(false);
    }
}
