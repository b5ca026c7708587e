/*
 * Continuation chained after a cursor query: casts the task's result to a Cursor and hands it to
 * ConversationStore.readCount.
 */
package cn.zensaro.biz.conversation;

import android.database.Cursor;

import bolts.Continuation;
import bolts.Task;

/**
 * Reads the count that a COUNT query's cursor holds.
 */
final class ContinuationCounter implements Continuation {

    @Override
    public Object then(Task task) throws Exception {
        return ConversationStore.readCount((Cursor) task.getResult());
    }
}
