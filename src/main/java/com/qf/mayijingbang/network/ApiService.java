package com.qf.mayijingbang.network;

import c.a.i;

import e.e0;
import e.x;

import h.s.l;
import h.s.n;
import h.s.q;
import h.s.r;

import java.util.List;
import java.util.Map;

/**
 * Retrofit的相关接口类
 */
public interface ApiService {

    //version
    @l("/app/home/app/version/check")
    i<e0> checkVersion();

    //pay
    @l("/app/pay/getOrderMoney")
    i<e0> getOrderMoney(@q("param") String param);

    //Feedback
    @l("/app/user/feedback")
    i<e0> submitFeedback(@r Map<String, String> map);

    @h.s.i
    @l("/app/user/feedback")
    i<e0> submitFeedbackWithImages(@r Map<String, String> map,
                                   @n List<x.b_2> part);

    @l("/api/user/feedback/message")
    i<e0> getFeedbackMessages(@r Map<String, String> map);

    //login
    @l("/app/user/login")
    i<e0> login(@r Map<String, String> map);

    @l("/app/user/register")
    i<e0> register(@r Map<String, String> map);

    @l("/app/user/thirdPartyLogin")
    i<e0> thirdPartyLogin(@r Map<String, Object> map);

    @l("/app/user/thirdPartyBindPhone")
    i<e0> bindPhoneThirdParty(@r Map<String, Object> map);

    /**
     * 获取短信验证码
     */
    @l("app/sms/sendSecurityCode")
    i<e0> sendSecurityCode(@r Map<String, String> map);

    /**
     * 用户信息编辑
     */
    @l("/app/user/info/update")
    i<e0> updateUserInfoData(@r Map<String, Object> map);

    @h.s.i
    @l("/app/user/info/update")
    i<e0> updateUserInfo(@r Map<String, Object> map, @n x.b_2 part);

    /**
     * 修改密码
     */
    @l("/api/change/password")
    i<e0> changePassword(@r Map<String, String> map);


    @l("/api/check/user/phone")
    i<e0> checkPhoneNumber(@r Map<String, String> map);

    @l("/api/check/user/phone")
    i<e0> checkPhoneStatus(@r Map<String, String> map);

    @h.s.i
    @l("/app/user/appeal")
    i<e0> submitAppeal(@r Map<String, String> map,
                       @n List<x.b_2> part);

    /**
     * 获取微信授权凭证
     */
    @h.s.d_2("access_token")
    i<e0> getAccessToken(@r Map<String, String> map);

    /**
     * 获取微信授权用户信息
     */
    @h.s.d_2("userinfo")
    i<e0> getUserInfo(@r Map<String, String> map);

    @h.s.i
    @l("/app/task/submitTask")
    i<e0> submitTask(@r Map<String, Object> map,
                     @n List<x.b_2> part);

    @l("/app/task/tasktalkstate")
    i<e0> getTaskTalkState(@r Map<String, Object> map);

    @l("/app/user/savemessage")
    i<e0> saveMessage(@r Map<String, Object> map);

    @l("/app/home/push/list")
    i<e0> getPushList(@r Map<String, Object> map);


    /**
     * 创建支付宝订单
     */
    @l("/app/pay/appCreateAliPayOrder")
    i<e0> createAliPayOrder(@r Map<String, Object> map);

    /**
     * 保存文章
     */
    @l("/api/third/article/save/article")
    i<e0> saveArticle(@r Map<String, Object> map);

}
