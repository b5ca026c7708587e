/*
 * Bolts continuation that writes one conversation row after an earlier task has reported whether
 * that row already exists. It is built with the prepared ContentValues and the conversation. It
 * reads the preceding task's Boolean and either inserts or updates the values, returning the write
 * task so a caller using continueWithTask chains onto it.
 */
package cn.zensaro.biz.conversation;

import android.content.ContentValues;

import bolts.Continuation;
import bolts.Task;
import cn.zensaro.biz.group.ConversationImpl;

final class ConversationSaver implements Continuation {
    private static final String[] strings;

    final ContentValues values;
    final ConversationImpl conversation;

    ConversationSaver(ContentValues values, ConversationImpl conversation) {
        this.values = values;
        this.conversation = conversation;
    }

    @Override
    public Object then(Task task) throws Exception {
        // The preceding result must be a Boolean; a null result throws when unboxed.
        boolean needUpdateAndReturn = ((Boolean) task.getResult()).booleanValue();

        if (!needUpdateAndReturn) {
            // Insert branch: the row id from insertAsync becomes true when it is zero or more, so
            // a negative id gives false.
            return DbHelper.insertAsync(strings[1], values).continueWith(new Continuation() {
                @Override
                public Object then(Task task) throws Exception {
                    return (Long) task.getResult() >= 0;
                }
            });
        } else {
            // Update branch hands back the update task itself, so its Boolean becomes the chained
            // result.
            return DbHelper.updateAsync(strings[1], values, strings[0], new String[] {});
        }
    }

    static {
        String[] decoded = new String[2];
        decoded[0] = decode("");
        decoded[1] = decode("");
        strings = decoded;
    }

    // 逐字符按位置异或还原字符串
    private static String decode(String encoded) {
        char[] buffer = encoded.toCharArray();
        int index = 0;
        while (index < buffer.length) {
            int key;
            // The key repeats every five characters, so characters 0, 5 and 10 all use the first
            // key.
            switch (index % 5) {
                case 0:
                    key = 26;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 10;
                    break;
                default:
                    key = 66;
                    break;
            }
            buffer[index] = (char) (buffer[index] ^ key);
            index++;
        }
        return new String(buffer).intern();
    }
}
