/*
 * Static data layer for the conversation table. It turns conversation objects into ContentValues
 * and back, and it updates, deletes, counts and queries rows keyed by type, target id and, for
 * single chats, target app key. getOrCreateConversation is the main entry point. Under a shared
 * lock it checks ConversationCache and builds a new object when the cache has none. It resolves
 * title and avatar from the user or group caches, then inserts or updates the row either through
 * chained Bolts tasks or synchronously. Table, column and log strings all come from the strings
 * array filled in the static block.
 */
package cn.zensaro.biz.conversation;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import cn.jiguang.api.JCoreInterface;
import bolts.Continuation;
import bolts.Task;
import cn.zensaro.common.log.Logger;
import cn.zensaro.common.util.MediaDirs;
import cn.zensaro.biz.Config;
import cn.zensaro.biz.CurrentUser;
import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.biz.cache.GroupCache;
import cn.zensaro.biz.cache.UserInfoCache;
import cn.zensaro.biz.storage.sql.IdSerializer;
import cn.zensaro.biz.dispatch.ApiHelper;
import cn.zensaro.biz.dispatch.StringUtil;
import cn.zensaro.biz.group.ChatMessage;
import cn.zensaro.biz.group.ChatRoomConversation;
import cn.zensaro.biz.group.ConversationImpl;
import cn.zensaro.biz.group.GroupInfoImpl;
import cn.zensaro.biz.group.UserEntity;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.model.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * 会话表的数据操作都放在这里。
 */

public final class ConversationStore {

	/**
	 * Constants read by index throughout the class: strings[2] is the table name for each
	 * table-based DbHelper call, and strings[19] is the first argument of every Logger call.
	 */
	private static final String[] strings;

	static {
		// Sixty-one slots; the highest index used below is 60, so a new constant needs a larger
		// array.
		String[] decoded = new String[61];
		decoded[0] = decode("");
		decoded[1] = decode("");
		decoded[2] = decode("");
		decoded[3] = decode("");
		decoded[4] = decode("");
		decoded[5] = decode("");
		decoded[6] = decode("");
		decoded[7] = decode("");
		decoded[8] = decode("");
		decoded[9] = decode("");
		decoded[10] = decode("");
		decoded[11] = decode("");
		decoded[12] = decode("");
		decoded[13] = decode("");
		decoded[14] = decode("");
		decoded[15] = decode("");
		decoded[16] = decode("");
		decoded[17] = decode("");
		decoded[18] = decode("");
		decoded[19] = decode("");
		decoded[20] = decode("");
		decoded[21] = decode("");
		decoded[22] = decode("");
		decoded[23] = decode("");
		decoded[24] = decode("");
		decoded[25] = decode("");
		decoded[26] = decode("");
		decoded[27] = decode("");
		decoded[28] = decode("");
		decoded[29] = decode("");
		decoded[30] = decode("");
		decoded[31] = decode("");
		decoded[32] = decode("");
		decoded[33] = decode("");
		decoded[34] = decode("");
		decoded[35] = decode("");
		decoded[36] = decode("");
		decoded[37] = decode("");
		decoded[38] = decode("");
		decoded[39] = decode("");
		decoded[40] = decode("");
		decoded[41] = decode("");
		decoded[42] = decode("");
		decoded[43] = decode("");
		decoded[44] = decode("");
		decoded[45] = decode("");
		decoded[46] = decode("");
		decoded[47] = decode("");
		decoded[48] = decode("");
		decoded[49] = decode("");
		decoded[50] = decode("");
		decoded[51] = decode("");
		decoded[52] = decode("");
		decoded[53] = decode("");
		decoded[54] = decode("");
		decoded[55] = decode("");
		decoded[56] = decode("");
		decoded[57] = decode("");
		decoded[58] = decode("");
		decoded[59] = decode("");
		decoded[60] = decode("");
		strings = decoded;
	}

	// 逐字符按位置异或还原字符串
	private static String decode(String encoded) {
		char[] buffer = encoded.toCharArray();
		int index = 0;
		while (index < buffer.length) {
			int key;
			// Five-position repeating key; the input length need not be a multiple of five.
			switch (index % 5) {
			case 0:
				key = 40;
				break;
			case 1:
				key = 42;
				break;
			case 2:
				key = 3;
				break;
			case 3:
				key = 23;
				break;
			default:
				key = 51;
				break;
			}
			buffer[index] = (char) (buffer[index] ^ key);
			index++;
		}
		return new String(buffer).intern();
	}

