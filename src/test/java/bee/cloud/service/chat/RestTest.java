/*
 * Checks the REST API through HTTP calls made as different users via the user_id header. It covers
 * profiles, friends, groups with members, admins, leader transfer, exit and dissolve, teams,
 * history, temporary sessions, read times, revocation and group passwords. Before each test u1, u2
 * and u3 get profiles named Nu1, Nu2 and Nu3. data asserts a 200 code and returns the data node,
 * while error returns msg. Messages for the history tests are written straight through IM.Work
 * with a chosen date.
 */
package bee.cloud.service.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.fasterxml.jackson.databind.JsonNode;

import bee.cloud.ri.mq.IM;
import bee.cloud.service.chat.work.CheckWork;
import bee.cloud.service.chat.work.ImCache;
import bee.tool.Tool;

/** REST：用户、好友、群、管理员、团队、消息 */
class RestTest extends ChatTestBase {
	@Autowired
	IM.Work work;
	@Autowired
	CheckWork check;

	@BeforeEach
	void users() throws Exception {
		for (String user : new String[]{"u1", "u2", "u3"}) {
			call("PUT", "/chat/user", user, "name=N" + user + "&memo=m");
		}
	}

	JsonNode data(String method, String path, String userId, String form) throws Exception {
		JsonNode result = call(method, path, userId, form);
		// The whole response is the failure message, so a wrong code shows what the server
		// answered.
		assertEquals(200, result.path("code").asInt(), result.toString());
		return result.path("data");
	}

	String error(String method, String path, String userId, String form) throws Exception {
		JsonNode result = call(method, path, userId, form);
		// Only a msg field is required here; the code is not checked.
		assertNotNull(result.get("msg"), result.toString());
		return result.path("msg").asText();
	}

	@Test
	void profilesAndFriendsOnBothSides() throws Exception {
		data("PUT", "/chat/user", "u1", "logo=L");// 只改给出的属性
		JsonNode me = data("GET", "/chat/user", "u1", "");
		assertEquals("Nu1", me.path("name").asText());
		assertEquals("L", me.path("logo").asText());
		assertEquals("Nu1", data("GET", "/chat/user/u1", "u2", "").path("name").asText());

		// Adding from one side makes each user the other's friend. A second add fails, and
		// deleting from u2's side removes the friendship for u1 too.
		data("PUT", "/chat/user/friend", "u1", "friend_id=u2");
		assertEquals("Nu2", data("GET", "/chat/user/friend", "u1", "").get(0).path("name").asText());
		assertEquals("Nu1", data("GET", "/chat/user/friend", "u2", "").get(0).path("name").asText());
		assertEquals("好友已经存在！", error("PUT", "/chat/user/friend", "u1", "friend_id=u2"));
		data("DELETE", "/chat/user/friend", "u2", "friend_id=u1");
		assertTrue(data("GET", "/chat/user/friend", "u1", "").isNull());

		data("POST", "/chat/group", "u1", "group_id=g1&name=G1");
		assertEquals("g1", data("GET", "/chat/user/group", "u1", "").get(0).path("group_id").asText());
	}

