/*
 * Boots the app end to end under Robolectric. It starts the BackendServer and ImServer through
 * TestSupport.serve, then opens the manifest's launcher activity. After that it repeatedly
 * advances the main looper and opens whichever activity the current screen started, so a chain of
 * screens is followed as the app drives it. Once the loop ends it walks the last screen's view
 * tree and prints the app-defined view ids with their texts.
 */
package com.qf.mayijingbang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qf.mayijingbang.stub.BackendServer;
import com.qf.mayijingbang.stub.ImServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: the README's start command (`mvn -B -Pstart test`) runs only this. It starts the stand-in servers,
 * lets Robolectric create the manifest's application (BaseApplication), launches the manifest's launcher activity
 * as a device would, follows the screens the app opens for ten seconds of app time and prints the screen reached.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendServer backend = TestSupport.serve(new BackendServer());
        System.out.println("Backend stand-in: " + backend.baseUrl());
        ImServer im = TestSupport.serve(new ImServer());
        System.out.println("IM stand-in: 127.0.0.1, socket port " + im.port() + ", HTTP port " + im.httpPort());

        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // Resolves the launcher activity from the manifest, as the home screen would; the intent
        // is null if the package declares none.
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        // 100 rounds of 100 ms of looper time make the ten seconds of app time. Each round also
        // sleeps 20 ms of real time, so replies from the servers' threads can reach the looper.
        for (int i = 0; i < 100; i++) {
            if (next != null) {
                System.out.println("Opening " + next.getComponent().getClassName());
                // setup() takes the activity through create, start and resume, so any
                // startActivity it makes is picked up at the end of this round.
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            // Takes the oldest started intent not yet handed out. Null leaves the current screen
            // in place until something else starts a screen.
            next = shadowOf(app).getNextStartedActivity();
        }
        StringBuilder shown = new StringBuilder();
        describe(screen.getWindow().getDecorView(), shown);
        System.out.println("Screen reached: " + screen.getClass().getSimpleName() + shown);
        im.stop();
        backend.stop();
    }

    /** The visible views that have ids, with their texts. */
    private static void describe(View view, StringBuilder out) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only positive ids whose top byte is 0x7f, the package id of the app's own resources, are
        // listed, so framework ids are left out and getResourceEntryName can name the view.
        if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f) {
            out.append("\n  ").append(view.getResources().getResourceEntryName(view.getId()));
            // A TextView with empty text prints just its id name.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append(": ").append(((TextView) view).getText());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