	/**
	 * 获取所有会话的id 列表。
	 * 
	 * @return 会话id 列表
	 */
	public static java.util.List<String> getAllConversationIds() {
		// Queries the table with an empty projection and no filter; cursorToIds reads the
		// strings[0] column of each row, closes the cursor and returns an empty list when nothing
		// comes back.
		android.database.Cursor cursor = DbHelper.query(strings[2],
				new String[] {}, null, null, null, null);
		return cursorToIds(cursor);
	}

	/**
	 * 获取满足条件的会话数
	 * 
	 * @param selection
	 *            查询条件
	 * @param selectionArgs
	 *            条件参数
	 * @return 会话数
	 */
	public static int countConversations(java.lang.String selection,
			java.lang.String[] selectionArgs) {
		// strings[22] joins the base statement to the caller's selection only when the selection
		// is non-empty; otherwise the base statement runs unchanged with the given args.
		java.lang.String sql = strings[27];

		if (!android.text.TextUtils.isEmpty(selection)) {
			sql += strings[22] + selection;
		}
		android.database.Cursor cursor = DbHelper.rawQuery(sql, selectionArgs);

		// readCount keeps the strings[41] value of the last row, giving 0 for a null or empty
		// cursor.
		return readCount(cursor);
	}

	/**
	 * 获取会话列表
	 * 
	 * @return 会话列表
	 */
	public static <T extends cn.jpush.im.android.api.model.Conversation> java.util.List<T> loadConversations(
			java.util.List<T> result) {
		// fillConversations appends one converted object per row to the caller's list and returns
		// that same list, unchanged when there are no rows.
		android.database.Cursor cursor = DbHelper.query(strings[2], null,
				null, null, strings[1], null);

		return fillConversations(cursor, result);
	}

	/**
	 * The avatar column is set only when the avatar file exists, so a missing file leaves the
	 * column out instead of clearing it. A text latest message stores its text, while any other
	 * type stores an empty string. With no latest message the type is recorded as text with empty
	 * content, and the date comes from the conversation's last message date instead of a create
	 * time.
	 */
	private static ContentValues toContentValues(ConversationImpl conv) {
		ContentValues values = new ContentValues();
		values.put(strings[7], conv.getId());
		values.put(strings[11], conv.getType().toString());
		values.put(strings[9], conv.getTargetId());

		values.put(strings[6], conv.getUnReadMsgCnt());
		values.put(strings[0], conv.getLocalId());
		values.put(strings[10], conv.getTitle());
		values.put(strings[14], conv.getTargetAppKey());
		values.put(strings[13], conv.getReadSequence());
		values.put(strings[12], conv.getExtra());
		java.io.File file = conv.getAvatarFile();
		if (file != null && file.exists()) {
			values.put(strings[8], file.getAbsolutePath());
		}

		// Cast to ChatMessage; any other Message implementation throws ClassCastException.
		ChatMessage msg = (ChatMessage) conv.getLatestMessage();
		if (msg != null) {
			// compareTo returning 0 means the same enum constant, that is, a text message.
			boolean isText = msg.getContentType().compareTo(
					cn.jpush.im.android.api.enums.ContentType.text) == 0;
			values.put(strings[3], msg.getContentType().toString());
			if (isText) {
				TextContent textContent = (TextContent) msg.getContent();
				values.put(strings[5], textContent.getText());
			} else {
				values.put(strings[5], "");
			}

			values.put(strings[4], msg.getCreateTime());
		} else {
			values.put(strings[3],
					cn.jpush.im.android.api.enums.ContentType.text.toString());
			values.put(strings[5], "");
			values.put(strings[4], conv.getLastMsgDate());
		}

		return values;
	}

	/**
	 * 更新会话表中会话信息
	 * 
	 * @param values
	 *            更新内容
	 */
	public static Task<Boolean> updateConversation(
			cn.jpush.im.android.api.enums.ConversationType type,
			java.lang.String targetId, java.lang.String appKey,
			ContentValues values) {
		{
			// Both guards return an already-completed false task without touching the database, so
			// callers always get a task back.
			if (!ApiHelper.checkInitialized(strings[38])) {
				return Task.forResult(false);
			}

			if (targetId == null) {
				Logger.warn(strings[19], strings[39] + type + strings[37] + targetId);
				return Task.forResult(false);
			}
			// Key clause and arguments are built per type and must stay paired; see buildKeyWhere.
			String selection = buildKeyWhere(type);
			String[] selectionArgs = buildKeyArgs(type, targetId, appKey);

			return DbHelper.updateAsync(strings[2], values, selection,
					selectionArgs);
		}
	}

