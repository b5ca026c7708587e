/*
 * Calls BaseActivity.parseJson on a reply with mistyped fields. A number given a string keeps its
 * default, an object given where a string belongs becomes null, and a correctly typed field is
 * still read. HeaderActivity is the smallest BaseActivity that can be created.
 */
package com.qf.mayijingbang.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import com.qf.mayijingbang.R;
import com.qf.mayijingbang.base.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafeTypeAdapterFactoryTest {

    public static class HeaderActivity extends BaseActivity {
        @Override
        protected boolean hasHeader() {
            return true;
        }

        @Override
        protected void initData() {
        }

        @Override
        protected int getLayoutId() {
            return R.layout.layout_header;
        }
    }

    static class Reply {
        int code = -1;
        String msg = "unset";
        String data;
    }

    @Test
    public void wrongJsonTypesFallBackToDefaultsAndKeepTheOtherFields() throws Exception {
        BaseActivity activity = Robolectric.buildActivity(HeaderActivity.class).create().get();

        Reply reply = activity.parseJson("{\"code\":\"x\",\"msg\":{\"a\":[1]},\"data\":\"kept\"}", null, Reply.class);

        // code keeps its initial -1, so the bad value was skipped, but msg becomes null rather
        // than keeping "unset".
        assertEquals(-1, reply.code);
        assertNull(reply.msg);
        assertEquals("kept", reply.data);
    }
}
