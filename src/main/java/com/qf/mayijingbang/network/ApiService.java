/*
 * Declares the server endpoints for Retrofit. Each returns an RxJava Observable of the raw
 * ResponseBody, so callers parse the JSON themselves. Parameters are @QueryMap entries, which
 * Retrofit appends to the URL even on POST, and @Multipart methods add file parts to the body.
 * Paths starting with '/' resolve from the host root of whatever base URL RetrofitClient currently
 * has, while relative paths such as access_token resolve under the base's own path.
 */
package com.qf.mayijingbang.network;

import io.reactivex.Observable;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

import java.util.List;
import java.util.Map;

/**
 * Retrofit的相关接口类
 */
public interface ApiService {

    //version
    @POST("/app/home/app/version/check")
    Observable<ResponseBody> checkVersion();

    //pay
    @POST("/app/pay/getOrderMoney")
    Observable<ResponseBody> getOrderMoney(@Query("param") String param);

    //Feedback
    @POST("/app/user/feedback")
    Observable<ResponseBody> submitFeedback(@QueryMap Map<String, String> map);

    /**
     * Multipart form of submitFeedback's endpoint; each item in the list becomes one body part.
     */
    @Multipart
    @POST("/app/user/feedback")
    Observable<ResponseBody> submitFeedbackWithImages(@QueryMap Map<String, String> map,
                                   @Part List<MultipartBody.Part> part);

    /**
     * Uses the /api prefix, like changePassword, the phone checks and saveArticle, while most
     * calls use /app.
     */
    @POST("/api/user/feedback/message")
    Observable<ResponseBody> getFeedbackMessages(@QueryMap Map<String, String> map);

    //login
    @POST("/app/user/login")
    Observable<ResponseBody> login(@QueryMap Map<String, String> map);

    @POST("/app/user/register")
    Observable<ResponseBody> register(@QueryMap Map<String, String> map);

    @POST("/app/user/thirdPartyLogin")
    Observable<ResponseBody> thirdPartyLogin(@QueryMap Map<String, Object> map);

    @POST("/app/user/thirdPartyBindPhone")
    Observable<ResponseBody> bindPhoneThirdParty(@QueryMap Map<String, Object> map);

    /**
     * 获取短信验证码
     */
    @POST("app/sms/sendSecurityCode")
    Observable<ResponseBody> sendSecurityCode(@QueryMap Map<String, String> map);

    /**
     * 用户信息编辑
     */
    @POST("/app/user/info/update")
    Observable<ResponseBody> updateUserInfoData(@QueryMap Map<String, Object> map);

    /**
     * Same path as updateUserInfoData, sent as multipart with a single part.
     */
    @Multipart
    @POST("/app/user/info/update")
    Observable<ResponseBody> updateUserInfo(@QueryMap Map<String, Object> map, @Part MultipartBody.Part part);

    /**
     * 修改密码
     */
    @POST("/api/change/password")
    Observable<ResponseBody> changePassword(@QueryMap Map<String, String> map);


    /**
     * checkPhoneNumber and checkPhoneStatus map to the same path and differ only in name.
     */
    @POST("/api/check/user/phone")
    Observable<ResponseBody> checkPhoneNumber(@QueryMap Map<String, String> map);

    @POST("/api/check/user/phone")
    Observable<ResponseBody> checkPhoneStatus(@QueryMap Map<String, String> map);

    /**
     * Appeal form: text fields in the query string, images as body parts.
     */
    @Multipart
    @POST("/app/user/appeal")
    Observable<ResponseBody> submitAppeal(@QueryMap Map<String, String> map,
                       @Part List<MultipartBody.Part> part);

    /**
     * 获取微信授权凭证
     */
    @GET("access_token")
    Observable<ResponseBody> getAccessToken(@QueryMap Map<String, String> map);

    /**
     * 获取微信授权用户信息
     */
    @GET("userinfo")
    Observable<ResponseBody> getUserInfo(@QueryMap Map<String, String> map);

    /**
     * Task submission: query fields plus image parts.
     */
    @Multipart
    @POST("/app/task/submitTask")
    Observable<ResponseBody> submitTask(@QueryMap Map<String, Object> map,
                     @Part List<MultipartBody.Part> part);

    @POST("/app/task/tasktalkstate")
    Observable<ResponseBody> getTaskTalkState(@QueryMap Map<String, Object> map);

    @POST("/app/user/savemessage")
    Observable<ResponseBody> saveMessage(@QueryMap Map<String, Object> map);

    /**
     * Paged push list read by NotificationFragment; page and pageSize arrive in the map as Integer
     * values.
     */
    @POST("/app/home/push/list")
    Observable<ResponseBody> getPushList(@QueryMap Map<String, Object> map);


    /**
     * 创建支付宝订单
     */
    @POST("/app/pay/appCreateAliPayOrder")
    Observable<ResponseBody> createAliPayOrder(@QueryMap Map<String, Object> map);

    /**
     * 保存文章
     */
    @POST("/api/third/article/save/article")
    Observable<ResponseBody> saveArticle(@QueryMap Map<String, Object> map);

}