	/**
	 * 更新会话的扩展字段
	 */
	public static boolean updateExtra(
			cn.jpush.im.android.api.enums.ConversationType type,
			java.lang.String targetId, java.lang.String targetAppKey,
			java.lang.String extra) {
		// Unlike the neighbouring helpers this writes synchronously through
		// updateConversationLocal and returns its boolean.
		ContentValues values = new ContentValues();
		values.put(strings[12], extra);
		return updateConversationLocal(type, targetId, targetAppKey, values);
	}

	/**
	 * 获取会话的未读消息数
	 */
	public static int getUnreadCount(
			cn.jpush.im.android.api.enums.ConversationType type,
			java.lang.String targetId, java.lang.String appKey) {
		// readUnreadCount returns the strings[6] column of the last matching row, or 0 when no row
		// matches or the cursor is null.
		android.database.Cursor cursor = DbHelper.query(strings[2],
				new String[] {}, buildKeyWhere(type), buildKeyArgs(type,
						targetId, appKey), null, null);

		return readUnreadCount(cursor);
	}

	/**
	 * 更新会话的最后一条消息信息
	 */
	public static Task<Boolean> updateLatestMessage(
			cn.jpush.im.android.api.enums.ConversationType type,
			java.lang.String targetId, java.lang.String targetAppKey,
			cn.jpush.im.android.api.model.Message message) {
		// Only text and prompt messages supply content text; other content types store an empty
		// string. A null message resets the type to text and clears the content, but leaves the
		// date column untouched because no date is put.
		ContentValues values = new ContentValues();

		if (message != null) {
			values.put(strings[3], message.getContentType().toString());

			String lastMsgContent = "";
			if (cn.jpush.im.android.api.enums.ContentType.text == message
					.getContentType()) {
				TextContent textContent = (TextContent) message.getContent();
				lastMsgContent = textContent.getText();
			} else if (cn.jpush.im.android.api.enums.ContentType.prompt == message
					.getContentType()) {
				cn.jpush.im.android.api.content.PromptContent promptContent = (cn.jpush.im.android.api.content.PromptContent) message
						.getContent();
				lastMsgContent = promptContent.getPromptText();
			}
			values.put(strings[5], lastMsgContent);
			// The create time is written only when a message is given.
			values.put(strings[4], message.getCreateTime());
		} else {
			values.put(strings[3],
					cn.jpush.im.android.api.enums.ContentType.text.toString());
			values.put(strings[5], "");
		}

		return ConversationStore.updateConversation(type, targetId,
				targetAppKey, values);
	}

