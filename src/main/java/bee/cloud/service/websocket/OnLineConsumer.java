/*
 * Shares online user counts between server instances over the message queue and keeps this
 * instance's cache keys alive. Incoming messages record each other server's count in
 * WebSocketServer.otherServerOnlineCount and stamp when it was last heard in onlineServer.
 * sendOnlineCount publishes this instance's own count, then drops servers not heard from within
 * timestep. go extends the expiry of this sid's count and user cache keys.
 */
package bee.cloud.service.websocket;

import bee.cloud.config.BSystem;
import bee.cloud.core.Quartz;
import bee.cloud.ri.mq.BeeMQ;
import bee.cloud.ri.mq.Consumer;
import bee.cloud.ri.mq.DataBody;
import bee.cloud.ri.mq.IM;
import bee.cloud.ri.mq.MsgBody;
import bee.tool.Tool;
import bee.tool.timer.Task;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 具体的timer
 */
@Service("OnLineConsumer")
@Quartz("0 */5 * * * ?")
public class OnLineConsumer extends Task implements Consumer {

	/**
	 * Last-heard time in milliseconds, keyed by the other server's sid.
	 */
	private static final Map<String, Long> onlineServer = new HashMap<>();
	/**
	 * 6 minutes is 360000 ms, which is also the cache TTL of 360 seconds.
	 */
	protected static final long timestep = 6 * 60 * 1000;
	@Autowired
	private BeeMQ mq;
	@Autowired
	private IM im;

	@Override
	public void message(MsgBody body) {
		IM.Online online = Tool.Json.readValue(body.getBody(), IM.Online.class);
		// Messages carrying this instance's own sid are skipped, so it never counts itself as
		// another server.
		if (online != null && !IM.SID.equals(online.getSid())) {
			WebSocketServer.otherServerOnlineCount.put(online.getSid(), online.getCount());
			onlineServer.put(online.getSid(), System.currentTimeMillis());
		}
	}

	@Override
	public void message(List<MsgBody> bodys) {
		bodys.forEach((body) -> {
			message(body);
		});
	}

	public void refreshOnline() {
		this.go();
	}

	protected void go() {
		if (im.getCache() != null) {
			String countKey = "im:online:count:{sid}".replace("{sid}", IM.SID);
			// expire is given seconds: 360000 / 1000 = 360.
			im.getCache().expire(countKey, OnLineConsumer.timestep / 1000);
			String userKey = "im:online:users:{sid}".replace("{sid}", IM.SID);
			im.getCache().expire(userKey, OnLineConsumer.timestep / 1000);
		}
	}

	protected void sendOnlineCount() {
		IM.Online online = new IM.Online();
		online.setCount(WebSocketServer.onlineCount.intValue());

		DataBody body = new DataBody();
		body.setGroupId(BSystem.get("mq.im.count.group:im"));
		body.setTopic(BSystem.get("mq.im.count.topic:count"));
		body.setTag("online");
		body.setBody(Tool.Json.objToJsonString(online).getBytes());
		mq.send(body);

		// Removing through the iterator lets stale entries be dropped while looping without a
		// ConcurrentModificationException.
		Iterator<Map.Entry<String, Long>> iterator = onlineServer.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Long> next = iterator.next();
			// A server last heard 400000 ms ago exceeds 360000, so its count is removed.
			if (System.currentTimeMillis() - next.getValue() > timestep) {
				WebSocketServer.otherServerOnlineCount.remove(next.getKey());
				iterator.remove();
			}
		}
	}

}
