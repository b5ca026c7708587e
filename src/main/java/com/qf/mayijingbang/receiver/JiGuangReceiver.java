/*
 * Reads push broadcast extras by action string. When a notification is opened, it posts an
 * EventBean tagged 80001 on the default EventBus with no message payload.
 */
package com.qf.mayijingbang.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.qf.mayijingbang.bean.EventBean;

import org.greenrobot.eventbus.EventBus;

/**
 * 极光推送的处理，用于接收通知
 */
public class JiGuangReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (intent.getAction().equals("cn.jpush.android.intent.REGISTRATION")){
            bundle.getString("cn.jpush.android.REGISTRATION_ID"); // 接收到推送下来的注册ID
        } else if (intent.getAction().equals("cn.jpush.android.intent.MESSAGE_RECEIVED")) {
            bundle.getString("cn.jpush.android.TITLE");
            bundle.getString("cn.jpush.android.MESSAGE");
            bundle.getString("cn.jpush.android.EXTRA");
            bundle.getString("cn.jpush.android.MSG_ID");
        } else if (intent.getAction().equals("cn.jpush.android.intent.NOTIFICATION_RECEIVED")) {
            bundle.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE");
            bundle.getString("cn.jpush.android.ALERT");
            bundle.getString("cn.jpush.android.EXTRA");
        } else if (intent.getAction().equals("cn.jpush.android.intent.NOTIFICATION_OPENED")) {
            // The tag is the only information carried; subscribers match on 80001 to react to a
            // tapped notification.
            EventBean<String> eventBean = new EventBean<>();
            eventBean.setTag(80001);
            EventBus.getDefault().post(eventBean);
        }
    }

}
