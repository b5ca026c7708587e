/*
 * Static entry points for the server calls. Each method takes the request parameters and an
 * observer, gets the call from the shared RetrofitClient's ApiService, and hands it to
 * RetrofitClient.subscribe, which runs it on an IO thread and delivers results on the main thread.
 * Nothing is returned; success and failure reach only the observer, usually a LoadingObserver.
 * Calls to other hosts (the WeChat ones and saveArticle) switch the singleton's base URL, build
 * the call, subscribe, and set the base back to RetrofitClient.baseUrl before returning.
 */
package com.qf.mayijingbang.network;

import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import java.util.List;
import java.util.Map;

public class ApiHelper {

    /**
     * Base of the WeChat sns API; a setting, so a stand-in server can take its place.
     */
    public static String weChatBaseUrl = "https://api.weixin.qq.com/sns/";

    /**
     * Multipart request to /app/user/appeal. The map entries go into the query string, and each
     * Part becomes one part of the body.
     */
    public static void submitAppeal(Map<String, String> map, List<MultipartBody.Part> part,
                                    DisposableObserver<ResponseBody> observer) {
        Observable<ResponseBody> ok =
                RetrofitClient.getInstance().getApiService().submitAppeal(map, part);
        RetrofitClient.getInstance().subscribe(ok, observer);
    }

    /**
     * 意见反馈 有图片
     *
     * @param map  请求提交的参数
     * @param part 请求提交的图片
     */
    public static void submitFeedbackWithImages(Map<String, String> map,
                                                List<MultipartBody.Part> part, DisposableObserver<ResponseBody> observer) {
        // Same endpoint as submitFeedback, but sent as multipart so the image parts travel in the
        // body.
        Observable<ResponseBody> ok =
                RetrofitClient.getInstance().getApiService().submitFeedbackWithImages(map, part);
        RetrofitClient.getInstance().subscribe(ok, observer);
    }

    /**
     * 提交任务
     *
     * @param map  请求参数
     * @param part 图片资源
     */
    public static void submitTask(Map<String, Object> map,
                                  List<MultipartBody.Part> part, DisposableObserver<ResponseBody> observer) {
        // Posts to /app/task/submitTask. Retrofit turns the Object values in map into query
        // strings, and the parts go into the multipart body.
        Observable<ResponseBody> ok =
                RetrofitClient.getInstance().getApiService().submitTask(map, part);
        RetrofitClient.getInstance().subscribe(ok, observer);
    }

    /**
     * Hits /api/check/user/phone, the same endpoint that sendSecurityCode reaches through
     * checkPhoneNumber.
     */
    public static void checkPhoneStatus(Map<String, String> map, DisposableObserver<ResponseBody> observer) {
        Observable<ResponseBody> ok =
                RetrofitClient.getInstance().getApiService().checkPhoneStatus(map);
        RetrofitClient.getInstance().subscribe(ok, observer);
    }

    /**
     * 提交意见反馈 无图片
     */
    public static void submitFeedback(Map<String, String> map, DisposableObserver<ResponseBody> observer) {
        Observable<ResponseBody> ok =
                RetrofitClient.getInstance().getApiService().submitFeedback(map);
        RetrofitClient.getInstance().subscribe(ok, observer);
    }

    /**
     * 意见反馈回复消息列表
     */
    public static void getFeedbackMessages(Map<String, String> map, DisposableObserver<ResponseBody> observer) {
        Observable<ResponseBody> ok =
                RetrofitClient.getInstance().getApiService().getFeedbackMessages(map);
        RetrofitClient.getInstance().subscribe(ok, observer);
    }

    /**
     * 校验手机号
     */
    public static void sendSecurityCode(Map<String, String> map, DisposableObserver<ResponseBody> observer) {
        // Calls checkPhoneNumber on ApiService, not sendSecurityCode; the SMS endpoint is reached
        // through sendSecurityCodeByPhone.
        Observable<ResponseBody> ok =
                RetrofitClient.getInstance().getApiService().checkPhoneNumber(map);
        RetrofitClient.getInstance().subscribe(ok, observer);
    }

