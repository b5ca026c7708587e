/*
 * Logs and otherwise ignores a group event: dispatch does nothing but write one info line carrying
 * the event type, read from the context inherited from GroupEventHandler.
 */
package cn.zensaro.biz.action;

import cn.zensaro.biz.net.proto.ImProtocol.ActionRequest;
import cn.zensaro.common.log.Logger;

/**
 * Handles an event type this layer does not act on: it is only logged (and recorded as handled).
 */
final class FallbackEventHandler extends GroupEventHandler {
    private static final String TAG = FallbackEventHandler.class.getSimpleName();

    FallbackEventHandler(ActionRequest request) {
        super(request);
    }

    @Override
    protected void dispatch() {
        Logger.info(TAG, "event type " + context.getEventType() + " not handled");
    }
}
