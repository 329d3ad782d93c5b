package bee.cloud.service.chat.work;

import bee.cloud.cache.Cache;
import bee.cloud.config.BConfig;
import bee.cloud.core.Bee;
import bee.cloud.ri.mq.IM;
import bee.tool.Tool;
import bee.tool.date.Dater;
import bee.tool.err.BeeException;
import bee.tool.string.Format;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helper over one shared cache instance, with nested holders for user, group, team and
 * message keys. Every key begins with KEY_PREFIX, and the placeholders in braces are filled in
 * with String.replace.
 */
public final class ImCache {

	public static final String BEE_CACHE_GROUP = "mq.im.cache";
	public static final String BEE_CACHE_MSG_STORE_DAY = "mq.im.store_day";

	public static final String KEY_PREFIX = "im";

	private static Cache _tmpcache;
	protected static int cacheMsgStoreDay = 7;

	/**
	 * Lazy one-time setup, guarded by both the class lock and the Cache.class lock. The store-day
	 * setting is read only on the first successful call, so later config changes are not picked
	 * up.
	 */
	private synchronized static void init() {
		synchronized (Cache.class) {
			if (_tmpcache == null) {
				_tmpcache = Bee.getCache(BConfig.asText(BEE_CACHE_GROUP, KEY_PREFIX));
				cacheMsgStoreDay = BConfig.asInt(BEE_CACHE_MSG_STORE_DAY, 7);
			}
		}
	}