    public static void getPushList(Map<String, Object> map, DisposableObserver<ResponseBody> observer) {
        // Fetches one page of push messages from /app/home/push/list. NotificationFragment sends
        // userId, page and pageSize in map.
        Observable<ResponseBody> ok =
                RetrofitClient.getInstance().getApiService().getPushList(map);
        RetrofitClient.getInstance().subscribe(ok, observer);
    }

    /**
     * 获取短信验证码
     */
    public static void sendSecurityCodeByPhone(Map<String, String> map, DisposableObserver<ResponseBody> observer) {
        // Goes through ApiService.sendSecurityCode, whose path is relative to the current base
        // URL.
        Observable<ResponseBody> ok =
                RetrofitClient.getInstance().getApiService().sendSecurityCode(map);
        RetrofitClient.getInstance().subscribe(ok, observer);
    }

    /**
     * 登录
     */
    public static void login(Map<String, String> map, DisposableObserver<ResponseBody> observer) {
        // Posts the map as query parameters to /app/user/login.
        Observable<ResponseBody> r =
                RetrofitClient.getInstance().getApiService().login(map);
        RetrofitClient.getInstance().subscribe(r, observer);
    }

    /**
     * 注册
     */
    public static void register(Map<String, String> map, DisposableObserver<ResponseBody> observer) {
        // Posts the map as query parameters to /app/user/register.
        Observable<ResponseBody> r =
                RetrofitClient.getInstance().getApiService().register(map);
        RetrofitClient.getInstance().subscribe(r, observer);
    }

    /**
     * 获取任务交流状态
     */
    public static void getTaskTalkState(Map<String, Object> map, DisposableObserver<ResponseBody> observer) {
        // Posts to /app/task/tasktalkstate.
        Observable<ResponseBody> ok =
                RetrofitClient.getInstance().getApiService().getTaskTalkState(map);
        RetrofitClient.getInstance().subscribe(ok, observer);
    }

    /**
     * 保存消息
     */
    public static void saveMessage(Map<String, Object> map, DisposableObserver<ResponseBody> observer) {
        // Posts to /app/user/savemessage.
        Observable<ResponseBody> ok =
                RetrofitClient.getInstance().getApiService().saveMessage(map);
        RetrofitClient.getInstance().subscribe(ok, observer);
    }

    /**
     * 保存用户信息
     */
    public static void updateUserInfoData(Map<String, Object> map, DisposableObserver<ResponseBody> observer) {
        // Text-only update to /app/user/info/update. updateUserInfo posts to the same path as
        // multipart with one file part.
        Observable<ResponseBody> ok =
                RetrofitClient.getInstance().getApiService().updateUserInfoData(map);
        RetrofitClient.getInstance().subscribe(ok, observer);
    }

    /**
     * 获取微信授权凭证
     */
    public static void getWeChatToken(Map<String, String> map, DisposableObserver<ResponseBody> observer) {
        // Retrofit requires a base URL that ends in '/', hence the trailing slash; the relative
        // path access_token then resolves under oauth2/. The call is created while this base is in
        // effect, and the default base is set back right after subscribing.
        RetrofitClient.getInstance().setBaseUrl(weChatBaseUrl + "oauth2/");
        Observable<ResponseBody> ok =
                RetrofitClient.getInstance().getApiService().getAccessToken(map);
        RetrofitClient.getInstance().subscribe(ok, observer);
        RetrofitClient.getInstance().setBaseUrl(RetrofitClient.baseUrl);
    }

