/*
 * Acts as a second server that shares this server's Redis and message queue. publish sends a body
 * with the group, topic and tag from IMConsumer, and its sid names the server it claims to come
 * from. The tests check relayed and broadcast delivery, that the server ignores a message carrying
 * its own SID, the close command sent on reconnect, the cluster-wide online count, key renewal,
 * and cleanup on start.
 */
package bee.cloud.service.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import bee.cloud.ri.mq.BeeMQ;
import bee.cloud.ri.mq.DataBody;
import bee.cloud.ri.mq.IM;
import bee.cloud.service.chat.work.CmdWork;
import bee.cloud.service.chat.work.ImCache;
import bee.cloud.service.chat.work.ImStarted;
import bee.tool.Tool;

/** 多台服务器共用一个 Redis：转发、踢下线、在线人数、定时续期、启动清理 */
class ClusterTest extends ChatTestBase {
	@Autowired
	BeeMQ mq;
	@Autowired
	ImStarted started;
	@Autowired
	OnLineConsumer onLineConsumer;

	/** 以另一台服务器的身份发到消息队列 */
	void publish(IM.Body body) {
		DataBody data = new DataBody();
		data.setGroupId(IMConsumer.getGroup());
		data.setTopic(IMConsumer.getTopic());
		data.setTag(IMConsumer.getTag());
		// The body is sent as the message's JSON text.
		data.setBody(body.toString().getBytes());
		mq.send(data);
	}

	IM.Body body(String sid, String to, String content) {
		IM.Body body = new IM.Body();
		body.setSid(sid);
		body.setFrom("u9");
		body.setTo(to);
		body.setContent(content);
		return body;
	}

	@Test
	void relayedMessagesFromAnotherServerReachLocalUsersAndOwnAreIgnored() throws Exception {
		Ws u2 = connect("u2", "c1");
		// u7 is not connected here, yet u2 still receives the message.
		publish(body("other", "u2,u7", "relayed"));
		assertEquals("relayed", u2.nextJson().path("content").asText());
		publish(body("other", null, "broadcast"));
		assertEquals("broadcast", u2.nextJson().path("content").asText());
		// A message carrying this server's own SID is ignored.
		publish(body(IM.SID, "u2", "own"));
		u2.nothing();
	}

	@Test
	void closeClientFromAnotherServerClosesOnlyThatClient() throws Exception {
		connect("u1", "c1");
		Ws pc = connect("u1", "c2");
		List<DataBody> sent = new ArrayList<>();
		// Client.mq is static, so it is replaced by a recorder that captures what Live publishes
		// when c1 reconnects, and restored in finally.
		Client.mq = new BeeMQ() {// 留下 Live 发给其他服务器的指令
			public void send(DataBody body) {
				sent.add(body);
			}
		};
		Ws phone;
		try {
			phone = connect("u1", "c1");
		} finally {
			Client.mq = mq;
		}
		IM.CmdBody cmd = Tool.Json.readValue(sent.get(0).getBody(), IM.CmdBody.class);
		assertEquals(CmdWork.Cmd.CLOSE_CLIENT.name(), cmd.getCmd());
		// The changed sid makes the captured command look as if another server sent it, so this
		// server acts on it.
		cmd.setSid("other");// 当作另一台服务器上的新连接发来的
		publish(cmd);
		assertEquals("CLOSE_CLIENT", phone.nextJson().path("cmd").asText());
		assertTrue(phone.closed.await(5, TimeUnit.SECONDS));
		// Only the c1 connection is closed; the c2 connection stays open.
		assertFalse(pc.closed.await(300, TimeUnit.MILLISECONDS));
	}

	@Test
	void welcomeCountsEveryServerAndTheTimerRenewsTheKeys() throws Exception {
		// Pretends another server has 5 users online, which the greeting must add to the local
		// count.
		ImCache.cache().set("im:online:count:other", "5");
		Ws u1 = connect("u1", "c1");
		assertEquals(Live.onlineCount.get() + 5, ChatTest.count(u1.welcome));
		String countKey = "im:online:count:" + IM.SID;
		// After connect the count key's TTL is above 360 seconds, and after refreshOnline both the
		// count and users keys are at most 360.
		assertTrue(ttl(countKey) > 360);
		onLineConsumer.refreshOnline();
		assertTrue(ttl(countKey) <= 360);
		assertTrue(ttl("im:online:users:" + IM.SID) <= 360);
	}

	long ttl(String key) {
		// Reads the TTL in seconds directly through the shared Jedis pool.
		try (redis.clients.jedis.Jedis jedis = bee.cloud.core.Bee.pool().getResource()) {
			return jedis.ttl(key);
		}
	}

	@Test
	void startClearsOnlyThisServersOnlineEntries() {
		// One entry belongs to this server and one to another, and go must remove only this
		// server's entry.
		ImCache.cache().hset(ImCache.UserCache.USER_ONLINE_USER_KEY, "u1", IM.SID);
		ImCache.cache().hset(ImCache.UserCache.USER_ONLINE_USER_KEY, "u2", "other");
		started.go();
		assertNull(ImCache.cache().hget(ImCache.UserCache.USER_ONLINE_USER_KEY, "u1"));
		assertEquals("other", ImCache.cache().hget(ImCache.UserCache.USER_ONLINE_USER_KEY, "u2"));
	}
}