	/**
	 * Title preference for single chats: a non-empty given title, then the cached user's note
	 * name, then the nickname, then the target id. For groups: the given title, then the cached
	 * group name, then the target id if the group is not cached, otherwise groupInfo.buildTitle.
	 * For chat rooms: the given title, or else the target id. The avatar path is set only from a
	 * cached user or group whose file exists.
	 */
	private static void resolveTitle(ConversationImpl conv, String title) {
		cn.jpush.im.android.api.enums.ConversationType type = conv.getType();
		String targetId = conv.getTargetId();
		String targetAppKey = conv.getTargetAppKey();

		java.io.File imageFile = null;
		if (cn.jpush.im.android.api.enums.ConversationType.single == type) {
			UserEntity cachedUserInfo = UserInfoCache.getInstance().getUserInfo(targetId,
					targetAppKey);
			if (cachedUserInfo != null) {
				imageFile = cachedUserInfo.getAvatarFile();
				if (!android.text.TextUtils.isEmpty(title)) {
					Logger.debug(strings[19], strings[52] + title);
					conv.setTitle(title);
				} else {
					if (!android.text.TextUtils.isEmpty(cachedUserInfo
							.getNotename())) {
						Logger.debug(strings[19], strings[56]
								+ cachedUserInfo.getNotename());
						title = cachedUserInfo.getNotename();
						conv.setTitle(title);
					} else if (!android.text.TextUtils.isEmpty(cachedUserInfo
							.getNickname())) {
						Logger.debug(strings[19], strings[54]
								+ cachedUserInfo.getNickname());
						title = cachedUserInfo.getNickname();
						conv.setTitle(title);
					} else {
						Logger.debug(strings[19], strings[55]);
						conv.setTitle(targetId);
					}
				}
			} else {
				if (!android.text.TextUtils.isEmpty(title)) {
					Logger.debug(strings[19], strings[52] + title);
					conv.setTitle(title);
				} else {
					Logger.debug(strings[19], strings[57]);
					conv.setTitle(targetId);
				}
			}
		} else if (cn.jpush.im.android.api.enums.ConversationType.group == type) {
			// A non-numeric group id throws NumberFormatException here; getOrCreateConversation
			// rejects such ids before calling.
			long groupId = Long.parseLong(conv.getTargetId());
			GroupInfoImpl groupInfo = GroupCache.getInstance().getGroupInfo(groupId);
			if (groupInfo != null) {
				imageFile = groupInfo.getAvatarFile();
			}

			if (!android.text.TextUtils.isEmpty(title)) {
				Logger.debug(strings[19], strings[52] + title);
				conv.setTitle(title);
			} else if (groupInfo != null
					&& !android.text.TextUtils.isEmpty(groupInfo.getGroupName())) {
				Logger.debug(strings[19], strings[58] + groupInfo.getGroupName());
				title = groupInfo.getGroupName();
				conv.setTitle(title);
			} else if (groupInfo == null) {
				Logger.debug(strings[19], strings[60]);
				conv.setTitle(targetId);
			} else {
				Logger.debug(strings[19], strings[53]);
				// Reached only when the group is cached but its name is empty; the title passed in
				// is empty at this point.
				title = groupInfo.buildTitle(title);
				conv.setTitle(title);
			}
		} else if (cn.jpush.im.android.api.enums.ConversationType.chatroom == type) {
			if (android.text.TextUtils.isEmpty(title)) {
				conv.setTitle(targetId);
			} else {
				Logger.debug(strings[19], strings[52] + title);
				conv.setTitle(title);
			}
		}

		if (imageFile != null && imageFile.exists()) {
			Logger.debug(strings[19], strings[59] + imageFile.getAbsolutePath());
			conv.setAvatarPath(imageFile.getAbsolutePath());
		}
	}

	/**
	 * 更新头像
	 */
	public static Task<Boolean> updateAvatar(
			cn.jpush.im.android.api.enums.ConversationType type,
			java.lang.String targetId, java.lang.String targetAppKey,
			java.lang.String path) {
		// Stores the path as given in the same avatar column that toContentValues fills from an
		// existing file.
		ContentValues values = new ContentValues();
		values.put(strings[8], path);
		return ConversationStore.updateConversation(type, targetId,
				targetAppKey, values);
	}

	/**
	 * Synchronous counterpart of updateConversation: same guards and key, but returns false
	 * directly and otherwise returns DbHelper.update's boolean.
	 */
	public static boolean updateConversationLocal(
			cn.jpush.im.android.api.enums.ConversationType type,
			java.lang.String targetId, java.lang.String targetAppKey,
			ContentValues values) {
		if (!ApiHelper.checkInitialized(strings[49])) {
			return false;
		}

		if (targetId == null) {
			Logger.warn(strings[19], strings[48] + type + strings[37] + targetId);
			return false;
		}

		Logger.debug(strings[19], strings[47] + values);
		return DbHelper.update(strings[2], values,
				buildKeyWhere(type), buildKeyArgs(type, targetId, targetAppKey));
	}

	/**
	 * 将会话未读消息数重置为0
	 */
	public static Task<Boolean> resetUnreadCount(
			cn.jpush.im.android.api.enums.ConversationType type,
			java.lang.String targetId, java.lang.String targetAppKey) {
		// Writes 0 into the column that getUnreadCount reads, asynchronously through
		// updateConversation.
		ContentValues values = new ContentValues();
		values.put(strings[6], 0);
		return ConversationStore.updateConversation(type, targetId,
				targetAppKey, values);
	}

	public static Task<Boolean> updateTitle(
			cn.jpush.im.android.api.enums.ConversationType type,
			java.lang.String targetId, java.lang.String targetAppKey,
			java.lang.String title) {
		// Persists only the title column; no in-memory conversation is changed here.
		ContentValues values = new ContentValues();
		values.put(strings[10], title);
		return ConversationStore.updateConversation(type, targetId,
				targetAppKey, values);
	}

