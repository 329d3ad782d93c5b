/*
 * Runs one WebSocket connection per instance. On open it registers with Live, sends a greeting
 * with the online count, records the login through work and pushes offline messages from on. Text
 * frames are parsed into IM bodies and then either run as commands, handed to the on hook, or
 * saved and sent to recipients, or broadcast and relayed when there is no to. Binary frames append
 * to an upload that a FILE_UPLOAD_START text frame must open and FILE_UPLOAD_COMPLETED closes. The
 * static members are shared by every connection, while recfile and the identity fields belong to
 * one connection.
 */
package bee.cloud.service.chat;

import bee.cloud.cache.Cache;
import bee.cloud.core.db.RequestParam;
import bee.cloud.ri.mq.BeeMQ;
import bee.cloud.ri.mq.IM;
import bee.cloud.ri.mq.IM.FileInfo;
import bee.cloud.ri.mq.IM.IMException;
import bee.cloud.ri.mq.IM.On;
import bee.cloud.ri.mq.IM.RecFile;
import bee.cloud.ri.mq.IM.SIGN;
import bee.cloud.ri.mq.IM.TYPE;
import bee.cloud.service.chat.work.CmdWork;
import bee.tool.Tool;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.List;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.springframework.stereotype.Service;

/**
 * websoket处理在线用户，每个连接一个实例
 */
@ServerEndpoint(value = "/ws/{userId}", configurator = WebSocketConfig.class)
@Service
public class Client {
	/**
	 * Handlers check work and on for null and skip that step when they are absent, but chat is
	 * called without a check, so it must be set before any connection opens.
	 */
	protected static Cache cache;
	protected static BeeMQ mq;
	protected static On on;
	protected static Chat chat;
	protected static IM.Work work;
	/**
	 * The upload in progress on this connection, or null when there is none; binary chunks are
	 * refused while it is null.
	 */
	private IM.RecFile recfile = null;

	protected String clientId;
	protected String userId;
	protected IM.ORIGIN origin;
	protected Session session;

	public String getId() {
		return session.getId();
	}

