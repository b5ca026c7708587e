/*
 * Drops the named table, quoting the name and doubling any inner quote, so a"b becomes "a""b".
 */
package cn.zensaro.biz.conversation;

/**
 * Removes the message table of a deleted conversation.
 */
final class MessageRemover {

    static boolean remove(String tableName) {
        return DbHelper.execSQL("DROP TABLE IF EXISTS \"" + tableName.replace("\"", "\"\"") + "\"");
    }
}
