package bee.cloud.service.websocket;

import bee.cloud.cache.Cache;
import bee.cloud.config.BConfig;
import bee.cloud.core.Bee;
import bee.cloud.core.db.Holder;
import bee.cloud.ri.mq.BeeMQ;
import bee.cloud.ri.mq.DataBody;
import bee.cloud.ri.mq.IM;
import bee.tool.Tool;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * websoket处理在线用户
 */
@ServerEndpoint("/ws/{userId}")
@Service
public class WebSocketServer implements IM {
	protected static final AtomicInteger onlineCount = new AtomicInteger(0);// 在线人数
	protected static final Map<String, Integer> otherServerOnlineCount = new HashMap<>();// 其他服务器在线人数
	// 用户id到会话的映射
	private static Map<String, Session> webSocketMap = new ConcurrentHashMap<String, Session>();
	private static Map<String, String> users = new ConcurrentHashMap<String, String>();
	protected static final int maxTextSize = 200 * 1024; // 200K
	protected static final int maxBinarySize = 5 * 1024 * 1024; // 5M
	@Autowired
	private BeeMQ mq;
	@Autowired
	private OnLineConsumer oc;
	@Autowired(required = false)
	private On on;
	private static Cache cache;
	private IM.RecFile recfile = null;

	private String userId;

	private synchronized void init() {
		synchronized (Cache.class) {
			if (mq == null) {
				mq = Holder.self().getBean(BeeMQ.class);
			}
			if (oc == null) {
				oc = Holder.self().getBean(OnLineConsumer.class);
			}
			if (on == null) {
				on = Holder.self().getBean(On.class);
			}
			if (cache == null) {// 不能使用bean的方式，用恶了还需要config、注册连接
				cache = Bee.getCache(BConfig.asText("mq.im.cache", "im"));
			}
		}
	}

	@Override
	public Cache getCache() {
		return cache;
	}

	/**
	 * 连接建立成功调用的方法,以下业务看自己需求，有的是通过token来标识用户id，有的是外部接口传入的用户信息
	 */
	@OnOpen
	public void onOpen(Session session, @PathParam("userId") String userId) {
		this.userId = userId;
		init();
		try {
			addOnlineCount(); // 在线数加1
			session.getBasicRemote().sendText("连接成功，当前在线人数：" + getOnlineCount());
			webSocketMap.put(userId, session);
			users.put(session.getId(), userId);
			if (cache != null) {
				String userKey = "im:online:users:{sid}".replace("{sid}", IM.SID);
				cache.getRSet(userKey).add(userId);
				cache.expire(userKey, OnLineConsumer.timestep);
			}
			Tool.Log.info("用户连接:" + userId + ",当前在线人数为:" + getOnlineCount());
			if(on!=null) {//登录的时候拉取离线消息
				List<IM.Body> pull = on.pull(userId);
				if(pull!=null&&!pull.isEmpty()) {
					session.getAsyncRemote().sendText(Tool.Json.objToJsonString(pull));
				}
			}
		} catch (IOException e) {
			Tool.Log.error("用户:" + userId + ",网络异常!!!!!!");
		}
	}

	/**
	 * 连接关闭调用的方法
	 */
	@OnClose
	public void onClose(Session session) {
		subOnlineCount(); // 在线数减1
		Tool.Log.info("用户退出:" + userId + ",当前在线人数为:" + getOnlineCount());
		String userId = users.remove(session.getId()); // 从map中删除
		webSocketMap.remove(userId);
		if (cache != null) {
			String userKey = "im:online:users:{sid}".replace("{sid}", IM.SID);
			cache.getRSet(userKey).rem(userId);
		}
	}

	/**
	 * 收到客户端的二进制流消息时调用，文件接收
	 * 
	 * @param message 收到的数据
	 * @param session 对应的session会话
	 */
	@OnMessage
	public void onMessage(byte[] message, Session session) {
		if (Tool.Format.isEmpty(message)) {
			return;
		}
		Tool.Log.info("收到二进制流消息");
		IM.Body body = new IM.Body();
		body.setFrom("system");
		body.setTo(this.userId);
		body.setSign(IM.SIGN.FILE);
		byte[] bytes = message;
		try {
			recfile.getFileOutputStream().write(bytes);
			recfile.getFileOutputStream().flush();
			recfile.setPassedlen(recfile.getPassedlen() + bytes.length);
			body.setType(IM.TYPE.FILE_UPLOAD_UPLOADING);
			body.setSid(null);
			body.setContent(recfile.getPassedlen());
			session.getAsyncRemote().sendText(body.toString());
		} catch (IOException e) {
			body.setType(IM.TYPE.FILE_UPLOAD_FAILED);
			body.setContent("上传文件失败");
			session.getAsyncRemote().sendText(body.toString());
			recfile.clear();
			recfile = null;
			Tool.Log.error(e);
		}
	}