	/**
	 * 连接建立成功调用的方法,以下业务看自己需求，有的是通过token来标识用户id，有的是外部接口传入的用户信息
	 */
	@OnOpen
	public void onOpen(Session session, @PathParam("userId") String userId) {
		this.userId = userId;
		this.session = session;
		// The request-param attribute must already be in the session's user properties; client_id
		// defaults to "0" when it is missing.
		RequestParam rp = (RequestParam) session.getUserProperties().get("request-param");
		this.clientId = rp.asText("client_id", "0");
		this.origin = IM.ORIGIN.nameOf(rp.asText("origin"));
		chat.getCache();
		try {
			// The connection is registered before the greeting, so the count sent includes it. The
			// tests expect that reconnecting with the same user and client id pushes OFFLINE to
			// the older connection and closes it.
			Live.addClient(this);
			sendText("连接成功，当前在线人数：" + Live.getOnlineCount());
			Tool.Log.info("用户连接:" + userId + ",当前在线人数为:" + Live.getOnlineCount());
			if (work != null) {// 记录上线信息
				IM.Oninfo oninfo = oninfo();
				oninfo.setStart(System.currentTimeMillis());
				work.onLine(oninfo);
			}
			if(on!=null) {//登录的时候拉取离线消息
				// Offline messages go out as one JSON array after the greeting, so the client gets
				// the greeting first and the backlog second.
				List<IM.Body> pull = on.pull(userId);
				if(pull!=null&&!pull.isEmpty()) {
					sendText(Tool.Json.objToJsonString(pull));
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
		// The connection is removed first, so the logged count no longer includes it; an upload
		// left open is discarded through clear.
		Live.removeClient(this);
		if (recfile != null) {// 上传未完成就关闭了连接
			recfile.clear();
		}
		Tool.Log.info("用户退出:" + userId + ",当前在线人数为:" + Live.getOnlineCount());
		if (work != null) {// 记录下线时间
			IM.Oninfo oninfo = oninfo();
			oninfo.setEnd(System.currentTimeMillis());
			work.offLine(oninfo);
		}
	}

	/**
	 * Carries this server's SID so the record shows where the user was connected; callers set
	 * either start or end.
	 */
	private IM.Oninfo oninfo() {
		IM.User user = new IM.User();
		user.setUserId(userId);
		IM.Oninfo oninfo = new IM.Oninfo();
		oninfo.setUser(user);
		oninfo.setClientId(clientId);
		oninfo.setOrigin(origin);
		oninfo.setServerId(IM.SID);
		return oninfo;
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
		if (recfile == null) {// 没有先发送开始上传文件消息
			body.setType(IM.TYPE.FILE_UPLOAD_FAILED);
			body.setContent("请先发送开始上传文件消息");
			send(body);
			return;
		}
		try {
			// Each chunk is written and flushed at once, and the reply carries the running total:
			// chunks "hel" then "lo" are answered with 3 then 5.
			recfile.getFileOutputStream().write(message);
			recfile.getFileOutputStream().flush();
			recfile.setPassedlen(recfile.getPassedlen() + message.length);
			body.setType(IM.TYPE.FILE_UPLOAD_UPLOADING);
			body.setSid(null);
			body.setContent(recfile.getPassedlen());
			send(body);
		} catch (IOException e) {
			body.setType(IM.TYPE.FILE_UPLOAD_FAILED);
			body.setContent("上传文件失败");
			send(body);
			// After a write error the upload is dropped, so later chunks are refused until a new
			// start message arrives.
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
		// A bare PING is dropped before parsing; a JSON PING is dropped below, before it is
		// logged.
		if (TYPE.PING.name().equalsIgnoreCase(message)) {
			return;
		}
		// The sender id comes from Live's session map and shadows the field; this is the value
		// stamped as from.
		String userId=Live.users.get(session.getId());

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
					// The content must parse as JSON holding name and size, for example
					// {"name":"a.txt","size":5}; if size is missing the reply is
					// FILE_UPLOAD_FAILED.
					JsonNode json = Tool.Json.readTree(imBody.getContent().toString());
					if (json == null || !json.has("name") || !json.has("size")) {
						body.setType(TYPE.FILE_UPLOAD_FAILED);
						body.setContent("开始上传文件内容格式不对，格式为：{'name':'文件名.后缀','size':'文件大小'}");
						send(body);
						return;
					}
					// A new start clears and replaces any unfinished upload.
					if (recfile != null) {// 上一个文件还没上传完成
						recfile.clear();
					}
					recfile = new RecFile();
					recfile.setFileName(json.get("name").asText());
					recfile.setFileSize(json.get("size").asInt());
					body.setType(TYPE.FILE_UPLOAD_UPLOADING);
					body.setContent("开始上传文件");
					// The acknowledgement has no to and goes only to this connection; the start
					// message itself is never saved or delivered.
					send(body);
					return;
				} else if (TYPE.FILE_UPLOAD_COMPLETED.equals(imBody.getType())) {
					if (recfile == null) {// 没有正在上传的文件
						IM.Body body = new IM.Body();
						body.setFrom("system");
						body.setSign(SIGN.FILE);
						body.setType(TYPE.FILE_UPLOAD_FAILED);
						body.setContent("没有正在上传的文件");
						send(body);
						return;
					}
					// With an on hook, the content becomes the returned FileInfo filled with id,
					// name and size; either way the message then falls through to normal saving
					// and delivery.
					recfile.done();
					if(on!=null) {
						FileInfo info = on.onFile(this.userId, recfile.toImFile());
						info.setFileId(recfile.getFileId());
						info.setFileName(recfile.getFileName());
						info.setFileSize(recfile.getFileSize());
						imBody.setContent(info);
					}
					recfile.clear();
					recfile = null;
				}
			}
			imBody.setFrom(userId);
			// Commands go to CmdWork and are neither saved nor delivered.
			if (imBody instanceof IM.CmdBody) {// 指令
				CmdWork.execute((IM.CmdBody) imBody);
				return;
			}
			if (on != null) {
				try {
					// A true result means the hook handled the message itself, so nothing is saved
					// or sent.
					boolean onMessage = on.onMessage(imBody);
					if (onMessage) {
						return;// 自行处理
					}
				} catch (IMException e) {
					// The exception text comes back to the sender as an ERROR copy of the message,
					// and nothing is saved.
					IM.Body eBody = imBody.clone();
					eBody.setTo(userId);
					eBody.setFrom("system");
					eBody.setContent(e.getMessage());
					eBody.setSign(SIGN.ERROR);
					chat.send(eBody);
					return;
				}

			}
			// The message is saved before delivery, so recipients who are offline have a stored
			// copy.
			save(imBody);
			// 群发消息
			if (Tool.Format.isEmpty(imBody.getTo())) {
				chat.broadcast(imBody);
				chat.relay(imBody);
			} else {
				chat.send(imBody);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存消息，群消息存一份，单聊消息每个接收人存一份
	 */
	private void save(IM.Body imBody) {
		// A group message is stored once. A direct message is stored once per recipient, so to
		// "u2,u3" gives two clones whose to is "u2" and "u3". A message with neither group nor to
		// is not stored.
		if (work == null) {
			return;
		}
		if (Tool.Format.noEmpty(imBody.getGroup())) {
			work.saveMessage(imBody);
		} else if (Tool.Format.noEmpty(imBody.getTo())) {
			for (String to : imBody.getTo().split(",")) {
				IM.Body one = imBody.clone();
				one.setTo(to);
				work.saveMessage(one);
			}
		}
	}

	@OnError
	public void onError(Session session, Throwable error) {
		Tool.Log.error("用户错误:" + Live.users.get(session.getId()) + ",原因:" + error.getMessage());
		error.printStackTrace();
	}

	/**
	 * 向本连接同步推送
	 */
	public void send(IM.Body message) {
		try {
			// The sid and any FileInfo fileId are cleared before serialising, so pushed copies
			// never carry them.
			message.setSid(null);
			Object content = message.getContent();
			if (content != null && content instanceof FileInfo) {
				((FileInfo) content).setFileId(null);
			}
			sendText(message.toString());
		} catch (IOException e) {
			Tool.Log.error("服务器推送失败:" + e.getMessage());
		}
	}

	/**
	 * 与其他线程的推送互斥，同一连接同时只能发送一条
	 */
	private void sendText(String text) throws IOException {
		// Other threads may push to this connection, and the basic remote sends one message at a
		// time, so writes are serialised on the session.
		synchronized (session) {
			session.getBasicRemote().sendText(text);
		}
	}

	/**
	 * 关闭本连接
	 */
	public void close() {
		try {
			session.close();
		} catch (IOException e) {
			Tool.Log.error("关闭连接失败:" + e.getMessage());
		}
	}

}
