/*
 * Process-wide setup and shared state. attachBaseContext initialises JLibrary; onCreate then
 * stores the application context, starts the push and messaging clients with an event receiver,
 * registers the WeChat API and resolves a storage path through StoragePathHelper. Static getters
 * expose that context, the storage path, the debug flag and a version code to other code, and an
 * instance-held activity list lets finishAll close every tracked screen.
 */
package com.qf.mayijingbang.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.im.android.api.JMessageClient;

import com.bun.miitmdid.core.JLibrary;
import com.qf.mayijingbang.receiver.ImMessageHandler;
import com.qf.mayijingbang.util.StoragePathHelper;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class BaseApplication extends Application {

    static {
        new HashMap<>();
        new HashMap<>();
    }


    private static boolean debug = true;

    private static String storagePath;
    private static int versionCode;

    private static BaseApplication instance = null;

    /**
     * Null until onCreate runs; SensitiveWordLoader reads its asset through this, so it cannot
     * load earlier.
     */
    private static Context appContext;

    private List<Activity> activities = new LinkedList<Activity>();

    public static IWXAPI wxApi;

    public BaseApplication() {
    }


    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Gives "0" until setDebugWithVersion stores a code, since the int defaults to zero.
     */
    public static String getVersionCodeString() {
        return String.valueOf(versionCode);
    }

    public synchronized static BaseApplication getInstance() {
        if (instance == null) {
            instance = new BaseApplication();
        }
        return instance;
    }

    public static String getStoragePath() {
        return storagePath;
    }

    public static boolean isDebug() {
        return debug;
    }

    private void initWeChat() {
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate; an exception from InitEntry is printed and startup continues.
        try {
            JLibrary.InitEntry(base);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this.getApplicationContext();
        JPushInterface.requestPermission(this);
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        JMessageClient.setDebugMode(true);
        JMessageClient.init(this);
        JMessageClient.registerEventReceiver(ImMessageHandler.getInstance(this));
        initWeChat();


        String JChatDemoPath = appContext.getFilesDir().getAbsolutePath() + "/JChatDemo";

        // pathListener is a field set at construction, so it exists here; storagePath stays null
        // until its onPathReady is called.
        StoragePathHelper helper = new StoragePathHelper(pathListener);
        helper.resolve(getApplicationContext());
    }


    public static void setDebug(boolean debug) {
        BaseApplication.debug = debug;
    }

    public static void setDebugWithVersion(boolean debug, int versionCode) {
        BaseApplication.debug = debug;
        BaseApplication.versionCode = versionCode;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * Called from each screen's onDestroy, so the list holds only screens not yet destroyed.
     */
    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * finish only requests destruction, so removeActivity calls from onDestroy come after this
     * loop instead of altering the list during it.
     */
    public void finishAll() {
        for (Activity activity : activities) {
            activity.finish();
        }
    }


    private StoragePathHelper.PathListener pathListener = new StoragePathHelper.PathListener() {

        @Override
        public void onPathReady(String path) {

            storagePath = path;
        }
    };

}
