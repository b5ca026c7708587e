// Stand-in for the chat UI library's pull-to-refresh layout (cn.jiguang.imui.messages.ptr.PullToRefreshLayout),
// which is not served here: AndroidX's SwipeRefreshLayout, pulled down past the top of its list. The handler is
// called when a pull is released past the refresh distance, by a touch on the layout or a nested scroll of the list.
package cn.jiguang.imui.messages.ptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class PullToRefreshLayout extends SwipeRefreshLayout {

    private PtrHandler handler;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPtrHandler(PtrHandler handler) {
        this.handler = handler;
    }

    /** Ends the refresh indicator. */
    public void refreshComplete() {
        setRefreshing(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean refreshing = isRefreshing();
        boolean handled = super.onTouchEvent(ev);
        onReleased(refreshing);
        return handled;
    }

    @Override
    public void onStopNestedScroll(View target) {
        boolean refreshing = isRefreshing();
        super.onStopNestedScroll(target);
        onReleased(refreshing);
    }

    private void onReleased(boolean wasRefreshing) {
        if (!wasRefreshing && isRefreshing() && handler != null) {
            handler.onRefreshBegin(this);
        }
    }
}
