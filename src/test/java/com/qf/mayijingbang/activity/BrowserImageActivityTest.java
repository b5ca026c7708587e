package com.qf.mayijingbang.activity;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.qf.mayijingbang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BrowserImageActivityTest {

    @Test
    public void opensAtTheTappedChatImage() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, BrowserImageActivity.class)
                .putExtra("msgId", "m2")
                .putStringArrayListExtra("pathList", new ArrayList<>(Arrays.asList("/p1.jpg", "/p2.jpg", "/p3.jpg")))
                .putStringArrayListExtra("idList", new ArrayList<>(Arrays.asList("m1", "m2", "m3")));
        BrowserImageActivity activity = Robolectric.buildActivity(BrowserImageActivity.class, intent).setup().get();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals("2/3", ((TextView) activity.findViewById(R.id.indexText)).getText().toString());
    }
}
