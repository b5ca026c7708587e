// Stand-in for the chat UI library's pull-to-refresh hook (cn.jiguang.imui.messages.ptr.PtrHandler), which is
// not served here.
package cn.jiguang.imui.messages.ptr;

public interface PtrHandler {

    void onRefreshBegin(PullToRefreshLayout layout);
}
