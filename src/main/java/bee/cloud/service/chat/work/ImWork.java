/*
 * Backs the IM.Work group, member, admin, user, friend, message, team and online-status operations
 * with the shared ImCache stores: GroupCache, UserCache, MsgCache and TeamCache. Most methods pass
 * their arguments straight to one store. The leader-sensitive methods first read the acting user
 * from getCurUserId and the leader id from GroupCache, then choose between transferring,
 * dissolving or removing. This class calls getCurUserId, getUsers and getUser but does not
 * implement them. The tag-based methods throw BeeException unless overridden.
 */
package bee.cloud.service.chat.work;

import bee.cloud.ri.mq.IM;
import bee.tool.Tool;
import bee.tool.err.BeeException;
import bee.tool.err.BeeWarn;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ImWork implements IM.Work {

	// ********************** 群成员管理 START **********************
	@Override
	public void changeGroupLeader(String groupId, String userId) {
		// The current user id must be non-null, because equals is called on it. The old leader id
		// is passed on so the cache can move leadership from that user to userId.
		String curUserId = getCurUserId();
		String leaderId = ImCache.GroupCache.getGroupLeaderId(groupId);
		if (!curUserId.equals(leaderId)) {
			throw new BeeException("只有群主才能执行群转让操作！");
		}
		ImCache.GroupCache.changeGroupLeader(groupId, userId, leaderId);
	}

	@Override
	public void removeGroup(String groupId) {
		String curUserId = getCurUserId();
		String leaderId = ImCache.GroupCache.getGroupLeaderId(groupId);
		// A leader removing the group dissolves it for every member. Any other caller is only
		// deleted from the member list, and the group stays.
		if (curUserId.equals(leaderId)) {
			ImCache.GroupCache.dissolveGroup(groupId);
		} else {// 不是群主移除群，只要把自己删除群用户就行
			ImCache.GroupCache.removeGroupUser(groupId, curUserId);
		}
	}

	@Override
	public boolean saveGroup(IM.Group group) {
		ImCache.GroupCache.saveGroupInfo(group);
		return true;
	}

	@Override
	public IM.Group getGroup(String groupId) {
		return ImCache.GroupCache.getGroupInfo(groupId);
	}

	@Override
	public List<Map<String, String>> getGroupTeams(String groupId, String userId) {
		return ImCache.GroupCache.getGroupTeams(groupId, userId);
	}

	@Override
	public List<IM.User> getGroupUsers(String groupId, int pageno, int pagesize) {
		return ImCache.GroupCache.getGroupUsers(groupId, pageno, pagesize);
	}

	@Override
	public List<String> getGroupUserIds(String groupId) {
		return ImCache.GroupCache.getGroupUserIds(groupId);
	}

	@Override
	public IM.User getGroupUser(String groupId, String userId) {
		return ImCache.GroupCache.getGroupUser(groupId, userId);
	}

	@Override
	public void exitGroup(String groupId, String... userId) {
		String curUserId = getCurUserId();
		String leaderId = ImCache.GroupCache.getGroupLeaderId(groupId);
		// The dissolve check runs only when the caller is the leader. For example, a leader
		// calling exitGroup(g, "a", leaderId) dissolves g, and "a" is never removed on its own. A
		// non-leader listing the leader's id falls through to a plain exitGroup.
		if (curUserId.equals(leaderId)) {
			boolean isDissolve = false;// 如果群主离开或踢人时有群主则解散此群
			// A null entry in userId throws NullPointerException here.
			for (String uid : userId) {
				if (uid.equals(leaderId)) {
					isDissolve = true;
					break;
				}
			}
			if (isDissolve) {
				ImCache.GroupCache.dissolveGroup(groupId);
				return;// 群已解散，以下代码终止执行
			}
		}
		ImCache.GroupCache.exitGroup(groupId, userId);
	}

	public void dissolveGroup(String groupId) {
		String curUserId = getCurUserId();
		String groupLeaderId = ImCache.GroupCache.getGroupLeaderId(groupId);
		// Unlike removeGroup, a non-leader is rejected with an exception instead of being removed
		// from the group.
		if (!curUserId.equals(groupLeaderId)) {
			throw new BeeException("你不是群主，不能解散此群！");
		}
		ImCache.GroupCache.dissolveGroup(groupId);
	}

	@Override
	public void addGroupAdmin(String groupId, String... userId) {
		ImCache.GroupCache.addGroupAdmin(groupId, userId);
	}

	@Override
	public void removeGroupAdmin(String groupId, String... userId) {
		ImCache.GroupCache.removeGroupAdmin(groupId, userId);
	}

	public void setGroupAdmin(String groupId, Set<String> userIds) {
		ImCache.GroupCache.setGroupAdmin(groupId, userIds);
	}

	@Override
	public void addGroupUser(String groupId, String... userId) {
		// Resolves all requested ids in one getUsers call. If none resolve, the method throws
		// before touching any cache, naming every requested id.
		Map<String, IM.User> users = getUsers(Tool.Format.arrToSet(userId));
		if (Tool.Format.isEmpty(users)) throw new BeeException("用户不存在：{}", Tool.Format.arrToStr(userId));
		// Collects ids that were not resolved, joined by commas. For ids a, b, c with only b
		// unknown, a and c are added, and then the warning names "b".
		StringBuffer sb = new StringBuffer();
		for (String uid : userId) {
			if (!users.containsKey(uid)) {
				sb.append(sb.length() > 0 ? "," : "").append(uid);
			} else {
				// Stores the user record only when UserCache does not already hold it, so an
				// existing cached record is not overwritten.
				if (!ImCache.UserCache.checkUser(uid)) {
					ImCache.UserCache.saveUserInfo(users.get(uid));// 保存用户信息
				}
				// Both sides of the membership are written: the group's member set and the user's
				// own group list.
				ImCache.GroupCache.addGroupUser(groupId, uid);// 加群成员关系
				ImCache.UserCache.addGroup(uid, groupId);// 加用户的群
			}
		}
		// The warning is thrown only after the loop, so the users that were found stay added.
		if (sb.length() > 0) throw new BeeWarn("用户不存在：{}", sb.toString());
	}

	@Override
	public void addGroupUser(String groupId, IM.User user) {
		// Unlike the varargs overload, this only writes the group-side member record and does not
		// add the group to the user's group list in UserCache.
		ImCache.GroupCache.saveGroupUser(groupId, user);
	}

	@Override
	public void removeGroupUser(String groupId, String... userId) {
		// Mirrors addGroupUser: the group-side membership is removed first, then the group is
		// dropped from each listed user's group list.
		ImCache.GroupCache.removeGroupUser(groupId, userId);
		for (String uid : userId) {
			ImCache.UserCache.removeGroup(uid, groupId);
		}
	}

	public void setGroupUser(String groupId, Set<String> userIds) {
		ImCache.GroupCache.setGroupUser(groupId, userIds);
	}

	@Override
	public boolean saveGroupUser(String groupId, IM.User user) {
		ImCache.GroupCache.saveGroupUser(groupId, user);
		return true;
	}

	// ********************** 用户管理 START **********************
	@Override
	public IM.User getUserInfo(String userId) {
		return ImCache.UserCache.getUserInfo(userId);
	}

	@Override
	public void saveUserInfo(IM.User user) {
		ImCache.UserCache.saveUserInfo(user);
	}

	@Override
	public void addUserFriend(String userId, String friendId) {
		// After recording the relation, the friend's record is fetched through getUser and written
		// to UserCache, so the friend's info is cached alongside the relation.
		ImCache.UserCache.addFriend(userId, friendId);
		IM.User user = getUser(friendId);
		saveUserInfo(user);
	}

	@Override
	public void removeUserFriend(String userId, String... friendIds) {
		ImCache.UserCache.removeFriend(userId, friendIds);
	}

	@Override
	public List<IM.User> getUserFriends(String userId) {
		// Passes a listener through which the cache can turn a set of user ids into users via
		// getUsers.
		return ImCache.UserCache.getUserFriends(userId, new ListenerImpl());
	}

	public List<IM.User> getUserFriendsByTag(String userId, String tagCode) {
		// This default always rejects the call; a subclass must override it to support friend
		// tags.
		throw new BeeException("默认功能不支持通过标签获取好友");
	}

	@Override
	public List<IM.Group> getUserGroups(String userId) {
		return ImCache.UserCache.getUserGroup(userId);
	}

	@Override
	public void saveMessage(IM.Body body) {
		ImCache.MsgCache.saveMessage(body);
	}

	@Override
	public void updateReadSingleLasttime(String userId, String toId) {
		ImCache.MsgCache.updateReadSingleLasttime(userId, toId);
	}

	@Override
	public void updateReadGroupLasttime(String userId, String groupId) {
		ImCache.MsgCache.updateReadGroupLasttime(userId, groupId);
	}

	@Override
	public List<IM.Body> pullNewMessage(String userId) {
		return ImCache.MsgCache.pullNewMessage(userId);
	}

	public List<IM.NewMsgNum> pullNewMessageNum(String userId) {
		return null;
	}

	@Override
	public List<IM.Body> pullSingleMessage(String userId, String toId, Date date, boolean isNext) {
		return ImCache.MsgCache.pullSingleMessage(userId, toId, date, isNext);
	}

	@Override
	public List<IM.Body> pullGroupMessage(String userId, String groupId, Date date, boolean isNext) {
		return ImCache.MsgCache.pullGroupMessage(userId, groupId, date, isNext);
	}

	@Override
	public void setGroupLeader(String groupId, String userId) {
		ImCache.GroupCache.setGroupLeader(groupId, userId);
	}

	@Override
	public String getGroupLeaderId(String groupId) {
		return ImCache.GroupCache.getGroupLeaderId(groupId);
	}

	@Override
	public IM.User getGroupLeader(String groupId) {
		String leaderId = getGroupLeaderId(groupId);
		// A null or empty leader id returns null without a user lookup.
		if (Tool.Format.isEmpty(leaderId)) {
			return null;
		} else {
			return getUserInfo(leaderId);
		}
	}

	public Set<String> getGroupAdminId(String groupId) {
		return ImCache.GroupCache.getGroupAdminId(groupId);
	}

	@Override
	public List<IM.User> getGroupAdmin(String groupId) {
		Set<String> adminIds = ImCache.GroupCache.getGroupAdminId(groupId);
		// Returns null, not an empty list, when the group has no admins.
		if (Tool.Format.isEmpty(adminIds)) {
			// Callers must handle null here as well as a non-empty list.
			return null;
		} else {
			// 从Group缓存中获取管理员信息
			return ImCache.GroupCache.getGroupUsers(groupId, adminIds);// 直接查询群管理员集合
		}
	}

	public void setTagByFriend(String userId, String friendId, String tagCode) {
		throw new BeeException("默认功能不支持给好友加标签");
	}

	// ********************** 群成员管理 END **********************

	// ********************** 标签管理(数据量大，建议在线存放) **********************
	public void setTagByGroup(String userId, String groupId, String memberId, String tagCode) {
		throw new BeeException("默认功能不支持给群成员加标签");
	}

	public List<IM.User> getGroupUsersByTag(String groupId, String tagCode, int pageno, int pagesize) {
		throw new BeeException("默认功能不支持通过标签获取群成员");
	}

	// ********************** 群组队伍管理 START **********************
	@Override
	public String addGroupTeam(String groupId, Map<String, String> teamInfo) {
		return ImCache.TeamCache.addGroupTeam(groupId, teamInfo);
	}

	@Override
	public void updateGroupTeam(String groupId, String teamId, Map<String, String> teamInfo) {
		ImCache.TeamCache.updateGroupTeam(groupId, teamId, teamInfo);
	}

	@Override
	public void removeGroupTeam(String groupId, String teamId) {
		ImCache.TeamCache.removeGroupTeam(groupId, teamId);
	}

	@Override
	public void addGroupTeamUser(String groupId, String teamId, Set<String> userId) {
		ImCache.TeamCache.addGroupTeamUser(groupId, teamId, userId);
	}

	@Override
	public List<IM.User> getGroupTeamUser(String groupId, String teamId) {
		return ImCache.TeamCache.getGroupTeamUser(groupId, teamId);
	}

	@Override
	public Set<String> getGroupTeamUserId(String groupId, String teamId) {
		return ImCache.TeamCache.getGroupTeamUserId(groupId, teamId);
	}

	@Override
	public void removeGroupTeamUser(String groupId, String teamId, Set<String> userId) {
		ImCache.TeamCache.removeGroupTeamUser(groupId, teamId, userId);
	}

	// ********************** 群组队伍管理 END **********************
	private class ListenerImpl implements ImCache.UserListener {
		@Override
		public List<IM.User> fromUser(Set<String> userIds) {
			// The result follows the map's value order. Ids that getUsers does not return are
			// simply absent, so the list can be shorter than userIds.
			Map<String, IM.User> users = getUsers(userIds);
			List<IM.User> list = new ArrayList<>();
			list.addAll(users.values());
			return list;
		}
	}

	// ********************** 在线管理(记录在线用户和消息服务器之间的关系) **********************
	@Override
	public void onLine(IM.Oninfo oninfo) {
		ImCache.UserCache.online(oninfo);// 上线信息保存(保存服务器ID和在线用户之间的关系)
	}

	@Override
	public void offLine(IM.Oninfo oninfo) {
		ImCache.UserCache.offline(oninfo);// 下线信息删除(删除服务器ID和在线用户之间的关系)
	}

	public IM.Oninfo getOninfo(String userId) {
		// Reads the server-to-user link stored by onLine and removed by offLine.
		return ImCache.UserCache.getOninfo(userId);
	}
}
