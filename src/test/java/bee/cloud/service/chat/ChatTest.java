/*
 * Drives the chat endpoint end to end over real WebSocket and HTTP connections from ChatTestBase.
 * It covers kicking a duplicate client; direct, group and broadcast delivery with storage; offline
 * pull; pings; file upload; commands; closing a device; and hook errors. Online counts are
 * compared with earlier greetings rather than checked as absolute numbers.
 */
package bee.cloud.service.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import bee.cloud.ri.mq.IM;
import bee.cloud.service.chat.work.ImCache;
import bee.tool.Tool;

/** WebSocket 聊天：连接、单聊、广播、心跳、文件、指令、关闭、错误 */
class ChatTest extends ChatTestBase {

	/**
	 * Reads the number after the full-width colon in the greeting, so a greeting ending in "：3"
	 * gives 3.
	 */
	static int count(String welcome) {
		return Integer.parseInt(welcome.substring(welcome.indexOf('：') + 1));
	}

	@Test
	void connectCountsRecordsOnlineAndKicksTheOldConnectionOfTheSameClient() throws Exception {
		Ws u1 = connect("u1", "c1");
		assertTrue(u1.welcome.startsWith("连接成功，当前在线人数："));
		Ws u2 = connect("u2", "c1");
		assertEquals(count(u1.welcome) + 1, count(u2.welcome));
		assertEquals(IM.SID, ImCache.UserCache.getOninfo("u1").getServerId());

		// Connecting again with the same user and client id sends OFFLINE to the older connection
		// and closes it, so the count stays what it was after u2 joined.
		Ws again = connect("u1", "c1");
		assertEquals("OFFLINE", u1.nextJson().path("type").asText());
		assertTrue(u1.closed.await(5, TimeUnit.SECONDS));
		assertEquals(count(u2.welcome), count(again.welcome));
		u2.nothing();// 不同用户的同一设备号不受影响
	}

	@Test
	void offlineMessagesArriveOnConnectAndThroughPullNews() throws Exception {
		call("PUT", "/chat/user", "u1", "name=Alice");
		call("PUT", "/chat/user", "u2", "name=Bob");
		call("POST", "/chat/group", "u1", "group_id=g1&name=G1");
		call("POST", "/chat/group/g1/user", "u1", "user_id=u2");
		// u2 opens and closes once so that its offline time is recorded; messages sent to u2 after
		// that wait as news.
		connect("u2", "c1").close();
		waitFor(() -> ImCache.UserCache.getOninfo("u2").getEnd() > 0);// 已记录下线时间
		Ws u1 = connect("u1", "c1");
		u1.send("{\"to\":\"u2\",\"content\":\"while away\"}");
		u1.send("{\"group\":\"g1\",\"content\":\"to the group\"}");// 发给全群，不带 to
		waitFor(() -> news("u2").size() > 1);
		assertEquals("while away", news("u2").get(0).path("content").asText());
		Ws u2 = connect("u2", "c1");
		// The first frame after the greeting is the backlog as a JSON array, with the direct
		// message first and the group message second.
		JsonNode pulled = Tool.Json.readTree(u2.next());
		assertEquals("while away", pulled.get(0).path("content").asText());
		assertEquals("to the group", pulled.get(1).path("content").asText());
	}

