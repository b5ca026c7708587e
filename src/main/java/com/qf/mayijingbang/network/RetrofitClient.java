package com.qf.mayijingbang.network;

import c.a.i;

import com.qf.mayijingbang.base.AppConstants;
import com.qf.mayijingbang.base.BaseApplication;
import com.qf.mayijingbang.util.SpUtil;

import e.b0;
import e.j0.a_2;
import e.u;
import e.y;

import h.n;

import java.util.concurrent.TimeUnit;

/**
 * 网络请求的核心类
 */

public class RetrofitClient {

    private n retrofit;
    private ApiService apiService;
    public static String  baseUrl = AppConstants.BASE_URL;
    /**
     * 连接失败重连次数
     */
    private int retryCount = 0;
    private y.b_2 okHttpBuilder = new y.b_2();

    public static RetrofitClient getInstance() {
        return RetrofitClient.SingletonHolder.instance;
    }

    /**
     * 静态内部类实现单例模式
     */
    private static class SingletonHolder {
        private static final RetrofitClient instance = new RetrofitClient();
    }

    private RetrofitClient() {

        okHttpBuilder.a(chain -> {
            u.b_2 b = chain.request().g().i();
            b.c("", "");
            String str = b.a().toString();
            if (SpUtil.getUserInfo(BaseApplication.getAppContext(), "USER_INFO") == null) {
                b0.a_2 request = chain.request().f();
                request.a(chain.request().e(), chain.request().a());
                request.b(str);
                return chain.proceed(request.a());
            } else {
                b0.a_2 request = chain.request().f();
                request.a("authorization",
                        SpUtil.getUserInfo(BaseApplication.getAppContext(), "USER_INFO").getToken());
                request.a(chain.request().e(), chain.request().a());
                request.b(str);
                return chain.proceed(request.a());
            }
        });

        a_2 httpLoggingInterceptor = new a_2(message -> {
        });
        //设置日志级别为BODY，日志输出为空实现
        httpLoggingInterceptor.a(a_2.a_3.BODY);
        okHttpBuilder.a(httpLoggingInterceptor);

        okHttpBuilder.a(30L, TimeUnit.SECONDS);
        okHttpBuilder.b(30L, TimeUnit.SECONDS);
        okHttpBuilder.c(30L, TimeUnit.SECONDS);
        okHttpBuilder.a(true);

        n.b_2 builder = new n.b_2();

        builder.a(okHttpBuilder.a());
        builder.a(h.r.a.a_2.a());
        builder.a(h.q.a.h_2.a());
        builder.a(baseUrl);
        this.retrofit = builder.a();
        apiService = retrofit.a(ApiService.class);
    }


    public void setBaseUrl(String BASE_URL){

        n.b_2 builder = new n.b_2();
        builder.a(okHttpBuilder.a());
        builder.a(h.r.a.a_2.a());
        builder.a(h.q.a.h_2.a());
        builder.a(BASE_URL);
        this.retrofit = builder.a();
        apiService = retrofit.a(ApiService.class);
    }

    public ApiService getApiService() {
        return apiService;
    }

    /**
     * 网络请求的方法封装
     *
     * @param iObservable 网络请求的请求体
     * @param observer    网络响应
     * @param <T>         网络请求的请求体的类型
     */
    public <T> void subscribe(i<T> iObservable, c.a.u.a_2<T> observer) {

        iObservable
                .b(c.a.w.b_2.a())
                .c(c.a.w.b_2.a())
                .a(c.a.p.b.a_2.a())
                .a(retryCount)
                .a(observer);
    }
}