	/**
	 * Returns null when setup throws. Every caller here dereferences the result straight away, so
	 * a setup failure turns into a NullPointerException at the call site.
	 */
	public static Cache cache() {
		try {
			init();
			return _tmpcache;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static List<IM.Body> pullNewMessage(String userId, Date date) {
		return null;
	}

	/**
	 * 用户在线信息、好友信息、群信息 KEY: Hash
	 */
	public static class UserCache {
		public static final String USER_PREFIX = KEY_PREFIX + ":user:{user_id}";
		public static final String USER_INFO_KEY = USER_PREFIX + ":info";
		public static final String USER_FRIENDS_KEY = USER_PREFIX + ":friends";
		public static final String USER_GROUP_KEY = USER_PREFIX + ":group";
		public static final String USER_ONLINE_KEY = USER_PREFIX + ":online";
		public static final String USER_ONLINE_USER_KEY = KEY_PREFIX + ":online";

		public static final String USER_NOT_RECEIVED_MSG_NUM = USER_PREFIX + ":msgno";

		/**
		 * Each key builder substitutes the id literally. Passing "*" produces a pattern, which is
		 * how the keys() lookups below are built.
		 */
		private static String UserInfoKey(String userId) {
			return USER_INFO_KEY.replace("{user_id}", userId);
		}

		private static String UserFriendsKey(String userId) {
			return USER_FRIENDS_KEY.replace("{user_id}", userId);
		}

		private static String UserGroupKey(String userId) {
			return USER_GROUP_KEY.replace("{user_id}", userId);
		}

		private static String UserOnlineKey(String userId) {
			return USER_ONLINE_KEY.replace("{user_id}", userId);
		}

		private static String UserNotReceivedMsgNumKey(String userId) {
			return USER_NOT_RECEIVED_MSG_NUM.replace("{user_id}", userId);
		}

		/**
		 * Fields are conversation ids as written by addNotReceivedMsgNum. Every stored value must
		 * be an integer string, or Integer.valueOf throws.
		 */
		public static Map<String, Integer> getNotReceivedMsgNum(String userId) {
			String key = UserNotReceivedMsgNumKey(userId);
			Map<String, String> map = cache().hgetAll(key);
			Map<String, Integer> num = new HashMap<>();
			if (Tool.isEmpty(map)) {
				return num;
			}
			for (Map.Entry<String, String> e : map.entrySet()) {
				num.put(e.getKey(), Integer.valueOf(e.getValue()));
			}
			return num;
		}

		public static void clearNotReceivedMsgNum(String userId) {
			String key = UserNotReceivedMsgNumKey(userId);
			cache().del(key);
		}

		/**
		 * The field is chosen by priority: "group-team" when both ids are present, then the group,
		 * then the friend. With none of them the call does nothing.
		 */
		public static void addNotReceivedMsgNum(String userId, String friendId, String groupId, String teamId) {
			String key = UserNotReceivedMsgNumKey(userId);
			String field;
			if (Tool.noEmptys(groupId, teamId)) {
				field = groupId + "-" + teamId;
			} else if (Tool.noEmpty(groupId)) {
				field = groupId;
			} else if (Tool.noEmpty(friendId)) {
				field = friendId;
			} else {
				return;
			}
			String snum = cache().hget(key, field);
			int num = Tool.Format.strToInt(snum) + 1;
			cache().hset(key, field, String.valueOf(num));
		}

		/**
		 * The hash is deleted before it is rewritten so no field from an earlier session survives.
		 * The previous "end" is the only exception: it is carried over unless it was empty or "0",
		 * so the last-offline time is kept across a reconnect.
		 */
		public static void online(IM.Oninfo oninfo) {
			String key = UserOnlineKey(oninfo.getUser().getUserId());
			String sEnd = cache().hget(key, "end");
			cache().del(key);
			Map<String, String> map = new HashMap<>();
			map.put("origin", oninfo.getOrigin().name());
			map.put("clientId", oninfo.getClientId());
			map.put("serverId", oninfo.getServerId());
			map.put("ip", oninfo.getIp());
			map.put("start", "" + oninfo.getStart());
			if (Tool.noEmpty(sEnd) && !"0".equals(sEnd)) {
				map.put("end", sEnd);
			}
			cache().hset(key, map);
			// This shared hash maps each online user to their server id. clearOnlineUser depends
			// on it.
			cache().hset(USER_ONLINE_USER_KEY, oninfo.getUser().getUserId(), oninfo.getServerId());
		}

		/**
		 * Offline stamps the end time that pullNewMessage later uses as its lower bound. It also
		 * drops the user from the online index and resets their unread counters.
		 */
		public static void offline(IM.Oninfo oninfo) {
			String key = UserOnlineKey(oninfo.getUser().getUserId());
			cache().hset(key, "end", oninfo.getEnd() + "");
			cache().hdel(USER_ONLINE_USER_KEY, oninfo.getUser().getUserId());
			clearNotReceivedMsgNum(oninfo.getUser().getUserId());
		}

		public static IM.Oninfo getOninfo(String userId) {
			String key = UserOnlineKey(userId);
			Map<String, String> map = cache().hgetAll(key);
			if (map == null || map.isEmpty()) {
				return null;
			}
			IM.Oninfo info = new IM.Oninfo();
			// Both snake_case and camelCase field names are accepted for the client and server
			// ids. online() writes only the camelCase form.
			info.setClientId(map.containsKey("client_id") ? map.get("client_id") : map.get("clientId"));
			info.setEnd(Tool.Format.strToLong(map.get("end")));
			info.setIp(map.get("ip"));
			info.setOrigin(IM.ORIGIN.nameOf(map.get("origin")));
			info.setServerId(map.containsKey("server_id") ? map.get("server_id") : map.get("serverId"));
			info.setStart(Tool.Format.strToLong(map.get("start")));
			return info;
		}

		public static Map<String, String> getOnlineUserServer(Set<String> userIds) {
			return cache().hgets(USER_ONLINE_USER_KEY, userIds);
		}

		/**
		 * Walks the whole online index in batches of 1000 until the scan cursor returns 0. Users
		 * mapped to the given server are removed and their unread counters cleared.
		 */
		public static void clearOnlineUser(String serverId) {
			long cursor = 0;
			do {
				Cache.Scan<Map<String, String>> scan = cache().hgets(USER_ONLINE_USER_KEY, cursor, 1000);
				cursor = scan.getCursor();
				Set<String> users = new HashSet<>();
				for (Map.Entry<String, String> e : scan.getValue().entrySet()) {
					if (e.getValue().equals(serverId)) {
						users.add(e.getKey());
						clearNotReceivedMsgNum(e.getKey());
					}
				}
				if (!users.isEmpty()) {
					cache().hdel(USER_ONLINE_USER_KEY, users);
				}
			} while (cursor > 0);
		}

		/**
		 * checkGroup runs before the empty check, so a missing group throws even when userId is
		 * empty.
		 */
		public static void addGroup(String userId, String groupId) {
			GroupCache.checkGroup(groupId);
			if (Tool.Format.isEmptys(userId, groupId)) {
				return;
			}
			String key = UserGroupKey(userId);
			cache().getRSet(key).add(groupId);
		}

		public static void removeGroup(String userId, String groupId) {
			if (Tool.Format.isEmpty(groupId)) {
				return;
			}
			if (Tool.Format.isEmptys(userId, groupId)) {
				return;
			}
			String key = UserGroupKey(userId);
			cache().getRSet(key).rem(groupId);
		}

		public static boolean checkUser(String userId) {
			String key = UserInfoKey(userId);
			return cache().exists(key);
		}

		public static IM.User getUserInfo(String userId) {
			String key = UserInfoKey(userId);
			Map<String, String> map = cache().hgetAll(key);
			if (Tool.Format.isEmpty(map)) {
				return null;
			}
			IM.User user = new IM.User();
			user.init(map);
			return user;
		}

		/**
		 * Returns null when the user has no friend ids, or when none of them are cached. In both
		 * cases the listener is not consulted. Ids still missing after the cache read are passed
		 * to the listener, and the users it returns are written back to the cache.
		 */
		public static List<IM.User> getUserFriends(String userId, UserListener ul) {
			String key = UserFriendsKey(userId);
			Set<String> frdIds = cache().getRSet(key).get();
			if (Tool.Format.isEmpty(frdIds)) {
				return null;
			}
			Set<String> keys = new HashSet<>();
			frdIds.forEach(frdId -> {
				keys.add(UserInfoKey(frdId));
			});
			Map<String, Map<String, String>> map = cache().hgets(keys);
			if (Tool.Format.isEmpty(map)) {
				return null;
			}
			List<IM.User> users = new ArrayList<>();
			map.forEach((k, v) -> {
				IM.User friend = new IM.User();
				friend.init(v);
				users.add(friend);
				// Removing each cached friend from frdIds leaves only the uncached ids for the
				// listener.
				frdIds.remove(friend.getUserId());
			});
			if (frdIds.isEmpty() || ul == null) {
				return users;
			}
			List<IM.User> list = ul.fromUser(frdIds);
			if (list != null && !list.isEmpty()) {
				users.addAll(list);
				for (IM.User user : list) {
					saveUserInfo(user);
				}
			}
			return users;
		}

		private static Set<String> getUserGroupId(String userId) {
			String key = UserGroupKey(userId);
			return cache().getRSet(key).get();
		}

		public static List<IM.Group> getUserGroup(String userId) {
			Set<String> grpIds = getUserGroupId(userId);
			if (Tool.Format.isEmpty(grpIds)) {
				return null;
			}
			return GroupCache.getGroupInfos(grpIds);
		}

		public static void saveUserInfo(IM.User user) {
			if (Tool.Format.isEmpty(user.getUserId())) {
				throw new BeeException("用户ID不能为空.").setCode(512);
			}
			String key = UserInfoKey(user.getUserId());
			cache().hset(key, user);
		}

		/**
		 * Friendship is stored in both directions. Only the caller's side is checked for a
		 * duplicate, which raises code 513.
		 */
		public static void addFriend(String userId, String friendId) {
			String ufkey = UserFriendsKey(userId);
			Cache.RSet rset = cache().getRSet(ufkey);
			if (rset.has(friendId)) {
				throw new BeeException("好友已经存在！").setCode(513);
			}
			rset.add(friendId);
			ufkey = UserFriendsKey(friendId);
			cache().getRSet(ufkey).add(userId);
		}

		/**
		 * Removes each friend from the user's set, and the user from each friend's set.
		 */
		public static void removeFriend(String userId, String... friendId) {
			String ukey = UserFriendsKey(userId);
			cache().getRSet(ukey).rem(friendId);
			for (String fid : friendId) {
				ukey = UserFriendsKey(fid);
				cache().getRSet(ukey).rem(userId);
			}
		}
	}

	/**
	 * 群信息（包含用户），KEY: Hash
	 */
	public static class GroupCache {

		/**
		 * Group keys share one prefix so GroupPrefix can match all of them with a single ":*"
		 * pattern.
		 */
		public static final String GROUP_PREFIX = KEY_PREFIX + ":group:{group_id}";
		public static final String GROUP_INFO_KEY = GROUP_PREFIX + ":info";
		public static final String GROUP_LEADER_KEY = GROUP_PREFIX + ":leader";
		public static final String GROUP_USER_KEY = GROUP_PREFIX + ":user:{user_id}";
		public static final String GROUP_ADMIN_KEY = GROUP_PREFIX + ":admins";

		private static String GroupPrefix(String groupId) {
			return GROUP_PREFIX.replace("{group_id}", groupId) + ":*";
		}

		private static String GroupInfoKey(String groupId) {
			return GROUP_INFO_KEY.replace("{group_id}", groupId);
		}

		private static String GroupLeaderKey(String groupId) {
			return GROUP_LEADER_KEY.replace("{group_id}", groupId);
		}

		private static String GroupUserKey(String groupId, String userId) {
			return GROUP_USER_KEY.replace("{group_id}", groupId).replace("{user_id}", userId);
		}

		private static String GroupAdminKey(String groupId) {
			return GROUP_ADMIN_KEY.replace("{group_id}", groupId);
		}

		public static void checkGroup(String groupId) {
			String groupKey = GroupInfoKey(groupId);
			boolean exists = cache().exists(groupKey);
			if (!exists) {
				throw new BeeException("群不存在，请先创建群。");
			}
		}

		public static boolean checkLeader(String groupId, String userId) {
			checkGroup(groupId);
			String key = GroupLeaderKey(groupId);
			String leaderId = cache().get(key);
			if (Tool.Format.noEmpty(userId) && userId.equals(leaderId)) {
				return true;
			}
			return false;
		}

		/**
		 * The leader counts as an admin even when absent from the admins set.
		 */
		public static boolean checkAdmin(String groupId, String userId) {
			checkGroup(groupId);
			String key = GroupLeaderKey(groupId);
			String leaderId = cache().get(key);
			boolean isAdmin = Tool.Format.noEmpty(userId) && userId.equals(leaderId);
			if (isAdmin) {
				return isAdmin;
			}
			key = GroupAdminKey(groupId);
			return cache().getRSet(key).has(userId);
		}

		public static void saveGroupInfo(IM.Group group) {
			if (group == null || Tool.Format.isEmpty(group.getGroupId())) {
				throw new BeeException("群或群ID不能为空！").setCode(512);
			}
			String groupInfoKey = GroupInfoKey(group.getGroupId());
			cache().hset(groupInfoKey, group);
		}

		public static void saveGroupUser(String groupId, IM.User user) {
			if (user == null || Tool.Format.isEmptys(groupId, user.getUserId())) {
				throw new BeeException("群ID与用户或用户ID不能为空！").setCode(512);
			}
			checkGroup(groupId);
			String groupUserKey = GroupUserKey(groupId, user.getUserId());
			cache().hset(groupUserKey, user);
		}

		public static IM.Group getGroupInfo(String groupId) {
			Map<String, String> map = cache().hgets(GroupInfoKey(groupId));
			if (Tool.Format.noEmpty(map)) {
				IM.Group group = new IM.Group();
				group.init(map);
				return group;
			}
			return null;
		}

		public static List<Map<String, String>> getGroupTeams(String groupId, String userId) {
			Map<String, Map<String, String>> groupTeam = TeamCache.getGroupTeams(groupId, userId);
			List<Map<String, String>> teams = new ArrayList<>();
			if (Tool.Format.noEmpty(groupTeam)) {
				teams.addAll(groupTeam.values());
			}
			return teams;
		}

		public static List<IM.Group> getGroupInfos(Set<String> groupIds) {
			Set<String> keys = new HashSet<>();
			groupIds.forEach(gid -> keys.add(GroupInfoKey(gid)));
			Map<String, Map<String, String>> map = cache().hgets(keys);
			if (Tool.Format.noEmpty(map)) {
				List<IM.Group> list = new ArrayList<>();
				map.forEach((k, v) -> {
					IM.Group group = new IM.Group();
					group.init(v);
					list.add(group);
				});
				return list;
			}
			return null;
		}

		/**
		 * Deletes every key under the group prefix. This includes info, leader, admins, member
		 * hashes and team keys.
		 */
		public static void removeGroup(String groupId) {
			if (Tool.Format.isEmpty(groupId)) {
				return;
			}
			String groupKey = GroupPrefix(groupId);
			cache().dels(groupKey);
		}

		/**
		 * 获取群成员
		 */
		public static IM.User getGroupUser(String groupId, String userId) {
			if (Tool.Format.isEmpty(groupId)) {
				return null;
			}
			Map<String, String> map = cache().hgets(GroupUserKey(groupId, userId));
			if (Tool.Format.noEmpty(map)) {
				IM.User user = new IM.User();
				user.init(map);
				return user;
			}
			return null;
		}

		public static List<String> getGroupUserIds(String groupId) {
			if (Tool.Format.isEmpty(groupId)) {
				return null;
			}
			// Example: group g1 gives the pattern "im:group:g1:user:*". The key
			// "im:group:g1:user:u5" becomes "u5" once the pattern minus its trailing "*" is
			// stripped.
			String userIdKey = GroupUserKey(groupId, "*");
			Set<String> keys = cache().keys(userIdKey);
			List<String> list = new ArrayList<>();
			if (keys == null) {
				return list;
			}
			keys.forEach(ukey -> list.add(ukey.replace(userIdKey.substring(0, userIdKey.length() - 1), "")));
			return list;
		}

		public static List<IM.User> getGroupUsers(String groupId) {
			return getGroupUsers(groupId, 1, 20);
		}

		public static List<IM.User> getGroupUsers(String groupId, int pageno, int pagesize) {
			if (Tool.Format.isEmpty(groupId)) {
				return null;
			}
			String userKeys = GroupUserKey(groupId, "*");
			if (pageno < 1) {
				pageno = 1;
			}
			// Pages start at 1, and anything lower is clamped to 1. Example: page 3 of size 20
			// starts at offset 40.
			int start = pagesize * (pageno - 1);
			Cache.Scan<Set<String>> keys = cache().keys(userKeys, start, pagesize);
			Map<String, Map<String, String>> maps = cache().hgets(keys.getValue());
			if (Tool.Format.noEmpty(maps)) {
				List<IM.User> users = new ArrayList<>();
				maps.values().forEach(map -> {
					IM.User user = new IM.User();
					user.init(map);
					users.add(user);
				});
				return users;
			}
			return null;
		}

		public static List<IM.User> getGroupUsers(String groupId, Set<String> userIds) {
			if (Tool.Format.isEmpty(groupId)) {
				return null;
			}
			Set<String> keys = new HashSet<>();
			userIds.forEach(userId -> keys.add(GroupUserKey(groupId, userId)));
			Map<String, Map<String, String>> maps = cache().hgets(keys);
			if (Tool.Format.noEmpty(maps)) {
				List<IM.User> users = new ArrayList<>();
				maps.values().forEach(map -> {
					IM.User user = new IM.User();
					user.init(map);
					users.add(user);
				});
				return users;
			}
			return null;
		}

		/**
		 * Only the current leader, passed as oldUserId, may hand over leadership. Otherwise code
		 * 512 is raised. oldUserId must not be null.
		 */
		public static void changeGroupLeader(String groupId, String userId, String oldUserId) {
			if (Tool.Format.isEmpty(groupId)) {
				return;
			}
			String key = GroupLeaderKey(groupId);
			String leaderId = cache().get(key);
			if (!oldUserId.equals(leaderId)) {
				throw new BeeException("只有群主才能执行此操作！").setCode(512);
			}
			cache().set(key, userId);
		}

		public static String getGroupLeaderId(String groupId) {
			if (Tool.Format.isEmpty(groupId)) {
				return null;
			}
			String key = GroupLeaderKey(groupId);
			return cache().get(key);
		}

		/**
		 * 添加群主
		 */
		public static void setGroupLeader(String groupId, String userId) {
			checkGroup(groupId);
			String key = GroupLeaderKey(groupId);
			cache().set(key, userId);
		}

		/**
		 * 添加群管理员
		 */
		public static void addGroupAdmin(String groupId, String... userId) {
			checkGroup(groupId);
			cache().getRSet(GroupAdminKey(groupId)).add(userId);
		}

		public static void removeGroupAdmin(String groupId, String... userId) {
			if (Tool.Format.isEmpty(groupId)) {
				return;
			}
			cache().getRSet(GroupAdminKey(groupId)).rem(userId);
		}

		/**
		 * 添加群管理员
		 */
		public static void setGroupAdmin(String groupId, Set<String> userIds) {
			checkGroup(groupId);
			cache().getRSet(GroupAdminKey(groupId)).add(userIds);
		}

		public static Set<String> getGroupAdminId(String groupId) {
			if (Tool.Format.isEmpty(groupId)) {
				return null;
			}
			return cache().getRSet(GroupAdminKey(groupId)).get();
		}

		/**
		 * 添加群成员
		 */
		public static void addGroupUser(String groupId, String userId) {
			IM.User userInfo = UserCache.getUserInfo(userId);
			if (userInfo == null) {
				return;
			}
			saveGroupUser(groupId, userInfo);
			UserCache.addGroup(userId, groupId);
		}

		/**
		 * Leaving the group also strips any admin role and removes the group from each user's
		 * group set.
		 */
		public static void removeGroupUser(String groupId, String... userId) {
			if (Tool.Format.isEmpty(groupId)) {
				return;
			}
			Set<String> keys = new HashSet<>();
			for (String uid : userId) {
				keys.add(GroupUserKey(groupId, uid));
				UserCache.removeGroup(uid, groupId);
			}
			cache().del(keys);
			cache().getRSet(GroupAdminKey(groupId)).rem(userId);
		}

		/**
		 * 添加群成员
		 */
		public static void setGroupUser(String groupId, Set<String> userIds) {
			// Ids with no cached user info are silently skipped by addGroupUser.
			checkGroup(groupId);
			for (String uid : userIds) {
				addGroupUser(groupId, uid);
			}
		}

		public static void exitGroup(String groupId, String... userId) {
			if (Tool.Format.isEmpty(groupId)) {
				return;
			}
			Set<String> keys = new HashSet<>();
			for (String uid : userId) {
				keys.add(GroupUserKey(groupId, uid));
				UserCache.removeGroup(uid, groupId);
			}
			cache().del(keys);
			cache().getRSet(GroupAdminKey(groupId)).rem(userId);
		}

		/**
		 * Member ids are read before removeGroup, because they come from the group keys that
		 * removeGroup deletes.
		 */
		public static void dissolveGroup(String groupId) {
			if (Tool.Format.isEmpty(groupId)) {
				return;
			}
			List<String> groupUserIds = getGroupUserIds(groupId);
			removeGroup(groupId);
			if (Tool.Format.isEmpty(groupUserIds)) {
				return;
			}
			// The per-user group sets live outside the group prefix, so they need separate
			// cleanup.
			groupUserIds.forEach(uid -> {
				UserCache.removeGroup(uid, groupId);
			});
		}

	}

	public static class TeamCache {
		/**
		 * The team pattern "team:*" also matches the team-user sets under "team:user:".
		 * getGroupTeams filters those out.
		 */
		public static final String GROUP_TEAM_KEY = GroupCache.GROUP_PREFIX + ":team:{team_id}";
		public static final String GROUP_TEAM_USER_KEY = GroupCache.GROUP_PREFIX + ":team:user:{team_id}";

		private static String GroupTeamKey(String groupId, String teamId) {
			return GROUP_TEAM_KEY.replace("{group_id}", groupId).replace("{team_id}", teamId);
		}

		private static String GroupTeamUserKey(String groupId, String teamId) {
			return GROUP_TEAM_USER_KEY.replace("{group_id}", groupId).replace("{team_id}", teamId);
		}

		public static String addGroupTeam(String groupId, Map<String, String> info) {
			if (Tool.Format.isEmpty(groupId)) {
				throw new BeeException("团队ID不能为空。");
			}
			if (Tool.Format.isEmpty(info)) {
				throw new BeeException("团队信息不能为空。");
			}
			GroupCache.checkGroup(groupId);
			// team_id is taken from info when present, otherwise a new UUID is used. It is then
			// written back into the caller's map.
			String teamId = Tool.Value.toSingle(info.get("team_id"), Tool.getUUID());
			String tkey = GroupTeamKey(groupId, teamId);
			info.put("team_id", teamId);
			cache().hset(tkey, info);
			return teamId;
		}

		public static void updateGroupTeam(String groupId, String teamId, Map<String, String> info) {
			GroupCache.checkGroup(groupId);
			if (Tool.Format.isEmpty(teamId)) {
				throw new BeeException("团队ID不能为空！");
			}
			// The caller's map is modified even when the team turns out not to exist.
			info.put("team_id", teamId);
			String groupTeamKey = GroupTeamKey(groupId, teamId);
			boolean exists = cache().exists(groupTeamKey);
			if (!exists) {
				throw new BeeException("需要修改的团队不存在！");
			}
			cache().hset(groupTeamKey, info);
		}

		public static void removeGroupTeam(String groupId, String teamId) {
			if (Tool.Format.isEmptys(groupId, teamId)) {
				return;
			}
			String groupTeamKey = GroupTeamKey(groupId, teamId);
			cache().hdel(groupTeamKey);
		}

		public static Map<String, String> getGroupTeam(String groupId, String teamId) {
			GroupCache.checkGroup(groupId);
			if (Tool.Format.isEmpty(teamId)) {
				return null;
			}
			String groupTeamKey = GroupTeamKey(groupId, teamId);
			return cache().hgetAll(groupTeamKey);
		}

		public static void addGroupTeamUser(String groupId, String teamId, Set<String> userId) {
			GroupCache.checkGroup(groupId);
			if (Tool.Format.isEmptys(teamId, userId)) {
				return;
			}
			String groupTeamUserKey = GroupTeamUserKey(groupId, teamId);
			Cache.RSet rSet = cache().getRSet(groupTeamUserKey);
			if (rSet == null) {
				return;
			}
			rSet.add(userId);
		}

		public static Set<String> getGroupTeamUserIds(String groupId, String teamId) {
			if (Tool.Format.isEmptys(groupId, teamId)) {
				return null;
			}
			String groupTeamUserKey = GroupTeamUserKey(groupId, teamId);
			Cache.RSet rSet = cache().getRSet(groupTeamUserKey);
			if (rSet == null) {
				return null;
			}
			Set<String> userIds = rSet.get();
			if (Tool.Format.isEmpty(userIds)) {
				return null;
			}
			return userIds;
		}

		public static boolean hasGroupTeamUser(String groupId, String teamId, String userId) {
			if (Tool.Format.isEmptys(groupId, teamId)) {
				return false;
			}
			String groupTeamUserKey = GroupTeamUserKey(groupId, teamId);
			Cache.RSet rSet = cache().getRSet(groupTeamUserKey);
			if (rSet == null) {
				return false;
			}
			return rSet.has(userId);
		}

		public static List<IM.User> getGroupTeamUser(String groupId, String teamId) {
			Set<String> userIds = getGroupTeamUserIds(groupId, teamId);
			if (Tool.Format.isEmpty(userIds)) {
				return null;
			}
			List<IM.User> users = new ArrayList<>();
			for (String userId : userIds) {
				IM.User user = UserCache.getUserInfo(userId);
				users.add(user);
			}
			return users;
		}

		public static Map<String, Map<String, String>> getGroupTeams(String groupId, String userId) {
			if (Tool.Format.isEmpty(groupId)) {
				return null;
			}
			String groupTeamKey = GroupTeamKey(groupId, "*");
			Set<String> keys = cache().keys(groupTeamKey);
			if (Tool.Format.isEmpty(keys)) {
				return null;
			}
			Iterator<String> it = keys.iterator();
			while (it.hasNext()) {
				String key = it.next();
				// Removes team-user set keys, which the "team:*" pattern also returns, so that
				// only team info hashes are read.
				if (key.indexOf(":user:") > 0) {
					it.remove();
				}
			}
			Map<String, Map<String, String>> teams = cache().hgets(keys);
			// With a userId, only teams that list that user as a member are kept.
			if (Tool.Format.noEmpty(userId)) {
				Iterator<Map.Entry<String, Map<String, String>>> iterator = teams.entrySet().iterator();
				while (iterator.hasNext()) {
					String teamId = iterator.next().getValue().get("team_id");
					if (!hasGroupTeamUser(groupId, teamId, userId)) {
						iterator.remove();
					}
				}
				return teams;
			} else {
				return teams;
			}

		}

		public static void removeGroupTeamUser(String groupId, String teamId, Set<String> userId) {
			if (Tool.Format.isEmptys(groupId, teamId, userId)) {
				return;
			}
			String groupTeamUserKey = GroupTeamUserKey(groupId, teamId);
			Cache.RSet rSet = cache().getRSet(groupTeamUserKey);
			if (rSet == null) {
				return;
			}
			rSet.rem(userId);
		}

		public static Set<String> getGroupTeamUserId(String groupId, String teamId) {
			if (Tool.Format.isEmptys(groupId, teamId)) {
				return null;
			}
			String groupTeamUserKey = GroupTeamUserKey(groupId, teamId);
			Cache.RSet rSet = cache().getRSet(groupTeamUserKey);
			if (rSet == null) {
				return null;
			}
			return rSet.get();
		}
	}

	/**
	 * Messages are stored per day under an eight-digit yyyyMMdd segment. A chat between two users
	 * shares one key, and a group has one key per day.
	 */
	public static class MsgCache {
		public static final String MSG_USER_READMSG_LASTTIME_SINGLE_KEY = KEY_PREFIX + ":msg:sread:{from-to}";
		public static final String MSG_USER_READMSG_LASTTIME_GROUP_KEY = KEY_PREFIX + ":msg:gread:{group_id}";
		public static final String MSG_USER_SINGLE_KEY = KEY_PREFIX + ":msg:single:{date}:{from-to}";
		private static final String MSG_FMT_FROM_TO = "%s-%s";
		public static final String MSG_USER_GROUP_KEY = KEY_PREFIX + ":msg:group:{date}:{group_id}";
		public static final String MSG_USER_NEW_MSG_NUM = KEY_PREFIX + ":msg:newnum:{user_id}";

		public static final int MSG_NEW_LIMIT_COUNT = 1000;

		private static String FromTo(String from, String to) {
			// Ordering by hashCode makes both directions map to the same key. Example: "a" (97)
			// and "b" (98) give "a-b" either way. When the hash codes are equal, the second
			// argument comes first, so the order then depends on the call.
			return from.hashCode() < to.hashCode() ? String.format(MSG_FMT_FROM_TO, from, to) : String.format(MSG_FMT_FROM_TO, to, from);
		}

		private static String MsgUserNewNumKey(String userId) {
			return MSG_USER_NEW_MSG_NUM.replace("{user_id}", userId);
		}

		private static String MsgUserKey(IM.Body body) {
			String from = body.getFrom();
			String to = body.getTo();
			String group = body.getGroup();
			Date date = body.getDate();
			if (Format.noEmpty(group)) {
				return MSG_USER_GROUP_KEY.replace("{date}", Format.formatDate(date, "yyyyMMdd")).replace("{group_id}", group);
			} else {
				String from_to = FromTo(from, to);
				return MSG_USER_SINGLE_KEY.replace("{date}", Format.formatDate(date, "yyyyMMdd")).replace("{from-to}", from_to);
			}
		}

		/**
		 * With only one id, the result is a "*id*" pattern that matches every single chat that
		 * user is part of on that day. It is only usable with keys().
		 */
		private static String MsgReadSingleKey(String userId, String toId, Date date) {
			if (Tool.Format.isEmpty(userId) && Tool.Format.isEmpty(toId)) {
				throw new BeeException("用户ID不能为空").setCode(513);
			}
			String from_to;
			if (Tool.Format.noEmpty(userId) && Tool.Format.isEmpty(toId)) {
				from_to = "*" + userId + "*";
			} else if (Tool.Format.noEmpty(toId) && Tool.Format.isEmpty(userId)) {
				from_to = "*" + toId + "*";
			} else {
				from_to = FromTo(userId, toId);
			}
			return MSG_USER_SINGLE_KEY.replace("{from-to}", from_to).replace("{date}", Tool.Format.formatDate(date, "yyyyMMdd"));
		}

		private static String MsgReadGroupKey(String groupId, Date date) {
			return MSG_USER_GROUP_KEY.replace("{group_id}", groupId).replace("{date}", Tool.Format.formatDate(date, "yyyyMMdd"));
		}

		private static String MsgReadSingleLasttimeKey(String userId, String toId) {
			String from_to = FromTo(userId, toId);
			return MSG_USER_READMSG_LASTTIME_SINGLE_KEY.replace("{from-to}", from_to);
		}

		private static String MsgReadGroupLasttimeKey(String groupId) {
			return MSG_USER_READMSG_LASTTIME_GROUP_KEY.replace("{group_id}", groupId);
		}

		/**
		 * The expiry is set only when the day's key is first created. The whole day's list
		 * therefore expires cacheMsgStoreDay days after its first message; at 7 days that is
		 * 604800 seconds.
		 */
		public static void saveMessage(IM.Body body) {
			String key = MsgUserKey(body);
			boolean exists = cache().exists(key);
			Cache.Stack stack = cache().getStack(key);
			// lpush puts the newest message at the head. Readers rely on this to stop at the first
			// message that is too old.
			stack.lpush(body.toJson());
			if (!exists) {
				long expireTime = cacheMsgStoreDay * 24 * 60 * 60;
				cache().expire(key, expireTime);
			}
		}

		/**
		 * Collects messages sent since the user's last offline time. Users who have never gone
		 * offline (end <= 0) get an empty list.
		 */
		public static List<IM.Body> pullNewMessage(String userId) {
			List<IM.Body> msgs = new ArrayList<>();
			IM.Oninfo oninfo = UserCache.getOninfo(userId);
			if (oninfo == null) {
				return msgs;
			}
			if (oninfo.getEnd() <= 0) {
				return msgs;
			}
			long lasttime = oninfo.getEnd();
			// Starts at the day of the current session start and walks backward one day at a time.
			// With day++ <= cacheMsgStoreDay, up to cacheMsgStoreDay + 1 days are read (8 for the
			// default 7).
			Date date = new Date(oninfo.getStart());
			int day = 0;
			Dater dater = Dater.instence(date);
			Calendar calendar = dater.getCalendar();
			boolean isDone = false;
			while (day++ <= cacheMsgStoreDay && msgs.size() <= MSG_NEW_LIMIT_COUNT) {
				String skey = MsgReadSingleKey(userId, null, date);
				Set<String> keys = cache().keys(skey);
				for (String key : keys) {
					Cache.Stack stack = cache().getStack(key);
					List<String> list = stack.lrange(0, MSG_NEW_LIMIT_COUNT);
					if (Tool.Format.isEmpty(list)) {
						continue;
					}
					for (String s : list) {
						IM.Body msg = new IM.Body();
						msg.init(Tool.Json.readTree(s));
						// Lists are newest first, so the first message at or before lasttime ends
						// the scan of that list. It also marks the walk as done after this day.
						if (lasttime < msg.getDate().getTime()) {
							if (!userId.equals(msg.getFrom()) && !userId.equals(msg.getTo())) {
								continue;
							}
							msgs.add(msg);
						} else {
							isDone = true;
							break;
						}
					}
					if (msgs.size() > MSG_NEW_LIMIT_COUNT) {
						break;
					}
				}
				if (msgs.size() > MSG_NEW_LIMIT_COUNT) {
					break;
				}
				Set<String> ugrpIds = UserCache.getUserGroupId(userId);
				for (String groupId : ugrpIds) {
					String gkey = MsgReadGroupKey(groupId, date);
					Cache.Stack stack = cache().getStack(gkey);
					List<String> list = stack.lrange(0, MSG_NEW_LIMIT_COUNT);
					if (Tool.Format.isEmpty(list)) {
						continue;
					}
					for (String s : list) {
						IM.Body msg = new IM.Body();
						msg.init(Tool.Json.readTree(s));
						if (lasttime < msg.getDate().getTime()) {
							// Group messages with an empty "to" go to everyone. Those with a
							// recipient are kept only when the user is the sender or the
							// recipient.
							if (!userId.equals(msg.getFrom()) && !userId.equals(msg.getTo()) && !Tool.Format.isEmpty(msg.getTo())) {
								continue;
							}
							msgs.add(msg);
						} else {
							isDone = true;
							break;
						}
					}
					if (msgs.size() > MSG_NEW_LIMIT_COUNT) {
						break;
					}
				}
				if (isDone || msgs.size() > MSG_NEW_LIMIT_COUNT) {
					break;
				}
				calendar.add(Calendar.DAY_OF_MONTH, -1);
				date = calendar.getTime();
			}
			return msgs;
		}

		/**
		 * 撤回自己发出的消息，只能撤回5分钟内的消息
		 */
		public static void revokeMessage(String userId, String groupId, String toId, String msgId) {
			long now = System.currentTimeMillis();
			long limit = 5 * 60 * 1000;
			// The window is 300000 ms. Checking both now and five minutes ago covers a message
			// sent just before midnight. On the same day, both dates give the same key.
			for (Date date : new Date[]{new Date(now), new Date(now - limit)}) {// 5分钟内可能跨天
				String key = Tool.Format.noEmpty(groupId) ? MsgReadGroupKey(groupId, date) : MsgReadSingleKey(userId, toId, date);
				Cache.Stack stack = cache().getStack(key);
				for (String s : stack.lrange()) {
					IM.Body msg = IM.Body.from(Tool.Json.readTree(s));
					// Only the sender can revoke. The age check runs after the id matches, so an
					// old message raises the time-limit error rather than "not found".
					if (String.valueOf(msg.getId()).equals(msgId) && userId.equals(msg.getFrom())) {
						if (now - msg.getDate().getTime() > limit) {
							throw new BeeException("只能撤回5分钟内的消息！");
						}
						stack.lrem(s);
						return;
					}
				}
			}
			throw new BeeException("消息【{}】不存在或不是你发出的消息！", msgId);
		}

		public static List<IM.NewMsgNum> pullNewMessageNum(String userId) {
			return null;
		}

		public static void updateReadSingleLasttime(String userId, String toId) {
			String key = MsgReadSingleLasttimeKey(userId, toId);
			cache().hset(key, userId, System.currentTimeMillis() + "");
		}

		public static void updateReadGroupLasttime(String userId, String groupId) {
			String key = MsgReadGroupLasttimeKey(groupId);
			cache().hset(key, userId, System.currentTimeMillis() + "");
		}

		/**
		 * With no date, reading starts today and stops at messages older than the last offline
		 * time, or the session start if the user never went offline. With a date given, there is
		 * no lower time bound.
		 */
		public static List<IM.Body> pullSingleMessage(String userId, String toId, Date date, boolean isNext) {
			Date lastOnlineDate = null;
			if (date == null) {
				IM.Oninfo oninfo = UserCache.getOninfo(userId);
				if (oninfo != null) {
					lastOnlineDate = new Date(oninfo.getEnd() > 0 ? oninfo.getEnd() : oninfo.getStart());
				}
				date = new Date(System.currentTimeMillis());
			}
			List<IM.Body> msgs = new ArrayList<>();
			String key = MsgReadSingleKey(userId, toId, date);
			Cache.Stack stack = cache().getStack(key);
			List<String> list = stack.lrange();
			if (Tool.Format.noEmpty(list)) {
				for (String s : list) {
					IM.Body msg = IM.Body.from(Tool.Json.readTree(s));
					if (lastOnlineDate != null && msg.getDate().getTime() < lastOnlineDate.getTime()) {
						list.clear();
						break;
					} else {
						msgs.add(msg);
					}
				}
			}
			// Today's messages, if any, are returned without looking at earlier days.
			if (!msgs.isEmpty()) {
				return msgs;
			}
			int day = 0;
			Dater dater = Dater.instence(date);
			Calendar calendar = dater.getCalendar();
			// Steps back at most cacheMsgStoreDay earlier days. It stops at the first day whose
			// list is non-empty, even if every message on it falls before the bound.
			while (isNext && msgs.isEmpty() && day++ < cacheMsgStoreDay) {
				calendar.add(Calendar.DAY_OF_MONTH, -1);
				date = calendar.getTime();
				// Compares the time of day reached on the earlier date with lastOnlineDate, so the
				// walk ends once it passes the bound.
				if (lastOnlineDate != null && date.getTime() < lastOnlineDate.getTime()) {
					break;
				}
				key = MsgReadSingleKey(userId, toId, date);
				stack = cache().getStack(key);
				list = stack.lrange();
				if (Tool.Format.noEmpty(list)) {
					for (String s : list) {
						IM.Body msg = IM.Body.from(Tool.Json.readTree(s));
						if (lastOnlineDate != null && msg.getDate().getTime() < lastOnlineDate.getTime()) {
							list.clear();
							break;
						} else {
							msgs.add(msg);
						}
					}
					break;
				}
			}
			return msgs;
		}

		/**
		 * Same walk as pullSingleMessage, with the group recipient filter. Unlike the single
		 * version, a day whose messages are all filtered out does not end the walk.
		 */
		public static List<IM.Body> pullGroupMessage(String userId, String groupId, Date date, boolean isNext) {
			Date lastOnlineDate = null;
			if (date == null) {
				IM.Oninfo oninfo = UserCache.getOninfo(userId);
				if (oninfo != null) {
					lastOnlineDate = new Date(oninfo.getEnd() > 0 ? oninfo.getEnd() : oninfo.getStart());
				}
				date = new Date(System.currentTimeMillis());
			}
			List<IM.Body> msgs = new ArrayList<>();
			String key = MsgReadGroupKey(groupId, date);
			Cache.Stack stack = cache().getStack(key);
			List<String> list = stack.lrange();
			if (Tool.Format.noEmpty(list)) {
				for (String s : list) {
					IM.Body msg = IM.Body.from(Tool.Json.readTree(s));
					if (lastOnlineDate != null && msg.getDate().getTime() < lastOnlineDate.getTime()) {
						list.clear();
						break;
					} else {
						if (!userId.equals(msg.getFrom()) && !userId.equals(msg.getTo()) && !Tool.Format.isEmpty(msg.getTo())) {
							continue;
						}
						msgs.add(msg);
					}
				}
			}
			if (!msgs.isEmpty()) {
				return msgs;
			}
			int day = 0;
			Dater dater = Dater.instence(date);
			Calendar calendar = dater.getCalendar();
			while (isNext && msgs.isEmpty() && day++ < cacheMsgStoreDay) {
				calendar.add(Calendar.DAY_OF_MONTH, -1);
				date = calendar.getTime();
				if (lastOnlineDate != null && date.getTime() < lastOnlineDate.getTime()) {
					break;
				}
				key = MsgReadGroupKey(groupId, date);
				stack = cache().getStack(key);
				list = stack.lrange();
				if (Tool.Format.noEmpty(list)) {
					for (String s : list) {
						IM.Body msg = IM.Body.from(Tool.Json.readTree(s));
						if (lastOnlineDate != null && msg.getDate().getTime() < lastOnlineDate.getTime()) {
							list.clear();
							break;
						} else {
							if (!userId.equals(msg.getFrom()) && !userId.equals(msg.getTo()) && !Tool.Format.isEmpty(msg.getTo())) {
								continue;
							}
							msgs.add(msg);
						}
					}
					if (!msgs.isEmpty()) {
						return msgs;
					}
				}
			}
			return msgs;
		}
	}

	/**
	 * Fallback source for friends missing from the cache. The users it returns are cached by
	 * getUserFriends.
	 */
	public interface UserListener {
		public List<IM.User> fromUser(Set<String> userIds);
	}
}
