/*
 * Unit checks for two helpers of the dispatch package. ApiHelper.checkParamsNotNull must refuse an
 * empty list as well as null. StringUtil.getNewOwnerId reads the new_owner number from an event's
 * JSON content and answers 0 when the content does not parse.
 */
package cn.zensaro.biz.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The IM layer's parameter checks and its reading of event contents. */
@RunWith(RobolectricTestRunner.class)
public class DispatchTest {

    @Test
    public void everyParameterIsChecked() {
        assertTrue(ApiHelper.checkParamsNotNull("send", "bob", Collections.singletonList(1L)));
        assertFalse(ApiHelper.checkParamsNotNull("send", "bob", null));
        // An empty list counts as missing, exactly like null.
        assertFalse(ApiHelper.checkParamsNotNull("send", "bob", Collections.emptyList()));
    }

    @Test
    public void aNewOwnerContentThatDoesNotParseNamesNoOwner() {
        assertEquals(7, StringUtil.getNewOwnerId("{\"new_owner\":7}"));
        // Both a JSON null literal and a truncated object fall back to 0 instead of throwing.
        assertEquals(0, StringUtil.getNewOwnerId("null"));
        assertEquals(0, StringUtil.getNewOwnerId("{\"new_owner\":"));
    }
}
