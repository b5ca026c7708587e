/*
 * Wraps one lazily opened SQLite database, "im.db" at version 1, behind static methods. Each
 * synchronous method catches SQLException, logs it and returns a neutral value, so callers check
 * the result instead of catching. The async variants run those same methods on
 * Task.BACKGROUND_EXECUTOR. As a result, a database error yields a task whose result is null,
 * false or -1, not a faulted task.
 */
package cn.zensaro.biz.conversation;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import bolts.Task;
import cn.zensaro.biz.Config;
import cn.zensaro.common.log.Logger;

/**
 * The IM layer's database. A statement that fails is logged and answers null, false or -1.
 */
final class DbHelper {
    private static final String TAG = DbHelper.class.getSimpleName();
    /**
     * Created on the first call to db() and then kept for the life of the process.
     */
    private static SQLiteOpenHelper helper;

    /**
     * Synchronized so that concurrent first calls cannot create two helpers.
     */
    private static synchronized SQLiteDatabase db() {
        if (helper == null) {
            helper = new SQLiteOpenHelper(Config.context, "im.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // Creates only the conversation_uid table, whose uid column is the primary
                    // key.
                    db.execSQL("CREATE TABLE conversation_uid (uid TEXT PRIMARY KEY)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        // Opens the database, or creates it through onCreate, on each call. An SQLException thrown
        // here is caught by the callers below.
        return helper.getWritableDatabase();
    }

    /**
     * Answers null on failure, so callers must check for null before reading the cursor.
     */
    static Cursor query(String table, String[] columns, String selection, String[] args, String orderBy, String limit) {
        try {
            return db().query(table, columns, selection, args, null, null, orderBy, limit);
        } catch (SQLException e) {
            Logger.error(TAG, "query failed", e);
            return null;
        }
    }

    static Cursor rawQuery(String sql, String[] args) {
        try {
            return db().rawQuery(sql, args);
        } catch (SQLException e) {
            Logger.error(TAG, "rawQuery failed", e);
            return null;
        }
    }

    static boolean update(String table, ContentValues values, String where, String[] args) {
        try {
            // True only when at least one row changed, so matching no rows reads the same as a
            // failure.
            return db().update(table, values, where, args) > 0;
        } catch (SQLException e) {
            Logger.error(TAG, "update failed", e);
            return false;
        }
    }

    static long insertWithOnConflict(String table, ContentValues values, int conflictAlgorithm) {
        try {
            // Answers -1 on failure, the same value SQLite returns for a failed insert.
            return db().insertWithOnConflict(table, null, values, conflictAlgorithm);
        } catch (SQLException e) {
            Logger.error(TAG, "insert failed", e);
            return -1;
        }
    }

    static boolean execSQL(String sql) {
        try {
            db().execSQL(sql);
            return true;
        } catch (SQLException e) {
            Logger.error(TAG, "execSQL failed", e);
            return false;
        }
    }

    /**
     * As with update, deleting nothing answers false.
     */
    static boolean delete(String table, String where, String[] args) {
        try {
            return db().delete(table, where, args) > 0;
        } catch (SQLException e) {
            Logger.error(TAG, "delete failed", e);
            return false;
        }
    }

    static Task<Boolean> updateAsync(final String table, final ContentValues values, final String where, final String[] args) {
        return Task.call(() -> update(table, values, where, args), Task.BACKGROUND_EXECUTOR);
    }

    static Task<Boolean> deleteAsync(final String table, final String where, final String[] args) {
        return Task.call(() -> delete(table, where, args), Task.BACKGROUND_EXECUTOR);
    }

    static Task<Long> insertAsync(final String table, final ContentValues values) {
        // CONFLICT_NONE makes this a plain insert, with no replace or ignore on a conflict.
        return Task.call(() -> insertWithOnConflict(table, values, SQLiteDatabase.CONFLICT_NONE), Task.BACKGROUND_EXECUTOR);
    }

    static Task<Cursor> rawQueryAsync(final String sql, final String[] args) {
        return Task.call(() -> rawQuery(sql, args), Task.BACKGROUND_EXECUTOR);
    }
}