	/**
	 * 删除会话
	 */
	public static Task<Boolean> deleteConversation(
			cn.jpush.im.android.api.enums.ConversationType type,
			java.lang.String targetId, java.lang.String targetAppKey,
			final java.lang.String path) {
		// Checks type as well as target id, but unlike updateConversation it does not check
		// initialization.
		if (type == null || targetId == null) {
			Logger.warn(strings[19], strings[45] + type + strings[37]
					+ targetId + strings[46] + targetAppKey);
			return Task.forResult(false);
		}

		String selection = buildKeyWhere(type);
		String[] selectionArgs = buildKeyArgs(type, targetId, targetAppKey);

		// When the delete reports true and a path is given, the messages under that path are
		// removed, the media directories for this conversation and the current uid are deleted,
		// and true is returned. Otherwise the delete result passes through, so a null path skips
		// file cleanup.
		return DbHelper.deleteAsync(strings[2], selection, selectionArgs)
				.continueWith(new Continuation() {
					@Override
					public Object then(Task task) throws Exception {
						if ((Boolean) task.getResult()) {
							if (path != null) {
								MessageRemover.remove(path);
								MediaDirs.deleteConversationDirs(Config.context,
										String.valueOf(CurrentUser.getUid()),
										type.toString(), targetId, targetAppKey);
								return true;
							}
						}
						return task.getResult();
					}
				});
	}

	/**
	 * 查询某条会话
	 */
	public static ConversationImpl queryConversation(
			cn.jpush.im.android.api.enums.ConversationType type,
			java.lang.String targetId, java.lang.String targetAppKey) {
		// Returns null for a null type or target id, before initialization, or when no row
		// matches.
		if (type == null || targetId == null) {
			Logger.warn(strings[19], strings[50] + type + strings[23] + targetId
					+ strings[32] + targetAppKey);
			return null;
		}

		String selection = buildKeyWhere(type);
		String[] selectionArgs = buildKeyArgs(type, targetId, targetAppKey);

		if (!ApiHelper.checkInitialized(strings[51])) {
			return null;
		}
		// Same columns and extra argument as loadConversations; cursorFirstConversation converts
		// only the first row and closes the cursor.
		android.database.Cursor cursor = DbHelper.query(strings[2],
				null, selection, selectionArgs, strings[1], null);
		return cursorFirstConversation(cursor);
	}

	/**
	 * 根据会话ID，创建会话后续可操作。
	 */
	public static ConversationImpl getConversation(
			final cn.jpush.im.android.api.enums.ConversationType type,
			final java.lang.String targetId, java.lang.String appKey) {
		// The current server time becomes the last-message date if a new conversation is built,
		// and needFromServer is true, so the existence check runs asynchronously.
		long time = ApiHelper.computeServerTime();

		return getOrCreateConversation(type, targetId, appKey,
				null, time, true);
	}

