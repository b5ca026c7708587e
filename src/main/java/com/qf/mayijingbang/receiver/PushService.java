package com.qf.mayijingbang.receiver;

import cn.jpush.android.service.JCommonService;

/**
 * 极光推送使用的空白Service，不做额外处理
 */
public class PushService extends JCommonService {
}
