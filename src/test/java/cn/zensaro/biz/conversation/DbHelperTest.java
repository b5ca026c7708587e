/*
 * Checks that DbHelper reports failing SQLite statements through its return values, null from
 * query and false from update and execSQL, rather than by throwing. Config.context is pointed at
 * the Robolectric application before any of the calls.
 */
package cn.zensaro.biz.conversation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    @Test
    public void failingStatementsAnswerNullOrFalse() {
        cn.zensaro.biz.Config.context = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put("title", "x");

        assertNull(DbHelper.query("missing_table", null, null, null, null, null));
        assertFalse(DbHelper.update("missing_table", values, null, null));
        // An incomplete CREATE TABLE statement is a syntax error, not a missing table, so
        // execSQL's failure path is reached a second way.
        assertFalse(DbHelper.execSQL("CREATE TABLE"));
    }
}