	@Test
	void groupMembersAdminsLeaderAndErrors() throws Exception {
		// With an explicit group_id that id is returned; without one a 19-character id is
		// generated.
		assertEquals("g1", data("POST", "/chat/group", "u1", "group_id=g1&name=G1").asText());
		assertEquals("群【g1】已经存在!", error("POST", "/chat/group", "u2", "group_id=g1"));
		assertEquals(19, data("POST", "/chat/group", "u1", "name=auto").asText().length());
		data("PUT", "/chat/group/g1", "u1", "notice=hello");
		assertEquals("用户不存在：u9", error("POST", "/chat/group/g1/user", "u1", "user_id=u2,u9"));// u2 仍加入
		data("POST", "/chat/group/g1/user", "u1", "user_id=u3");
		data("PUT", "/chat/group/g1/user", "u1", "user_id=u2&name=Bob");
		assertEquals("Bob", data("GET", "/chat/group/g1/user/u2", "u1", "").path("name").asText());
		// With three members, page 2 of size 2 holds one.
		assertEquals(1, data("GET", "/chat/group/g1/users?pageno=2&pagesize=2", "u1", "").size());
		data("POST", "/chat/group/g1/admin", "u1", "user_id=u3");

		// u3, just made admin, can read the group, and the result has the leader, u3 as admin and
		// all three members.
		JsonNode group = data("GET", "/chat/group/g1", "u3", "");
		assertEquals("hello", group.path("notice").asText());
		assertEquals("G1", group.path("name").asText());
		assertEquals("u1", group.path("leader").path("user_id").asText());
		assertEquals("u3", group.path("admin").get(0).path("user_id").asText());
		assertEquals(3, group.path("user").size());
		data("DELETE", "/chat/group/g1/admin", "u1", "user_id=u3");
		assertTrue(data("GET", "/chat/group/g1", "u1", "").path("admin").isEmpty());

		assertEquals("群【nope】不存在!", error("GET", "/chat/group/nope", "u1", ""));
		// Only the leader may transfer the group; after u1 transfers it, u2 leads.
		assertEquals("只有群主才能执行群转让操作！", error("PUT", "/chat/group/g1/leader/u2", "u2", ""));
		data("PUT", "/chat/group/g1/leader/u2", "u1", "");
		assertEquals("u2", data("GET", "/chat/group/g1", "u2", "").path("leader").path("user_id").asText());

		// The new leader removes u3, who is then reported as not in the group.
		data("DELETE", "/chat/group/g1/user", "u2", "user_id=u3");
		assertEquals("用户[u3]不在群[g1]不!", error("GET", "/chat/group/g1/user/u3", "u1", ""));
		data("DELETE", "/chat/group/g1", "u1", "");// 成员退出
		assertEquals(1, data("GET", "/chat/group/g1/users", "u2", "").size());
		assertEquals(1, data("GET", "/chat/group", "u1", "").size());// 只剩自动编号的群
		data("DELETE", "/chat/group/g1", "u2", "");// 群主解散
		assertEquals("群【g1】不存在!", error("GET", "/chat/group/g1", "u2", ""));
	}

	@Test
	void exitRemovesUsersAndTheLeadersExitDissolves() throws Exception {
		data("POST", "/chat/group", "u1", "group_id=g2");
		data("POST", "/chat/group/g2/user", "u1", "user_id=u2,u3");
		// Exiting with another user's id removes that user, so 3 members become 2. The leader
		// exiting with their own id dissolves the group, leaving u3 with no groups.
		data("DELETE", "/chat/group/g2/exit", "u1", "user_id=u2");
		assertEquals(2, data("GET", "/chat/group/g2/users", "u1", "").size());
		data("DELETE", "/chat/group/g2/exit", "u1", "user_id=u1");
		assertTrue(data("GET", "/chat/user/group", "u3", "").isNull());
		assertEquals("群【g2】不存在!", error("GET", "/chat/group/g2", "u1", ""));
	}

	@Test
	void teamsAreAllForTheLeaderAndOwnForAMember() throws Exception {
		data("POST", "/chat/group", "u1", "group_id=g1");
		data("POST", "/chat/group/g1/user", "u1", "user_id=u2");
		// Creating a team returns its id, which the later paths use.
		String t1 = data("POST", "/chat/group/g1/team", "u1", "name=T1").asText();
		String t2 = data("POST", "/chat/group/g1/team", "u1", "name=T2").asText();
		data("POST", "/chat/group/g1/team/" + t1 + "/user", "u1", "user_id=u2");
		data("PUT", "/chat/group/g1/team/" + t1, "u1", "name=Team1");
		assertEquals("需要修改的团队不存在！", error("PUT", "/chat/group/g1/team/nope", "u1", "name=X"));

		// The leader sees both teams, the member sees only the one they belong to, and
		// pull_team=false leaves teams null.
		assertEquals(2, data("GET", "/chat/group/g1", "u1", "").path("teams").size());
		JsonNode own = data("GET", "/chat/group/g1", "u2", "").path("teams");
		assertEquals(1, own.size());
		assertEquals("Team1", own.get(0).path("name").asText());
		assertTrue(data("GET", "/chat/group/g1?pull_team=false", "u2", "").path("teams").isNull());
		assertEquals("u2", data("GET", "/chat/group/g1/team/" + t1 + "/user", "u1", "").get(0).path("user_id").asText());

		// Removing the only member empties the team, and deleting t2 leaves one team.
		data("DELETE", "/chat/group/g1/team/" + t1 + "/user", "u1", "user_id=u2");
		assertTrue(data("GET", "/chat/group/g1/team/" + t1 + "/user", "u1", "").isNull());
		data("DELETE", "/chat/group/g1/team/" + t2, "u1", "");
		assertEquals(1, data("GET", "/chat/group/g1", "u1", "").path("teams").size());
	}