    /**
     * 微信用户信息
     */
    public static void getWeChatUserInfo(Map<String, String> map, DisposableObserver<ResponseBody> observer) {
        // Same switch as getWeChatToken but without oauth2/, so userinfo resolves directly under
        // the sns base.
        RetrofitClient.getInstance().setBaseUrl(weChatBaseUrl);
        Observable<ResponseBody> ok =
                RetrofitClient.getInstance().getApiService().getUserInfo(map);
        RetrofitClient.getInstance().subscribe(ok, observer);
        RetrofitClient.getInstance().setBaseUrl(RetrofitClient.baseUrl);
    }

    /**
     * 第三方登录
     */
    public static void thirdPartyLogin(Map<String, Object> map, DisposableObserver<ResponseBody> observer) {
        // Posts to /app/user/thirdPartyLogin; map holds Object values.
        Observable<ResponseBody> ok =
                RetrofitClient.getInstance().getApiService().thirdPartyLogin(map);
        RetrofitClient.getInstance().subscribe(ok, observer);
    }

    /**
     * 用户信息编辑
     */
    public static void updateUserInfo(Map<String, Object> map, MultipartBody.Part part, DisposableObserver<ResponseBody> observer) {
        // Multipart request carrying a single part, such as a file, alongside the query fields.
        Observable<ResponseBody> ok =
                RetrofitClient.getInstance().getApiService().updateUserInfo(map, part);
        RetrofitClient.getInstance().subscribe(ok, observer);
    }

    /**
     * 第三方登录绑定手机号码
     */
    public static void bindPhoneThirdParty(Map<String, Object> map, DisposableObserver<ResponseBody> observer) {
        // Posts to /app/user/thirdPartyBindPhone.
        Observable<ResponseBody> ok =
                RetrofitClient.getInstance().getApiService().bindPhoneThirdParty(map);
        RetrofitClient.getInstance().subscribe(ok, observer);
    }

    /**
     * 修改密码
     */
    public static void changePassword(Map<String, String> map, DisposableObserver<ResponseBody> observer) {
        // Posts to /api/change/password.
        Observable<ResponseBody> r =
                RetrofitClient.getInstance().getApiService().changePassword(map);
        RetrofitClient.getInstance().subscribe(r, observer);
    }

    /**
     * 创建支付宝订单
     */
    public static void createAliPayOrder(Map<String, Object> map, DisposableObserver<ResponseBody> observer) {
        // Posts map as query parameters to the pay endpoint that creates an order.
        Observable<ResponseBody> r =
                RetrofitClient.getInstance().getApiService().createAliPayOrder(map);
        RetrofitClient.getInstance().subscribe(r, observer);
    }

    /**
     * 获取订单金额
     */
    public static void getOrderMoney(String param, DisposableObserver<ResponseBody> observer) {
        // Sends the value as the single query parameter named param to /app/pay/getOrderMoney.
        Observable<ResponseBody> r =
                RetrofitClient.getInstance().getApiService().getOrderMoney(param);
        RetrofitClient.getInstance().subscribe(r, observer);
    }

    /**
     * 版本更新检测
     */
    public static void checkVersion(DisposableObserver<ResponseBody> observer) {
        // Takes no parameters; the request carries only the authorization header that
        // RetrofitClient adds when a user is stored.
        Observable<ResponseBody> r =
                RetrofitClient.getInstance().getApiService().checkVersion();
        RetrofitClient.getInstance().subscribe(r, observer);
    }

    /**
     * 保存文章
     *
     * @param baseUrl 不同网站的base url
     */
    public static void saveArticle(String baseUrl, Map<String, Object> map, DisposableObserver<ResponseBody> observer) {
        // baseUrl is given without a trailing slash, and one is appended here. The absolute path
        // of saveArticle then replaces any path that base has, so only its scheme, host and port
        // matter. The shared base is set back afterwards.
        RetrofitClient.getInstance().setBaseUrl(baseUrl + "/");
        Observable<ResponseBody> r =
                RetrofitClient.getInstance().getApiService().saveArticle(map);
        RetrofitClient.getInstance().subscribe(r, observer);
        RetrofitClient.getInstance().setBaseUrl(RetrofitClient.baseUrl);
    }
}
