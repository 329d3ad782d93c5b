/*
 * Delivers IM messages to users connected to this server and forwards the rest to other servers
 * through a message queue. send splits the comma-separated recipients, pushes to local connections
 * found via Live, and passes the leftover ids to relay. The cache and queue handles are static
 * fields on Client, filled lazily on first use.
 */
package bee.cloud.service.chat;

import bee.cloud.cache.Cache;
import bee.cloud.config.BConfig;
import bee.cloud.core.Bee;
import bee.cloud.core.db.Holder;
import bee.cloud.ri.mq.BeeMQ;
import bee.cloud.ri.mq.DataBody;
import bee.cloud.ri.mq.IM;
import bee.tool.Tool;

import org.springframework.stereotype.Service;

/**
 * IM服务：本服务器上的推送、广播及跨服务器转发
 */
@Service
public class Chat implements IM {

	@Override
	public Cache getCache() {
		// Locking keeps concurrent first calls from creating the cache twice.
		synchronized (Cache.class) {
			if (Client.cache == null) {// 不能使用bean的方式，用恶了还需要config、注册连接
				Client.cache = Bee.getCache(BConfig.asText("mq.im.cache", "im"));
			}
		}
		return Client.cache;
	}

	/**
	 * 向本服务器上的单个用户的所有连接同步推送
	 */
	private void _send(IM.Body message) {
		for (Client client : Live.clients(message.getTo())) {
			client.send(message);
		}
	}

	/**
	 * 跨服务器转发
	 * 
	 * @param imBody
	 */
	protected void relay(IM.Body imBody) {
		// While no BeeMQ bean exists, the lookup repeats on every relay.
		if (Client.mq == null) {
			Client.mq = Holder.self().getBean(BeeMQ.class);
		}
		if (Client.mq != null) {
			DataBody body = new DataBody();
			imBody.setSid(IM.SID);
			body.setGroupId("im");
			body.setTopic("chat");
			body.setTag("imt");
			body.setBody(imBody.toString().getBytes());
			Client.mq.send(body);
		} else {
			Tool.Log.warn("无MQ消息服务包，请引用rocketmq包！");
		}
	}

	/**
	 * 广播消息
	 * 
	 * @param message
	 */
	public void broadcast(IM.Body message) {
		for (Client client : Live.clients()) {
			// The sender's own connections are skipped.
			if (client.userId.equals(message.getFrom())) {
				continue;
			}
			client.send(message);
		}
	}

	/**
	 * 发送采用同步阻塞发送
	 * 
	 * @param message
	 */
	@Override
	public void send(final IM.Body message) {
		// Each local recipient is set on a clone, so the caller's message keeps its full list
		// until the unmatched ids are written back.
		IM.Body nib = message.clone();
		StringBuffer sb = new StringBuffer();
		for (String to : message.getTo().split(",")) {
			if (hasClient(to)) {
				nib.setTo(to);
				this._send(nib);
			} else {
				// Example: recipients "a,b,c" with only b local gives "a,c", which becomes the
				// relayed message's recipients.
				sb.append(sb.length() > 0 ? "," : "").append(to);
			}
		}
		if (sb.length() > 0) {
			Tool.Log.error("请求的userId:" + sb + "不在该服务器上");
			message.setTo(sb.toString());
			sb.setLength(0);
			// 尝试全服务器转发
			relay(message);
		}
	}

	@Override
	public boolean hasClient(String to) {
		return Live.hasClient(to);
	}

}
