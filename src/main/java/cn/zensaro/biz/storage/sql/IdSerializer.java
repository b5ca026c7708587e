/*
 * Builds an INSERT OR IGNORE statement for the conversation_uid table, with the uid quoted and
 * escaped by DatabaseUtils.sqlEscapeString.
 */
package cn.zensaro.biz.storage.sql;

import android.database.DatabaseUtils;

/**
 * SQL that records a conversation's uid.
 */
public final class IdSerializer {

    public static String serialize(String uid) {
        return "INSERT OR IGNORE INTO conversation_uid (uid) VALUES (" + DatabaseUtils.sqlEscapeString(uid) + ")";
    }
}