	/**
	 * Checked exceptions are wrapped so this can run inside waitFor's BooleanSupplier.
	 */
	private JsonNode news(String userId) {
		try {
			return call("GET", "/chat/msg/pull/news", userId, "").path("data");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void messageReachesEveryConnectionOfEachRecipientAndIsStoredForEach() throws Exception {
		Ws u1 = connect("u1", "c1");
		// u2 has two devices, and each device of each listed recipient must get its own copy.
		List<Ws> receivers = List.of(connect("u2", "c1"), connect("u2", "c2"), connect("u3", "c1"));
		u1.send("{\"to\":\"u2,u3\",\"content\":\"hi\",\"id\":\"m1\"}");
		for (Ws ws : receivers) {
			JsonNode msg = ws.nextJson();
			assertEquals("u1", msg.path("from").asText());
			assertEquals("hi", msg.path("content").asText());
		}
		// Each recipient's own history holds m1 with to set to that user alone.
		for (String user : List.of("u2", "u3")) {
			JsonNode single = call("GET", "/chat/msg/pull/single?friend_id=u1&time=" + LocalDate.now(), user, "").path("data");
			assertEquals("m1", single.get(0).path("id").asText());
			assertEquals(user, single.get(0).path("to").asText());
		}
	}

	@Test
	void messageWithoutToIsBroadcastToOthersAndAGroupMessageIsStoredUnderTheGroup() throws Exception {
		Ws u1 = connect("u1", "c1");
		Ws u2 = connect("u2", "c1");
		// With no to, u2 receives the message, the sender does not, and it is stored under g1.
		u1.send("{\"group\":\"g1\",\"content\":\"all\"}");
		assertEquals("all", u2.nextJson().path("content").asText());
		u1.nothing();
		JsonNode group = call("GET", "/chat/msg/pull/group?group_id=g1&time=" + LocalDate.now(), "u1", "").path("data");
		assertEquals("all", group.get(0).path("content").asText());
	}

	@Test
	void pingIsIgnored() throws Exception {
		Ws u1 = connect("u1", "c1");
		Ws u2 = connect("u2", "c1");
		// If either form of ping were delivered, u2's first frame would not be "after".
		u1.send("PING");
		u1.send("{\"type\":\"PING\",\"to\":\"u2\",\"content\":\"ping\"}");
		u1.send("{\"to\":\"u2\",\"content\":\"after\"}");
		assertEquals("after", u2.nextJson().path("content").asText());
	}

	@Test
	void fileUploadIsAnsweredKeptAndSentOn() throws Exception {
		Ws u1 = connect("u1", "c1");
		Ws u2 = connect("u2", "c1");
		// size is missing, so this start is rejected.
		u1.send("{\"sign\":\"FILE\",\"type\":\"FILE_UPLOAD_START\",\"content\":{\"name\":\"a.txt\"}}");
		assertEquals("FILE_UPLOAD_FAILED", u1.nextJson().path("type").asText());

		u1.send("{\"sign\":\"FILE\",\"type\":\"FILE_UPLOAD_START\",\"content\":{\"name\":\"a.txt\",\"size\":5}}");
		assertEquals("FILE_UPLOAD_UPLOADING", u1.nextJson().path("type").asText());
		u1.send("hel".getBytes());
		assertEquals(3, u1.nextJson().path("content").asInt());
		u1.send("lo".getBytes());
		assertEquals(5, u1.nextJson().path("content").asInt());
		u1.send("{\"sign\":\"FILE\",\"type\":\"FILE_UPLOAD_COMPLETED\",\"to\":\"u2\"}");
		// u2 gets the name and size; the fileId appears only in the stored copy, which is used
		// below to find the kept file.
		JsonNode info = u2.nextJson().path("content");
		assertEquals("a.txt", info.path("fileName").asText());
		assertEquals(5, info.path("fileSize").asInt());

		String fileId = call("GET", "/chat/msg/pull/single?friend_id=u1&time=" + LocalDate.now(), "u2", "")
				.path("data").get(0).path("content").path("fileId").asText();
		File kept = new File(System.getProperty("java.io.tmpdir") + "/im-files", fileId);
		assertEquals(5, kept.length());
	}

	@Test
	void groupCommandsAnswerTheAskingConnection() throws Exception {
		call("PUT", "/chat/user", "u1", "name=Alice");
		call("POST", "/chat/group", "u1", "group_id=g1&name=G1");
		Ws u1 = connect("u1", "c1");
		// The command carries the asking client_id c1, and the answer arrives on that connection.
		u1.send("{\"type\":\"CMD\",\"cmd\":\"PULL_GROUP_INFO\",\"group\":\"g1\",\"content\":{\"client_id\":\"c1\"}}");
		JsonNode data = u1.nextJson().path("content").path("data");
		assertEquals("G1", data.path("info").path("name").asText());
		assertEquals("u1", data.path("leader").path("user_id").asText());
		assertEquals("u1", data.path("user").get(0).path("user_id").asText());

		u1.send("{\"type\":\"CMD\",\"cmd\":\"PULL_GROUP_USER\",\"group\":\"g1\",\"content\":{\"client_id\":\"c1\",\"pagesize\":5}}");
		assertEquals("Alice", u1.nextJson().path("content").get(0).path("name").asText());
	}

	@Test
	void closingOneDeviceKeepsTheOthersAndRecordsTheOfflineTime() throws Exception {
		Ws u1 = connect("u1", "c1");
		Ws phone = connect("u2", "c1");
		Ws pc = connect("u2", "c2");
		pc.close();
		waitFor(() -> ImCache.UserCache.getOninfo("u2").getEnd() > 0);
		// pc's greeting count equals u3's because one connection left and another joined.
		assertEquals(count(pc.welcome), count(connect("u3", "c1").welcome));// 少了一个又多了一个
		u1.send("{\"to\":\"u2\",\"content\":\"still here\"}");
		assertEquals("still here", phone.nextJson().path("content").asText());
	}

	@Test
	void imExceptionFromOnMessageComesBackAsError() throws Exception {
		// Client.on is static and shared by all tests, so it is swapped for a hook that always
		// throws and restored in finally.
		IM.On on = Client.on;
		Client.on = new IM.On() {
			public List<IM.Body> pull(String userId) {
				return null;
			}

			public IM.FileInfo onFile(String userId, File file) {
				return null;
			}

			public boolean onMessage(IM.Body body) throws IM.IMException {
				throw new IM.IMException("不许发送");
			}
		};
		try {
			Ws u1 = connect("u1", "c1");
			u1.send("{\"to\":\"u2\",\"content\":\"x\"}");
			JsonNode error = u1.nextJson();
			assertEquals("ERROR", error.path("sign").asText());
			assertEquals("不许发送", error.path("content").asText());
		} finally {
			Client.on = on;
		}
	}
}
