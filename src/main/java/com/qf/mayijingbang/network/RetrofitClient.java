/*
 * Single process-wide HTTP stack: one OkHttp configuration with an auth interceptor, logging and
 * 30-second timeouts, and a Retrofit instance plus ApiService built on it. setBaseUrl replaces
 * both Retrofit and ApiService in place, so the base URL in effect is whichever was set last.
 * ApiHelper relies on this to switch the base and set it back around single calls. subscribe is
 * the one place where requests are started, and it fixes their threads.
 */
package com.qf.mayijingbang.network;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import com.qf.mayijingbang.base.AppConstants;
import com.qf.mayijingbang.base.BaseApplication;
import com.qf.mayijingbang.util.SpUtil;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.concurrent.TimeUnit;

/**
 * 网络请求的核心类
 */

public class RetrofitClient {

    private Retrofit retrofit;
    private ApiService apiService;
    /**
     * Default base, which ApiHelper sets back after calls to other hosts.
     */
    public static String  baseUrl = AppConstants.baseUrl;
    /**
     * 连接失败重连次数
     */
    private int retryCount = 0;
    /**
     * Kept as a field so setBaseUrl builds its client with the same interceptors and timeouts.
     */
    private OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();

    public static RetrofitClient getInstance() {
        return RetrofitClient.SingletonHolder.instance;
    }

    /**
     * 静态内部类实现单例模式
     */
    private static class SingletonHolder {
        /**
         * Created on the first getInstance call, when the holder class is initialised; JVM class
         * initialisation makes this a single instance.
         */
        private static final RetrofitClient instance = new RetrofitClient();
    }

    private RetrofitClient() {

        okHttpBuilder.addInterceptor(chain -> {
            HttpUrl.Builder urlBuilder = chain.request().url().newBuilder();
            urlBuilder.addQueryParameter("", "");
            String url = urlBuilder.build().toString();
            // Stored user info is read on every request, so a login or logout takes effect from
            // the next call without rebuilding the client. With no stored user, the request goes
            // out without an authorization header.
            if (SpUtil.getUserInfo(BaseApplication.getAppContext(), "USER_INFO") == null) {
                Request.Builder request = chain.request().newBuilder();
                request.method(chain.request().method(), chain.request().body());
                request.url(url);
                return chain.proceed(request.build());
            } else {
                Request.Builder request = chain.request().newBuilder();
                request.addHeader("authorization",
                        SpUtil.getUserInfo(BaseApplication.getAppContext(), "USER_INFO").getToken());
                request.method(chain.request().method(), chain.request().body());
                request.url(url);
                return chain.proceed(request.build());
            }
        });

        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(message -> {
        });
        //设置日志级别为BODY，日志输出为空实现
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        // Added after the auth interceptor, so it sees requests that already carry the header.
        okHttpBuilder.addInterceptor(httpLoggingInterceptor);

        okHttpBuilder.connectTimeout(30L, TimeUnit.SECONDS);
        okHttpBuilder.readTimeout(30L, TimeUnit.SECONDS);
        okHttpBuilder.writeTimeout(30L, TimeUnit.SECONDS);
        okHttpBuilder.retryOnConnectionFailure(true);

        Retrofit.Builder builder = new Retrofit.Builder();

        builder.client(okHttpBuilder.build());
        builder.addConverterFactory(GsonConverterFactory.create());
        builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        builder.baseUrl(baseUrl);
        this.retrofit = builder.build();
        apiService = retrofit.create(ApiService.class);
    }


    /**
     * Builds a new OkHttpClient and Retrofit for url on each call; ApiService obtained afterwards
     * targets url.
     */
    public void setBaseUrl(String url){

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.client(okHttpBuilder.build());
        builder.addConverterFactory(GsonConverterFactory.create());
        builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        builder.baseUrl(url);
        this.retrofit = builder.build();
        apiService = retrofit.create(ApiService.class);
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
    public <T> void subscribe(Observable<T> iObservable, DisposableObserver<T> observer) {

        // Work and disposal run on RxJava's IO pool, and observer callbacks run on the Android
        // main thread, so ResultCallback code can update views directly.
        iObservable
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(retryCount)
                .subscribe(observer);
    }
}
