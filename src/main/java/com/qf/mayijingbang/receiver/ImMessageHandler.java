/*
 * Keeps one shared instance that receives IM message events and re-posts them on the default
 * EventBus wrapped in an EventBean, whose tag tells subscribers the kind of event. Group messages
 * get tag 1000011, all other messages get 100001, and offline-message notices get 100003.
 */
package com.qf.mayijingbang.receiver;

import android.content.Context;

import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.event.OfflineMessageEvent;
import cn.jpush.im.android.api.model.Message;

import com.qf.mayijingbang.bean.EventBean;
import com.qf.mayijingbang.util.Logger;

import org.greenrobot.eventbus.EventBus;

/**
 * IM消息处理的类
 */
public class ImMessageHandler {

    private static ImMessageHandler instance;

    private ImMessageHandler(Context context) {

    }

    /**
     * The instance is created on the first call and reused afterwards, whatever context later
     * calls pass.
     */
    public static ImMessageHandler getInstance(Context context) {
        if (instance == null) {
            instance = new ImMessageHandler(context);
        }

        return instance;
    }

    /**
     * 接收消息事件，收到消息后，根据类型判断该消息是群消息还是单聊消息
     */
    public void onEventMainThread(MessageEvent messageEvent) {
        Message message = messageEvent.getMessage();
        Logger.info(message.toJson());
        if (message.getTargetType() == ConversationType.group) {
            EventBean<MessageEvent> eventBean = new EventBean<>();
            eventBean.setMsg(messageEvent);
            eventBean.setTag(1000011);
            EventBus.getDefault().post(eventBean);
        } else {
            EventBean<MessageEvent> eventBean = new EventBean<>();
            eventBean.setMsg(messageEvent);
            eventBean.setTag(100001);
            EventBus.getDefault().post(eventBean);
        }
    }

    /**
     * 收到离线消息时发送事件通知界面
     */
    public void onEventMainThread(OfflineMessageEvent offlineMessageEvent) {
        // The offline event itself is not attached, so subscribers only learn that offline
        // messages arrived.
        EventBean<String> eventBean = new EventBean<>(100003);
        EventBus.getDefault().post(eventBean);
    }


}