	/**
	 * 收到客户端消息时调用,客户端发送自己的连接id进来进行数据传输
	 *
	 * @param message 收到的数据
	 * @param session 对应的session会话
	 */
	@OnMessage
	public void onMessage(String message, Session session) {
		if (TYPE.PING.name().equalsIgnoreCase(message)) {
			return;
		}
		String userId=users.get(session.getId());

		if (!Tool.Format.noEmpty(message)) {
			return;
		}
		try {
			// 解析发送的报文
			JsonNode jsMsg = Tool.Json.readTree(message);
			IM.Body imBody = IM.Body.from(jsMsg);
			if (TYPE.PING.equals(imBody.getType())) {
				return;// 为了不淹没日志
			}
			Tool.Log.info("用户消息:" + userId + ",报文:" + message);
			if (SIGN.FILE.equals(imBody.getSign())) {
				if (TYPE.FILE_UPLOAD_START.equals(imBody.getType())) {
					IM.Body body = new IM.Body();
					body.setFrom("system");
					body.setSign(SIGN.FILE);
					JsonNode json = Tool.Json.readTree(imBody.getContent().toString());
					if (json == null || !json.has("name") || !json.has("size")) {
						body.setType(TYPE.FILE_UPLOAD_FAILED);
						body.setContent("开始上传文件内容格式不对，格式为：{'name':'文件名.后缀','size':'文件大小'}");
						session.getAsyncRemote().sendText(body.toString());
						return;
					}
					recfile = new RecFile();
					recfile.setFileName(json.get("name").asText());
					recfile.setFileSize(json.get("size").asInt());
					body.setType(TYPE.FILE_UPLOAD_UPLOADING);
					body.setContent("开始上传文件");
					session.getAsyncRemote().sendText(body.toString());
					return;
				} else if (TYPE.FILE_UPLOAD_COMPLETED.equals(imBody.getType())) {
					recfile.done();
					if(on!=null) {
						FileInfo info = on.onFile(this.userId, recfile.toImFile());
						info.setFileId(recfile.getFileId());
						info.setFileName(recfile.getFileName());
						info.setFileSize(recfile.getFileSize());
						imBody.setContent(info);
					}
					recfile.clear();
				}
			}
			imBody.setFrom(userId);
			if (on != null) {
				try {
					boolean onMessage = on.onMessage(imBody);
					if (onMessage) {
						return;// 自行处理
					}
				} catch (IMException e) {
					IM.Body eBody = imBody.clone();
					eBody.setTo(userId);
					eBody.setFrom("system");
					eBody.setContent(e.getMessage());
					eBody.setSign(SIGN.ERROR);
					send(eBody);
					return;
				}

			}
			// 群发消息
			if (Tool.Format.isEmpty(imBody.getTo())) {
				broadcast(imBody);
				relay(imBody);
			} else {
				send(imBody);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@OnError
	public void onError(Session session, Throwable error) {
		Tool.Log.error("用户错误:" + users.get(session.getId()) + ",原因:" + error.getMessage());
		error.printStackTrace();
	}

	/**
	 * 向本服务器上的单个用户同步推送
	 */
	private void _send(IM.Body message) {
		Session session = webSocketMap.get(message.getTo());
		synchronized (session) {
			try {
				message.setSid(null);
				Object content = message.getContent();
				if (content != null && content instanceof FileInfo) {
					((FileInfo) content).setFileId(null);
				}
				session.getBasicRemote().sendText(message.toString());
			} catch (IOException e) {
				Tool.Log.error("服务器推送失败:" + e.getMessage());
			}
		}
	}

	/**
	 * 跨服务器转发
	 * 
	 * @param imBody
	 */
	private void relay(IM.Body imBody) {
		if (mq == null) {
			mq = Holder.self().getBean(BeeMQ.class);
		}
		if (mq != null) {
			DataBody body = new DataBody();
			imBody.setSid(IM.SID);
			body.setGroupId("im");
			body.setTopic("chat");
			body.setTag("imt");
			body.setBody(imBody.toString().getBytes());
			mq.send(body);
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
		synchronized (webSocketMap) {
			webSocketMap.forEach((to, session) -> {
				if (to.equals(message.getFrom())) {
					return;
				}
				try {
					session.getBasicRemote().sendText(message.toString());
				} catch (IOException e) {
					Tool.Log.error("服务器推送失败:" + e.getMessage());
				}
			});
		}
	}

	/**
	 * 发送采用同步阻塞发送
	 * 
	 * @param message
	 */
	@Override
	public void send(final IM.Body message) {
		IM.Body nib = message.clone();
		StringBuffer sb = new StringBuffer();
		for (String to : message.getTo().split(",")) {
			if (hasClient(to)) {
				nib.setTo(to);
				this._send(nib);
			} else {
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

	/**
	 * 在线人数，有缓存时汇总各服务器的计数
	 * 
	 * @return
	 */
	public synchronized int getOnlineCount() {
		if (cache != null) {
			String countKey = "im:online:count:{sid}".replace("{sid}", "*");
			Set<String> keys = cache.keys(countKey);
			if (keys != null && !keys.isEmpty()) {
				Map<String, String> onlines = cache.gets(keys);
				if (onlines != null && !onlines.isEmpty()) {
					AtomicInteger count = new AtomicInteger();
					onlines.values().forEach((v) -> {
						count.addAndGet(Tool.Format.strToInt(v));
					});
					return count.intValue();
				}
			}
			return onlineCount.intValue();
		} else {
			return onlineCount.intValue();
		}
	}

	/**
	 * 原子加加
	 */
	private synchronized void addOnlineCount() {
		int count = onlineCount.incrementAndGet();

		if (cache != null) {
			cache.set("im:online:count:{sid}".replace("{sid}", IM.SID), count + "", OnLineConsumer.timestep);
		}
	}

	/**
	 * 原子减减
	 */
	private synchronized void subOnlineCount() {
		int count = onlineCount.decrementAndGet();

		if (cache != null) {
			cache.set("im:online:count:{sid}".replace("{sid}", IM.SID), count + "", OnLineConsumer.timestep);
		}
	}

	@Override
	public boolean hasClient(String to) {
		return WebSocketServer.webSocketMap.containsKey(to);
	}

}
