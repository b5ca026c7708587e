/*
 * Checks that SensitiveFilter flags a nickname containing a listed word and passes a plain one,
 * calling both with the same second argument.
 */
package com.qf.mayijingbang.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SensitiveFilterTest {

    @Test
    public void nicknameWithAListedWordIsSensitiveAndAPlainOneIsNot() {
        SensitiveFilter filter = new SensitiveFilter();
        assertTrue(filter.containsSensitive("老王网赌群", 2));
        assertFalse(filter.containsSensitive("快乐小明", 2));
    }
}