	/**
	 * Stores a message from u1 dated ago milliseconds in the past, using the id as its content
	 * too.
	 */
	private IM.Body save(String id, String to, String group, long ago) {
		IM.Body body = new IM.Body();
		body.setId(id);
		body.setFrom("u1");
		body.setTo(to);
		body.setGroup(group);
		body.setContent(id);
		body.setDate(new Date(System.currentTimeMillis() - ago));
		work.saveMessage(body);
		return body;
	}

	@Test
	void historyStepsBackToTheDayBeforeUnlessIsnextIsFalse() throws Exception {
		// Both messages are a day old, so a pull for today finds them only by stepping back a day;
		// isnext=false stops at today and returns nothing.
		long day = 24 * 3600 * 1000L;
		save("s1", "u2", null, day);
		save("g1", null, "grp", day);
		String today = "&time=" + LocalDate.now();
		assertEquals("s1", data("GET", "/chat/msg/pull/single?friend_id=u1" + today, "u2", "").get(0).path("id").asText());
		assertEquals("g1", data("GET", "/chat/msg/pull/group?group_id=grp" + today, "u2", "").get(0).path("id").asText());
		assertTrue(data("GET", "/chat/msg/pull/single?isnext=false&friend_id=u1" + today, "u2", "").isEmpty());
		assertTrue(data("GET", "/chat/msg/pull/group?isnext=false&group_id=grp" + today, "u2", "").isEmpty());
	}

	@Test
	void tempSessionPullsNewestFirstBeforeTime() throws Exception {
		// Messages are 3, 2 and 1 seconds old. A page of 2 starts with the newest, c; with time
		// set 1.5 seconds back, the newest older message is b.
		save("a", null, "t1", 3000);
		save("b", null, "t1", 2000);
		save("c", null, "t1", 1000);
		JsonNode page = data("GET", "/chat/msg/pull/temp?tempid=t1&pagesize=2", "u1", "");
		assertEquals("c", page.get(0).path("id").asText());
		assertEquals(2, page.size());
		long before = System.currentTimeMillis() - 1500;
		assertEquals("b", data("GET", "/chat/msg/pull/temp?tempid=t1&time=" + before, "u1", "").get(0).path("id").asText());
	}

	@Test
	void readLasttimesAreRecorded() throws Exception {
		data("PUT", "/chat/msg/read/friend/lasttime", "u1", "friend_id=u2");
		data("PUT", "/chat/msg/read/group/lasttime", "u1", "group_id=g1");
		// Read times are kept in Redis hashes keyed by the pair u1-u2 and by group g1, with the
		// reader as the field.
		assertNotNull(ImCache.cache().hget("im:msg:sread:u1-u2", "u1"));
		assertNotNull(ImCache.cache().hget("im:msg:gread:g1", "u1"));
	}

	@Test
	void onlyTheSenderRevokesAndOnlyWithinFiveMinutes() throws Exception {
		save("m1", "u2", null, 0);
		save("old", "u2", null, 6 * 60 * 1000);
		save("gm", null, "g1", 0);
		// u2 is not the sender, so m1 is reported as not existing for u2; a message six minutes
		// old is past the five-minute limit.
		assertTrue(error("PUT", "/chat/msg/revoke", "u2", "to=u1&msg_id=m1").contains("不存在"));
		assertEquals("只能撤回5分钟内的消息！", error("PUT", "/chat/msg/revoke", "u1", "to=u2&msg_id=old"));
		data("PUT", "/chat/msg/revoke", "u1", "to=u2&msg_id=m1");
		data("PUT", "/chat/msg/revoke", "u1", "group_id=g1&msg_id=gm");
		String today = "&time=" + LocalDate.now();
		// After m1 is revoked, the newest direct message for u2 is old, and the group history no
		// longer holds gm.
		assertEquals("old", data("GET", "/chat/msg/pull/single?friend_id=u1" + today, "u2", "").get(0).path("id").asText());
		assertTrue(data("GET", "/chat/msg/pull/group?isnext=false&group_id=g1" + today, "u2", "").isEmpty());
	}

	@Test
	void joiningAGroupChecksItsPassword() throws Exception {
		data("POST", "/chat/group", "u1", "group_id=open");
		// The stored password is the MD5 of the plain text, while checkJoinGroup takes the plain
		// text. A group without a password accepts null, and an unknown group is refused.
		data("POST", "/chat/group", "u1", "group_id=closed&password=" + Tool.MD5.encode("pw"));
		assertTrue(check.checkJoinGroup("open", null));
		assertTrue(check.checkJoinGroup("closed", "pw"));
		assertFalse(check.checkJoinGroup("closed", "x"));
		assertFalse(check.checkJoinGroup("nope", "pw"));
	}
}