	/**
	 * 获取会话单多群处理
	 */
	public static ConversationImpl getOrCreateConversation(
			final cn.jpush.im.android.api.enums.ConversationType type,
			final java.lang.String targetId, java.lang.String targetAppKey,
			String title, long lastMsgDate, final boolean needFromServer) {
		// The later null checks on type and target id return null, so callers must handle a null
		// conversation.
		if (!ApiHelper.checkInitAndUid(strings[31], null)) {
			return null;
		}


		if (type == null || android.text.TextUtils.isEmpty(targetId)) {
			Logger.info(strings[19], strings[25] + type + strings[23] + targetId);
			return null;
		}

		// Group and chat room ids must parse as long, because resolveTitle parses group ids; an
		// invalid id returns null.
		if (cn.jpush.im.android.api.enums.ConversationType.group == type || cn.jpush.im.android.api.enums.ConversationType.chatroom == type) {
			try {
				Long.parseLong(targetId);
			} catch (NumberFormatException ex) {
				Logger.error(strings[19], strings[28], ex);
				return null;
			}
		}

		// A single chat without an app key defaults to the current one, so the cache lookup and
		// the key columns match rows stored with that key.
		if (cn.jpush.im.android.api.enums.ConversationType.single == type) {
			if (android.text.TextUtils.isEmpty(targetAppKey)) {
				targetAppKey = JCoreInterface.getAppKey();
			}
		}

		// Calls are serialised on the class-wide lock; a cache hit returns the cached object
		// without any database work.
		synchronized (lock) {
			ConversationImpl conv = ConversationCache.getInstance().getConversation(type, targetId,
					targetAppKey);
			if (conv == null) {
				if (cn.jpush.im.android.api.enums.ConversationType.single == type || cn.jpush.im.android.api.enums.ConversationType.group == type) {
					conv = new ConversationImpl();
					conv.setType(type);
					conv.setTargetId(targetId);
					conv.setLastMsgDate(lastMsgDate);
					conv.setTargetAppKey(targetAppKey);

					// Both ids come from the same inputs and are equal; only the prefixes
					// strings[33] and strings[16] tell them apart.
					String localId = computeId(conv.getTargetId(),
							conv.getTargetAppKey());
					String ownerId = computeId(conv.getTargetId(),
							conv.getTargetAppKey());
					conv.setLocalId(strings[33] + localId);
					conv.setUid(strings[16] + ownerId);

					Logger.debug(strings[19], strings[36] + conv.getUid());
					// The local id is spliced between strings[26] and strings[35] to form the SQL
					// statement. The string that IdSerializer.serialize returns for the uid is
					// then executed as SQL too.
					String tableName = conv.getLocalId();
					String createTableSql = strings[26]
							+ tableName + strings[35];
					DbHelper.execSQL(createTableSql);
					String insertUidSql = IdSerializer.serialize(conv.getUid());
					DbHelper.execSQL(insertUidSql);
				} else if (cn.jpush.im.android.api.enums.ConversationType.chatroom == type) {
					ChatRoomConversation chatRoomConv = new ChatRoomConversation();
					chatRoomConv.setType(type);
					chatRoomConv.setTargetId(targetId);
					chatRoomConv.setLastMsgDate(lastMsgDate);

					conv = chatRoomConv;
				}

				// Runs before toContentValues, so the stored title is the resolved one.
				resolveTitle(conv, title);

				// needFromServer selects an asynchronous existence check chained into
				// ConversationSaver, or a synchronous count followed by update or insert; either
				// way the object is returned without waiting for the write.
				if (needFromServer) {
					ContentValues contentValues = toContentValues(conv);
					cn.jpush.im.android.api.enums.ConversationType convType = conv
							.getType();
					java.lang.String convTargetId = conv.getTargetId();
					java.lang.String appKey = conv.getTargetAppKey();
					Task<Boolean> existTask;
					// Each guard failure yields false, which sends ConversationSaver down its
					// insert branch.
					if (!ApiHelper.checkInitialized(strings[34])) {
						existTask = Task.forResult(false);
					} else if (convType == null || convTargetId == null) {
						Logger.warn(strings[19], strings[24] + convType
								+ strings[23] + convTargetId + strings[32] + appKey);
						existTask = Task.forResult(false);
					} else {

						String selection = buildKeyWhere(convType);
						String[] selectionArgs = buildKeyArgs(convType, convTargetId,
								appKey);

						// Same SQL that countConversations builds, run asynchronously;
						// ContinuationCounter and PositiveCountCheck turn its cursor into a
						// Boolean.
						existTask = DbHelper.rawQueryAsync(
								!android.text.TextUtils.isEmpty(selection)
										? strings[27] + strings[22] + selection
										: strings[27], selectionArgs).continueWith(
								new ContinuationCounter())
								.continueWith(new PositiveCountCheck());
					}

					// The resulting task is not kept, so the write finishes in the background.
					existTask.continueWithTask(new ConversationSaver(contentValues, conv));
				} else {
					ContentValues contentValues = toContentValues(conv);
					cn.jpush.im.android.api.enums.ConversationType convType = conv
							.getType();
					java.lang.String convTargetId = conv.getTargetId();
					java.lang.String appKey = conv.getTargetAppKey();
					boolean exist = false;
					if (ApiHelper
							.checkInitialized(strings[30])) {
						if (convType == null || convTargetId == null) {
							Logger.warn(strings[19], strings[29] + convType
									+ strings[23] + convTargetId + strings[32]
									+ appKey);
						} else {
							String selection = buildKeyWhere(convType);
							String[] selectionArgs = buildKeyArgs(convType,
									convTargetId, appKey);

							// 读取会话是否已经存在
							int count = countConversations(selection,
									selectionArgs);

							if (count > 0) {
								exist = true;
							}
						}
					}

					// A failed initialization or key check leaves exist false, so the insert runs.
					// Existing rows are updated through the strings[21] clause with conv.getId().
					// Inserts use CONFLICT_IGNORE, so a clash leaves the stored row as it was.
					if (exist) {
						DbHelper.update(strings[2], contentValues,
								strings[21], new String[] { conv.getId() });
					} else {
						DbHelper.insertWithOnConflict(strings[2], contentValues,
								SQLiteDatabase.CONFLICT_IGNORE);
					}
				}
			}

			return conv;
		}
	}

