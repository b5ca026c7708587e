/*
 * Covers the full-screen image pager. The "n/total" indicator must follow the ViewPager's page and
 * keep it across recreation, and the old instance must become collectable afterwards. A two-finger
 * pinch on a loaded PhotoView must enlarge its image matrix without the screen treating it as a
 * tap. Touches are built by hand as multi-pointer MotionEvents and dispatched straight to the
 * view.
 */
package com.qf.mayijingbang.activity;

import static com.qf.mayijingbang.TestSupport.await;
import static com.qf.mayijingbang.TestSupport.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;
import com.qf.mayijingbang.R;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // Glide decodes the pictures
public class ShowImageViewActivityTest {

    /** Loads still running would call back into the next test. */
    @After
    public void stopGlide() {
        Glide.tearDown();
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void indicatorFollowsThePageAndThePageSurvivesRecreation() {
        Intent intent = new Intent(context, ShowImageViewActivity.class)
                .putStringArrayListExtra("image_urls", new ArrayList<>(Arrays.asList("/a.png", "/b.png", "/c.png")));
        ActivityController<ShowImageViewActivity> controller =
                Robolectric.buildActivity(ShowImageViewActivity.class, intent).setup();
        // Page index 0 reads "1/3" and index 2 reads "3/3", so the indicator is one-based.
        assertEquals("1/3", indicator(controller.get()));
        ((ViewPager) controller.get().findViewById(R.id.viewPager)).setCurrentItem(2);
        assertEquals("3/3", indicator(controller.get()));

        WeakReference<ShowImageViewActivity> before = new WeakReference<>(controller.get());
        // recreate saves state, then destroys and rebuilds the activity. The new pager must
        // restore index 2, and the indicator must show it again.
        controller.recreate();
        assertEquals(2, ((ViewPager) controller.get().findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals("3/3", indicator(controller.get()));
        // the app's list of screens lets the destroyed instance go
        await(() -> {
            System.gc();
            return before.get() == null;
        });
    }

    @Test
    public void pinchZoomsTheLoadedImage() throws Exception {
        Intent intent = new Intent(context, ShowImageViewActivity.class)
                .putStringArrayListExtra("image_urls", new ArrayList<>(Arrays.asList(picture("one.png", 200, 100), picture("two.png", 200, 100))));
        ShowImageViewActivity activity = Robolectric.buildActivity(ShowImageViewActivity.class, intent).setup().get();
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
        // this finds the fragment for the first page.
        View page = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":0").getView();
        PhotoView photoView = page.findViewById(R.id.image);
        await(() -> photoView.getDrawable() != null);
        assertNotNull(photoView.getDrawable());
        // The progress bar must be gone once the drawable is set.
        assertEquals(View.GONE, page.findViewById(R.id.pb_loading).getVisibility());
        // The scale at rest is the fitted scale, which is the baseline for the pinch.
        float fitScale = scale(photoView);

        long t = SystemClock.uptimeMillis();
        // Finger 0 goes down at (60,200), then finger 1 joins at (260,200) through POINTER_DOWN,
        // with pointer index 1 placed in the shifted bits.
        touch(photoView, t, MotionEvent.ACTION_DOWN, 60, 200);
        touch(photoView, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 200, 260, 200);
        // Each step is 20 ms later and moves each finger 10 px outward. After five steps the span
        // has grown from 200 px to 300 px, a 1.5x spread.
        for (int step = 1; step <= 5; step++) {
            touch(photoView, t + step * 20, MotionEvent.ACTION_MOVE, 60 - step * 10, 200, 260 + step * 10, 200);
        }
        // The second finger lifts at the final positions before the first one does, the reverse of
        // the order they went down.
        touch(photoView, t + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 200, 310, 200);
        touch(photoView, t + 140, MotionEvent.ACTION_UP, 10, 200);

        // 1.2x leaves room below the 1.5x finger spread, and the screen staying open shows the
        // gesture was not read as a tap.
        assertTrue(scale(photoView) > fitScale * 1.2f);
        assertFalse(activity.isFinishing()); // a pinch is no tap
    }

    private static String indicator(ShowImageViewActivity activity) {
        return ((TextView) activity.findViewById(R.id.indexText)).getText().toString();
    }

    private static float scale(PhotoView view) {
        float[] values = new float[9];
        new Matrix(view.getImageMatrix()).getValues(values);
        // The matrix values are a row-major 3x3, and MSCALE_X holds the horizontal scale.
        return values[Matrix.MSCALE_X];
    }

    /** One touch event with one pointer (x, y) or two (x, y, x2, y2). */
    private static void touch(View view, long time, int action, float... xy) {
        // Integer division drops an odd trailing coordinate.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Down time and event time are equal. Meta state, buttons, device id, edge flags, source
        // and flags are all 0, and both precisions are 1.
        MotionEvent event = MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool only after dispatch has returned.
        event.recycle();
    }
}
