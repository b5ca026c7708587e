/*
 * Base class for screen tests. Before each test it starts the backend and IM servers through serve
 * and subscribes the test to EventBus, so posted EventBeans land in postedTag. After each test it
 * destroys every activity built through open, then unsubscribes, tears down Glide, logs out of IM
 * and stops both servers, in that order. Its helpers wait for started screens and toasts, and type
 * or click by view id.
 */
package com.qf.mayijingbang.activity;

import static com.qf.mayijingbang.TestSupport.await;
import static com.qf.mayijingbang.TestSupport.call;
import static com.qf.mayijingbang.TestSupport.serve;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.bumptech.glide.Glide;
import com.qf.mayijingbang.bean.EventBean;
import com.qf.mayijingbang.stub.BackendServer;
import com.qf.mayijingbang.stub.ImServer;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.options.RegisterOptionalUserInfo;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Screens run against the backend and IM stand-ins in-process; activities opened here are destroyed and Glide is
 * stopped after each test, so nothing calls back into the next one.
 */
public abstract class ScreenTestSupport {

    protected BackendServer backend;
    protected ImServer im;
    protected Application app;
    /** The tag of the last EventBean the app posted in the test. */
    protected int postedTag;
    /**
     * Holds the controller of every activity built through open, so stopServers can finish each
     * one's lifecycle.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void startServers() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = serve(new BackendServer());
        im = serve(new ImServer());
        // The default bus is shared between tests, which is why stopServers must unregister. JUnit
        // builds a fresh instance per test, so postedTag starts at 0 each time.
        EventBus.getDefault().register(this);
    }

    @After
    public void stopServers() {
        for (ActivityController<?> c : opened) {
            // Activities a test already destroyed are skipped, so each controller is destroyed at
            // most once.
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        EventBus.getDefault().unregister(this);
        Glide.tearDown();
        JMessageClient.logout();
        im.stop();
        backend.stop();
    }

    @Subscribe
    public void onEvent(EventBean<?> event) {
        // Only the latest tag is kept; when several events are posted, only the last one can be
        // checked.
        postedTag = event.getTag();
    }

    /** An IM account as the main screen creates it for a backend user: name and password are the user id. */
    protected void registerImUser(int userId) {
        // call waits for the register callback's response code, and 0 is asserted as success.
        assertEquals(0, call(cb -> JMessageClient.register(userId + "", userId + "", new RegisterOptionalUserInfo(), cb)));
    }

    protected <T extends Activity> T open(Class<T> clazz, Intent intent) {
        // setup takes the activity through create, start, resume and visible before it is
        // returned.
        ActivityController<T> c = Robolectric.buildActivity(clazz, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** Waits for the next screen the app starts, checks that it is clazz, and returns its intent. */
    protected Intent started(Class<? extends Activity> clazz) {
        // The one-element array lets the lambda keep the intent it polls for. Each
        // getNextStartedActivity call removes that intent from the queue, so if an unrelated start
        // is found first, the class check fails.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(clazz.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    protected void awaitToast(String text) {
        // endsWith tolerates a prefix on the toast text, such as the warning sign that other
        // checks show.
        await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().endsWith(text));
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }
}