	/**
	 * Returns the decimal absolute value of the hashCode of targetId followed by appKey. Example:
	 * "a" and "b" give "ab", whose hash is 97*31+98 = 3105, so the result is "3105". A null app
	 * key is concatenated as the text "null".
	 */
	public static String computeId(String targetId, String appKey) {
		Logger.debug(strings[19], strings[42] + targetId + strings[44] + appKey);
		String appendArg = targetId + appKey;
		Logger.debug(strings[19], strings[43] + String.valueOf(Math.abs(appendArg.hashCode())));
		return String.valueOf(Math.abs(appendArg.hashCode()));
	}

	/**
	 * Converts the cursor's current row without moving or closing it; callers own the cursor. Only
	 * chat room rows pass their stored title on to resolveTitle, so single and group titles are
	 * always rebuilt from the caches.
	 */
	private static ConversationImpl cursorToConversation(
			android.database.Cursor cursor) {
		if (cursor == null) {
			return null;
		}

		String targetId = cursor.getString(cursor.getColumnIndex(strings[9]));
		// Enum.valueOf throws IllegalArgumentException when the stored type name matches no
		// constant.
		cn.jpush.im.android.api.enums.ConversationType type = cn.jpush.im.android.api.enums.ConversationType.valueOf(cursor
				.getString(cursor.getColumnIndex(strings[11])));
		String title = null;
		ConversationImpl conv;
		if (type == cn.jpush.im.android.api.enums.ConversationType.single || type == cn.jpush.im.android.api.enums.ConversationType.group) {
			conv = new ConversationImpl();
		} else if (type == cn.jpush.im.android.api.enums.ConversationType.chatroom) {
			conv = new ChatRoomConversation();
			title = cursor.getString(cursor.getColumnIndex(strings[10]));
		} else {
			conv = null;
		}

		conv.setId(cursor.getString(cursor.getColumnIndex(strings[7])));
		conv.setTargetId(targetId);
		conv.setType(type);
		conv.setLatestContentType(cn.jpush.im.android.api.enums.ContentType.valueOf(cursor.getString(cursor
				.getColumnIndex(strings[3]))));
		conv.setLatestText(cursor.getString(cursor.getColumnIndex(strings[5])));
		conv.setLastMsgDate(cursor.getLong(cursor.getColumnIndex(strings[4])));
		conv.setUnReadMsgCnt(cursor.getInt(cursor.getColumnIndex(strings[6])));
		conv.setLocalId(cursor.getString(cursor.getColumnIndex(strings[0])));
		conv.setExtra(cursor.getString(cursor.getColumnIndex(strings[12])));

		String targetAppKey = cursor.getString(cursor.getColumnIndex(strings[14]));
		if (android.text.TextUtils.isEmpty(targetAppKey)
				&& type == cn.jpush.im.android.api.enums.ConversationType.single) {
			// appKey 为空的单聊会话补上当前应用的 appKey
			conv.setTargetAppKey(JCoreInterface.getAppKey());
			java.lang.String appKey = JCoreInterface.getAppKey();

			// The filled-in app key is also written back asynchronously, matched by type and
			// target id only; the update task is not awaited.
			if (ApiHelper.checkInitialized(strings[15])) {
				if (targetId != null) {
					ContentValues values = new ContentValues();
					values.put(strings[14], appKey);
					String where = StringUtil.buildSelection(
							new String[] { strings[11], strings[9] });
					DbHelper.updateAsync(strings[2], values, where,
							new String[] { type.toString(), targetId });
				} else {
					Logger.warn(strings[19], strings[20]);
					Task.forResult(false);
				}
			} else {
				Task.forResult(false);
			}
		} else {
			conv.setTargetAppKey(targetAppKey);
		}

		resolveTitle(conv, title);

		// Rebuilt the same way as at creation, so a row read back gets the uid that
		// getOrCreateConversation set for the same target id and app key.
		String localId = computeId(conv.getTargetId(), conv.getTargetAppKey());
		conv.setUid(strings[16] + localId);

		conv.setReadSequence(cursor.getLong(cursor.getColumnIndex(strings[13])));
		Logger.debug(strings[19], strings[18] + String.valueOf(conv.getUid()));
		Logger.debug(strings[19], strings[17] + conv);
		return conv;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Conversation> List<T> fillConversations(
			android.database.Cursor cursor, List<T> result) {
		if (cursor == null || cursor.getCount() <= 0) {
			if (cursor != null) {
				cursor.close();
			}
			return result;
		}

		try {
			while (cursor.moveToNext()) {
				// Unchecked cast: T must be a type ConversationImpl can be assigned to, or reading
				// the list throws ClassCastException.
				T conv = (T) cursorToConversation(cursor);

				result.add(conv);
			}
		} finally {
			cursor.close();
		}

		return result;
	}

	private static List<String> cursorToIds(android.database.Cursor cursor) {
		List<String> ids = new ArrayList<String>();
		if (cursor == null || cursor.getCount() <= 0) {
			if (cursor != null) {
				cursor.close();
			}
			return ids;
		}

		try {
			while (cursor.moveToNext()) {
				String id = cursor.getString(cursor.getColumnIndex(strings[0]));
				ids.add(id);
			}
		} finally {
			cursor.close();
		}
		return ids;
	}

	/**
	 * Group and chat room rows are keyed by type and target id, single chats also by target app
	 * key; buildKeyArgs must give arguments in the same order and count.
	 */
	private static String buildKeyWhere(
			cn.jpush.im.android.api.enums.ConversationType type) {
		String key;
		if (cn.jpush.im.android.api.enums.ConversationType.group == type || cn.jpush.im.android.api.enums.ConversationType.chatroom == type) {
			key = StringUtil.buildSelection(new String[] { strings[11], strings[9] });
		} else {
			key = StringUtil.buildSelection(new String[] { strings[11], strings[9], strings[14] });
		}
		return key;
	}

	/**
	 * Example: a single chat gives {"single", targetId, appKey}, and a group gives {"group",
	 * targetId}, matching buildKeyWhere's columns.
	 */
	private static String[] buildKeyArgs(
			cn.jpush.im.android.api.enums.ConversationType type,
			String targetId, String targetAppKey) {
		String[] key;
		if (cn.jpush.im.android.api.enums.ConversationType.group == type || cn.jpush.im.android.api.enums.ConversationType.chatroom == type) {
			key = new String[] { type.toString(), targetId };
		} else {
			key = new String[] { type.toString(), targetId, targetAppKey };
		}
		return key;
	}

	/**
	 * Package-private; walks every row and keeps the last strings[41] value, returning 0 for a
	 * null or empty cursor; a non-null cursor is always closed.
	 */
	static int readCount(android.database.Cursor cursor) {
		int count = 0;
		if (cursor != null && cursor.getCount() > 0) {
			try {
				while (cursor.moveToNext()) {
					count = cursor
							.getInt(cursor.getColumnIndex(strings[41]));
				}
			} finally {
				cursor.close();
			}
		} else if (cursor != null) {
			cursor.close();
		}

		Logger.debug(strings[19], strings[40] + count);

		return count;
	}

	/**
	 * Same pattern as readCount but reads the unread-count column and does not log.
	 */
	private static int readUnreadCount(android.database.Cursor cursor) {
		int count = 0;
		if (cursor != null && cursor.getCount() > 0) {
			try {
				while (cursor.moveToNext()) {
					count = cursor
							.getInt(cursor.getColumnIndex(strings[6]));
				}
			} finally {
				cursor.close();
			}
		} else if (cursor != null) {
			cursor.close();
		}

		return count;
	}

	private static ConversationImpl cursorFirstConversation(
			android.database.Cursor cursor) {
		if (cursor == null || cursor.getCount() <= 0) {
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}

		ConversationImpl conv = null;
		try {
			if (cursor.moveToFirst()) {
				conv = cursorToConversation(cursor);
			}
		} finally {
			cursor.close();
		}

		return conv;
	}

	/**
	 * Static monitor used only by getOrCreateConversation, so all threads contend on the same
	 * lock.
	 */
	private static final Object lock = new Object();
}
