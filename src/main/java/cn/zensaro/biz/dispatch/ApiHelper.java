/*
 * Collects the shared plumbing for the messaging SDK layer: precondition checks, callback
 * delivery, display-name lookup, time helpers, a list trimmer and sort comparators. Most checks
 * log through Logger and, where a BasicCallback is given, report failure to it through
 * notifyCallback, which hands off to dispatchCallback and finally invokeCallback on the UI or
 * background executor the callback asks for. Progress and completion callbacks are looked up in
 * ProgressRegistry by target id, app key and message id. Log text comes from the STRINGS table
 * filled by the static initializer, so that initializer must run before any logging method.
 */
package cn.zensaro.biz.dispatch;

import android.text.TextUtils;

import cn.zensaro.biz.Config;
import cn.zensaro.biz.CurrentUser;
import cn.zensaro.biz.cache.GroupCache;
import cn.zensaro.biz.cache.UserInfoCache;
import cn.zensaro.biz.group.GroupInfoImpl;
import cn.zensaro.biz.group.GroupMemberInfoImpl;
import cn.zensaro.biz.group.UserEntity;
import cn.zensaro.biz.httptask.task.JsonModels;
import cn.zensaro.biz.storage.LocalDataCleaner;
import cn.zensaro.biz.storage.TargetSetCache;
import cn.zensaro.biz.storage.TargetSetStore;
import cn.zensaro.common.log.Logger;
import bolts.Task;
import cn.zensaro.core.state.ConnectionState;
import cn.zensaro.network.nativehttp.client.NativeHttp;
import cn.jpush.im.android.api.callback.ProgressUpdateCallback;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.GroupAnnouncement;
import cn.jpush.im.android.api.model.GroupMemberInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public final class ApiHelper {
	/**
	 * Lazily builds one NativeHttp bound to the current user's context; the class lock keeps
	 * concurrent first calls from creating two clients.
	 */
	public static synchronized NativeHttp getHttpClient() {
		if (httpClient == null) {
			httpClient = new NativeHttp(CurrentUser.getContext());
		}
		return httpClient;
	}

	/**
	 * For each uid, prefers the member's display name inside the cached group, falls back to the
	 * cached user's name, and silently skips uids known to neither, so the result can be shorter
	 * than uids.
	 */
	public static List<String> getMemberDisplayNames(long groupID, List<Long> uids) {
		GroupInfoImpl group = GroupCache.getInstance().getGroupInfo(groupID);
		// With no cached group, or null uids, the lookup goes straight to the user cache; null
		// uids end up as an empty list there.
		if (uids == null || group == null) {
			return getUserDisplayNames(uids);
		}
		List<String> list = new ArrayList<String>();
		for (Long oid : uids) {
			long id = oid.longValue();
			GroupMemberInfo member = group.getGroupMember(id);
			// A group member entry wins over the global user entry, so a member's display name is
			// used whenever the group knows the uid.
			if (member != null) {
				list.add(member.getDisplayName());
			} else {
				UserEntity user = UserInfoCache.getInstance().get(id);
				if (user == null) {
					continue;
				}
				list.add(user.getDisplayName(true));
			}
		}
		return list;
	}

	/**
	 * @description: 根据用户id,返回用户显示名称的列表
	 * @param uids
	 * @return: List<String>
	 */
	private static List<String> getUserDisplayNames(List<Long> uids) {
		// Null uids yield an empty list rather than null; the names follow whatever order and
		// subset the user cache returns.
		List<String> list = new ArrayList<String>();
		if (uids != null) {
			for (UserEntity user : UserInfoCache.getInstance().getUsers(uids)) {
				list.add(user.getDisplayName(true));
			}
		}
		return list;
	}

	public static void notifyCallback(BasicCallback callback, int responseCode, String errorMsg, Object... args) {
		dispatchCallback(false, callback, responseCode, errorMsg, args);
	}

	/**
	 * Sends a progress value to every ProgressUpdateCallback registered for this message; each is
	 * scheduled separately, so their order of delivery is not fixed.
	 */
	public static void notifyProgress(final String targetId, final String appKey, final int messageId, final double per) {
		final Collection<ProgressUpdateCallback> callbacks = ProgressRegistry.getProgressCallbacks(targetId, appKey, messageId);
		if (callbacks != null) {
			for (final ProgressUpdateCallback callback : callbacks) {
				Executor executor;
				// Each callback chooses its own thread: UI-thread callbacks go to the UI executor,
				// the rest to the background pool.
				if (callback.isRunInUIThread()) {
					executor = Task.UI_THREAD_EXECUTOR;
				} else {
					executor = Task.BACKGROUND_EXECUTOR;
				}
				// The task reports success code 0 with the progress fraction as the sole extra
				// argument, and logs instead of rethrowing any failure so the executor never sees
				// it.
				Task.call(new Callable() {
					private static final String[] STRINGS;

					private Void deliverProgress() throws Exception {
						try {
							ApiHelper.notifyCallback(callback, 0, STRINGS[1], per);
						} catch (Throwable e) {
							Logger.logException(STRINGS[0], STRINGS[2], e);
						}
						return null;
					}

					// Decodes the string table of this task.
					static {
						// Fills this task's three-entry table: the default branch stores slot 0,
						// case 0 stores slot 1, and case 1 stores slot 2 and publishes the array.
						String[] strings = new String[3];
						String encoded = "";
						int step = -1;
						int slot = 0;
						outer: while (true) {
							char[] chars = encoded.toCharArray();
							int length = chars.length;
							int index = 0;
							int pending;
							if (length > 0 && length <= 1) {
								pending = 1;
							} else {
								pending = 0;
							}
							while (true) {
								if (pending != 0) {
									int position = index;
									while (true) {
										char c = chars[index];
										int mod = position % 5;
										chars[index] = (char) (c
												^ (mod != 0 ? mod != 1 ? mod != 2 ? mod != 3 ? 37 : 92 : 6 : 106 : 75));
										position++;
										if (length != 0) {
											break;
										}
										index = length;
									}
									index = position;
									pending = 0;
									continue;
								}
								if (length <= index) {
									String decoded = new String(chars).intern();
									switch (step) {
									case 0:
										strings[slot] = decoded;
										encoded = "";
										step = 1;
										slot = 2;
										break;

									case 1:
										strings[slot] = decoded;
										STRINGS = strings;
										break outer;

									default:
										strings[slot] = decoded;
										encoded = "";
										step = 0;
										slot = 1;
										break;
									}
									break;
								}
								pending = 1;
							}
						}
					}

					@Override
					public final Object call() throws Exception {
						return deliverProgress();
					}

				}, executor);
			}
		}
	}

	/**
	 * Order matters here: completion callbacks are notified first, then every registration for the
	 * message is dropped so later lookups find none, then local data for the message is cleaned
	 * up.
	 */
	public static void finishCallbacks(String targetId, String appKey, ConversationType type, int messageId, int resultCode, String msg) {
		// A null collection means nothing was registered; removal and cleanup still run in that
		// case.
		Collection<BasicCallback> callbacks = ProgressRegistry.getCompletionCallbacks(targetId, appKey, messageId);
		if (callbacks != null) {
			for (BasicCallback callback : callbacks) {
				notifyCallback(callback, resultCode, msg);
			}
		}
		ProgressRegistry.removeCallbacks(targetId, appKey, messageId);
		LocalDataCleaner.cleanUp(targetId, appKey, type, messageId);
	}

	/**
	 * 对targetIds集合做缓存淘汰：超过500个时，只保留第300个之后的id.
	 * 
	 * @param targetIds
	 * @param dateType
	 */
	public static void trimTargetIds(Set<Long> targetIds, String dateType) {
		// Only sets larger than 500 are trimmed; for example, 650 ids copied to a list keep
		// positions 300 to 649, leaving 350 ids.
		if (500 < targetIds.size()) {
			Logger.info(STRINGS[2], STRINGS[7] + targetIds.size());
			List<Long> tempList = new ArrayList<Long>(targetIds);
			int total = tempList.size();
			// subList is a scope of [a,b).
			List<Long> childs = tempList.subList(300, total);
			// retainAll changes the caller's set in place, so the caller sees the trimmed set
			// directly.
			targetIds.retainAll(childs);
			// Which store is saved is chosen by the prefix of dateType; a type matching neither
			// prefix is trimmed in memory only.
			if (dateType.startsWith(STRINGS[6])) {
				TargetSetStore.save(dateType);
			} else if (dateType.startsWith(STRINGS[5])) {
				TargetSetCache.save(dateType);
			}
			Logger.info(STRINGS[2], STRINGS[4] + targetIds.size());
		}
	}

	/**
	 * With sync true the callback runs on the caller's thread before this returns; otherwise it is
	 * queued on the executor the callback asks for. A null callback is only logged.
	 */
	public static void dispatchCallback(boolean sync, final BasicCallback callback, final int responseCode,
			final String errorMsg, final Object... args) {
		if (callback != null) {
			if (!sync) {
				Executor executor;
				if (callback.isRunInUIThread()) {
					executor = Task.UI_THREAD_EXECUTOR;
				} else {
					executor = Task.BACKGROUND_EXECUTOR;
				}
				Task.call(new Callable() {
					@Override
					public final Object call() throws Exception {
						invokeCallback(callback, responseCode, errorMsg, args);
						return null;
					}
				}, executor);
			} else {
				invokeCallback(callback, responseCode, errorMsg, args);
			}
		} else {
			Logger.info(STRINGS[2], STRINGS[18]);
		}
	}

	/**
	 * A current uid of 0 is taken as no logged-in user: the action is logged as an error and false
	 * is returned.
	 */
	public static boolean checkUid(String action) {
		if (0 == CurrentUser.getUid()) {
			Logger.error(STRINGS[2], "" + action + STRINGS[11]);
			return false;
		}
		return true;
	}

	/**
	 * Checks run in a fixed order (initialization, then session, then uid) and stop at the first
	 * failure, which is reported to the callback asynchronously with response code 871308, 871310
	 * or 871300 respectively.
	 */
	public static boolean checkSessionAndUid(String action, BasicCallback callback) {
		if (!checkInitialized(action)) {
			notifyCallback(callback, 871308, STRINGS[9]);
			return false;
		}
		if (!CurrentUser.hasSession()) {
			notifyCallback(callback, 871310, STRINGS[15]);
			return false;
		}

		if (!checkUid(action)) {
			notifyCallback(callback, 871300, STRINGS[8]);
			return false;
		}
		return true;
	}

	/**
	 * Any null fails at once; an empty varargs list passes. Collection arguments must also pass
	 * checkCollectionsSize.
	 */
	public static boolean checkParamsNotNull(String action, Object... params) {
		for (int i = 0; i < params.length; i++) {
			if (params[i] == null) {
				Logger.error(STRINGS[2], "" + action + STRINGS[3]);
				return false;
			}
			if (params[i] instanceof Collection) {
				if (!checkCollectionsSize(action, (Collection) params[i])) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Calling with no strings fails; otherwise every string must be non-null and hold a non-blank
	 * character, and the failing index is logged, e.g. ("a", " ") fails at index 1.
	 */
	public static boolean checkStringsNotEmpty(String action, String... params) {
		if (params.length > 0) {
			for (int i = 0; i <= params.length - 1; i++) {
				if (TextUtils.isEmpty(params[i]) || TextUtils.isEmpty(params[i].trim())) {
					Logger.error(STRINGS[2], "" + action + STRINGS[14] + i + STRINGS[13]);
					return false;
				}
			}
			return true;
		}
		Logger.error(STRINGS[2], "" + action + STRINGS[12]);
		return false;
	}

	/**
	 * Only the first collection passed is examined: it must be non-empty, contain no null element
	 * and hold at most 500 elements.
	 */
	private static boolean checkCollectionsSize(String action, Collection... collections) {
		for (int i = 0; i <= 0; i++) {
			if (collections[i].isEmpty()) {
				Logger.error(STRINGS[2], "" + action + STRINGS[17]);
				return false;
			}
			// A null element fails without a log entry, unlike the empty and oversized cases.
			if (collections[i].contains(null)) {
				return false;
			}
			if (500 < collections[i].size()) {
				Logger.error(STRINGS[2], "" + action + STRINGS[16]);
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the timestamp held by ConnectionState unchanged and logs it.
	 */
	public static synchronized long getServerTimestamp() {
		long ctime = ConnectionState.getServerTimestamp();
		Logger.info(STRINGS[2], STRINGS[20] + ctime);
		return ctime;
	}

	/**
	 * Initialization is judged solely by Config.context being set.
	 */
	public static boolean checkInitialized(String action) {
		if (Config.context == null) {
			Logger.error(STRINGS[2], "" + action + STRINGS[19]);
			return false;
		}
		return true;
	}

	/**
	 * 检查是否初始化jmessage和用户登录状态.
	 * 
	 * @param action
	 *            ,调用方法名
	 * @param callback
	 *            ,检查失败时收到错误码
	 * @return 检查均通过时返回true
	 */
	public static boolean checkInitAndUid(String action, BasicCallback callback) {
		if (!checkInitialized(action)) {
			notifyCallback(callback, 871308, STRINGS[9]);
			return false;
		}

		if (!checkUid(action)) {
			notifyCallback(callback, 871300, STRINGS[8]);
			return false;
		}
		return true;
	}

	/**
	 * Estimates server time as the last packet time plus local time elapsed since it was recorded;
	 * e.g. packet time 1000 recorded at local 5000, now 5600, gives 1600.
	 */
	public static long computeServerTime() {
		long packetTime = CurrentUser.getCurrentPacketTime();
		long packetTimeUpdate = CurrentUser.getCurrentPacketTimeUpdate();
		Logger.info(STRINGS[2], STRINGS[0] + packetTime + STRINGS[1] + packetTimeUpdate);
		return packetTime + (System.currentTimeMillis() - packetTimeUpdate);
	}

	/**
	 * The final step of every delivery path; the callback must be non-null here, since
	 * dispatchCallback filters null out.
	 */
	public static void invokeCallback(BasicCallback callback, int responseCode, String errorMsg, Object... args) {
		try {
			callback.gotResult(responseCode, errorMsg, args);
		} catch (Exception e) {
			Logger.warn(STRINGS[2], STRINGS[10] + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Holds the log tags and messages indexed throughout the class; it is assigned once, at the
	 * end of the static initializer.
	 */
	private static final String[] STRINGS;

	// Decodes the string table used for log tags and messages.
	static {
		// Walks the table in order: the default branch stores slot 0, each case n stores slot n+1
		// and advances, and case 19 stores slot 20 and publishes the array.
		String[] strings = new String[21];
		String encoded = "";
		int step = -1;
		int slot = 0;
		outer: while (true) {
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int index = 0;
			int pending;
			if (length > 0 && length <= 1) {
				pending = 1;
			} else {
				pending = 0;
			}
			while (true) {
				if (pending != 0) {
					int position = index;
					while (true) {
						char c = chars[index];
						int mod = position % 5;
						chars[index] = (char) (c ^ (mod != 0 ? mod != 1 ? mod != 2 ? mod != 3 ? 20 : 3 : 58 : 81 : 69));
						position++;
						if (length != 0) {
							break;
						}
						index = length;
					}
					index = position;
					pending = 0;
					continue;
				}
				if (length <= index) {
					String decoded = new String(chars).intern();
					switch (step) {
					case 0:
						strings[slot] = decoded;
						encoded = "";
						step = 1;
						slot = 2;
						break;

					case 1:
						strings[slot] = decoded;
						encoded = "";
						step = 2;
						slot = 3;
						break;

					case 2:
						strings[slot] = decoded;
						encoded = "";
						step = 3;
						slot = 4;
						break;

					case 3:
						strings[slot] = decoded;
						encoded = "";
						step = 4;
						slot = 5;
						break;

					case 4:
						strings[slot] = decoded;
						encoded = "";
						step = 5;
						slot = 6;
						break;

					case 5:
						strings[slot] = decoded;
						encoded = "";
						step = 6;
						slot = 7;
						break;

					case 6:
						strings[slot] = decoded;
						encoded = "";
						step = 7;
						slot = 8;
						break;

					case 7:
						strings[slot] = decoded;
						encoded = "";
						step = 8;
						slot = 9;
						break;

					case 8:
						strings[slot] = decoded;
						encoded = "";
						step = 9;
						slot = 10;
						break;

					case 9:
						strings[slot] = decoded;
						encoded = "";
						step = 10;
						slot = 11;
						break;

					case 10:
						strings[slot] = decoded;
						encoded = "";
						step = 11;
						slot = 12;
						break;

					case 11:
						strings[slot] = decoded;
						encoded = "";
						step = 12;
						slot = 13;
						break;

					case 12:
						strings[slot] = decoded;
						slot = 14;
						encoded = "";
						step = 13;
						break;

					case 13:
						strings[slot] = decoded;
						slot = 15;
						step = 14;
						encoded = "";
						break;

					case 14:
						strings[slot] = decoded;
						slot = 16;
						step = 15;
						encoded = "";
						break;

					case 15:
						strings[slot] = decoded;
						slot = 17;
						step = 16;
						encoded = "";
						break;

					case 16:
						strings[slot] = decoded;
						slot = 18;
						step = 17;
						encoded = "";
						break;

					case 17:
						strings[slot] = decoded;
						slot = 19;
						step = 18;
						encoded = "";
						break;

					case 18:
						strings[slot] = decoded;
						step = 19;
						encoded = "";
						slot = 20;
						break;

					case 19:
						strings[slot] = decoded;
						STRINGS = strings;
						break outer;

					default:
						strings[slot] = decoded;
						encoded = "";
						step = 0;
						slot = 1;
						break;
					}
					break;
				}
				pending = 1;
			}
		}
	}

	/**
	 * Created on first use by getHttpClient and shared afterwards.
	 */
	private static NativeHttp httpClient;

	/**
	 * Orders messages by creation time, oldest first; equal times compare as 0.
	 */
	public final static class MessageTimeComparator implements Comparator<Message> {
		@Override
		public final int compare(Message message1, Message message2) {
			if (message1.getCreateTime() > message2.getCreateTime()) {
				return 1;
			}
			if (message1.getCreateTime() < message2.getCreateTime()) {
				return -1;
			}
			return 0;
		}
	}

	/**
	 * Orders users by ascending user ID.
	 */
	public final static class UserIdComparator implements Comparator<UserInfo> {
		@Override
		public final int compare(UserInfo userInfo1, UserInfo userInfo2) {
			if (userInfo1.getUserID() > userInfo2.getUserID()) {
				return 1;
			}
			if (userInfo1.getUserID() < userInfo2.getUserID()) {
				return -1;
			}
			return 0;
		}
	}

	/**
	 * Orders members by join time, earliest first, breaking ties by ascending uid.
	 */
	public final static class MemberJoinTimeComparator implements Comparator<GroupMemberInfo> {
		@Override
		public final int compare(GroupMemberInfo member1, GroupMemberInfo member2) {
			if (member1.getJoinGroupTime() > member2.getJoinGroupTime()) {
				return 1;
			}
			if (member1.getJoinGroupTime() < member2.getJoinGroupTime()) {
				return -1;
			}
			// The tie-break casts to GroupMemberInfoImpl, so both members must be that class or a
			// ClassCastException is thrown.
			if (((GroupMemberInfoImpl) member1).getUid() > ((GroupMemberInfoImpl) member2).getUid()) {
				return 1;
			} else if (((GroupMemberInfoImpl) member1).getUid() < ((GroupMemberInfoImpl) member2).getUid()) {
				return -1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Comparator for Long objects, in ascending order.
	 */
	public final static class LongComparator implements Comparator<Long> {
		/**
		 * Unboxes both values, so a null element throws NullPointerException.
		 */
		@Override
		public final int compare(Long num1, Long num2) {
			if (num1 > num2) {
				return 1;
			} else if (num1 < num2) {
				return -1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Sorts blacklist entries newest ctime first; equal times fall back to ascending user ID so
	 * the order is stable.
	 */
	public final static class BlacklistComparator implements Comparator<JsonModels.BlacklistEntity> {
		@Override
		public final int compare(JsonModels.BlacklistEntity blacklistEntity1, JsonModels.BlacklistEntity blacklistEntity2) {
			if (blacklistEntity1.ctime > blacklistEntity2.ctime) {
				return -1;
			}
			if (blacklistEntity1.ctime < blacklistEntity2.ctime) {
				return 1;
			}
			if (blacklistEntity1.userInfo.getUserID() > blacklistEntity2.userInfo.getUserID()) {
				return 1;
			}
			if (blacklistEntity1.userInfo.getUserID() < blacklistEntity2.userInfo.getUserID()) {
				return -1;
			}
			return 0;
		}
	}

	/**
	 * Announcements with a higher top time come first; equal top times fall back to newest
	 * creation time first.
	 */
	public final static class AnnouncementComparator implements Comparator<GroupAnnouncement> {
		@Override
		public final int compare(GroupAnnouncement announcement1, GroupAnnouncement announcement2) {
			if (announcement1.getTopTime() > announcement2.getTopTime()) {
				return -1;
			}
			if (announcement1.getTopTime() < announcement2.getTopTime()) {
				return 1;
			}
			if (announcement1.getCtime() > announcement2.getCtime()) {
				return -1;
			}
			if (announcement1.getCtime() < announcement2.getCtime()) {
				return 1;
			}
			return 0;
		}
	}
}
