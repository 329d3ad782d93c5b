package bee.cloud.ri.mq;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import bee.cloud.cache.Cache;
import bee.cloud.config.BSystem;
import bee.cloud.core.db.RequestParam;
import bee.tool.Tool;
import bee.tool.err.BeeException;

/**
 * 替身：bee 框架的即时通讯接口 bee.cloud.ri.mq.IM 及其消息、用户、群等数据类（只含本项目调用的成员）。
 * IM.Work、IM.On 由宿主业务系统实现，替身见 bee.cloud.business。
 */
public interface IM {
	/** 本服务器ID：配置 mq.im.sid，未配置时随机 */
	String SID = BSystem.get("mq.im.sid:" + Tool.getUUID());

	Cache getCache();

	void send(Body body);

	void broadcast(Body body);

	boolean hasClient(String to);

	private static void update(Object bean, Map<String, String> map) {
		try {
			Tool.Json.MAPPER.updateValue(bean, map);
		} catch (IOException e) {
			throw new BeeException(e.getMessage());
		}
	}

	enum TYPE {
		OFFLINE, CMD, PING, FILE_UPLOAD_START, FILE_UPLOAD_UPLOADING, FILE_UPLOAD_COMPLETED, FILE_UPLOAD_FAILED
	}

	enum SIGN {
		SYSTEM, FILE, ERROR
	}

	/** 客户端来源，未知时为WEB */
	enum ORIGIN {
		WEB, APP, PC;

		public static ORIGIN nameOf(String name) {
			for (ORIGIN origin : values()) {
				if (origin.name().equalsIgnoreCase(name)) {
					return origin;
				}
			}
			return WEB;
		}
	}

	/** 消息，JSON收发 */
	class Body implements Cloneable {
		private String id = Tool.getUUID();
		private String sid;
		private String from;
		private String to;
		private String group;
		private TYPE type;
		private SIGN sign;
		private Object content;
		private Date date = new Date();

		/** 指令消息解析为CmdBody */
		public static Body from(JsonNode node) {
			Body body = TYPE.CMD.name().equalsIgnoreCase(node.path("type").asText()) ? new CmdBody() : new Body();
			body.init(node);
			return body;
		}

		public void init(JsonNode node) {
			try {
				Tool.Json.MAPPER.readerForUpdating(this).readValue(node);
			} catch (IOException e) {
				throw new BeeException("消息格式不对：{}", e.getMessage());
			}
			if (node.path("content").isContainerNode()) {// 对象内容保留为JSON
				content = node.get("content");
			}
		}

		public String toJson() {
			return Tool.Json.objToJsonString(this);
		}

		@Override
		public String toString() {
			return toJson();
		}

		@Override
		public Body clone() {
			try {
				return (Body) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getSid() {
			return sid;
		}

		public void setSid(String sid) {
			this.sid = sid;
		}

		public String getFrom() {
			return from;
		}

		public void setFrom(String from) {
			this.from = from;
		}

		public String getTo() {
			return to;
		}

		public void setTo(String to) {
			this.to = to;
		}

		public String getGroup() {
			return group;
		}

		public void setGroup(String group) {
			this.group = group;
		}

		public TYPE getType() {
			return type;
		}

		public void setType(TYPE type) {
			this.type = type;
		}

		public SIGN getSign() {
			return sign;
		}

		public void setSign(SIGN sign) {
			this.sign = sign;
		}

		public Object getContent() {
			return content;
		}

		public void setContent(Object content) {
			this.content = content;
		}

		public Date getDate() {
			return date;
		}

		public void setDate(Date date) {
			this.date = date;
		}
	}

	/** 指令消息，content为指令参数 */
	class CmdBody extends Body {
		private String cmd;
		private String tip;

		@JsonIgnore
		public RequestParam getData() {
			RequestParam data = new RequestParam();
			Object content = getContent();
			JsonNode node = content instanceof String ? Tool.Json.readTree((String) content) : Tool.Json.MAPPER.valueToTree(content);
			if (node != null) {
				node.fields().forEachRemaining(e -> data.put(e.getKey(), e.getValue().isValueNode() ? e.getValue().asText() : e.getValue().toString()));
			}
			return data;
		}

		public String getCmd() {
			return cmd;
		}

		public void setCmd(String cmd) {
			this.cmd = cmd;
		}

		public String getTip() {
			return tip;
		}

		public void setTip(String tip) {
			this.tip = tip;
		}
	}

	@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
	class User {
		private String userId;
		private String name;
		private String logo;
		private String memo;

		/** 从下划线命名的属性初始化，不覆盖没有给出的属性 */
		public void init(Map<String, String> map) {
			update(this, map);
		}

		public String getUserId() {
			return userId;
		}

		public void setUserId(String userId) {
			this.userId = userId;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getLogo() {
			return logo;
		}

		public void setLogo(String logo) {
			this.logo = logo;
		}

		public String getMemo() {
			return memo;
		}

		public void setMemo(String memo) {
			this.memo = memo;
		}
	}

	@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
	class Group {
		private String groupId;
		private String name;
		private String logo;
		private String memo;
		private String notice;
		private String password;
		private String extend;
		private String leaderId;
		private User leader;
		private List<User> admin;
		private List<User> user;
		private List<Map<String, String>> teams;

		/** 从下划线命名的属性初始化，不覆盖没有给出的属性 */
		public void init(Map<String, String> map) {
			update(this, map);
		}

		public String getGroupId() {
			return groupId;
		}

		public void setGroupId(String groupId) {
			this.groupId = groupId;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getLogo() {
			return logo;
		}

		public void setLogo(String logo) {
			this.logo = logo;
		}

		public String getMemo() {
			return memo;
		}

		public void setMemo(String memo) {
			this.memo = memo;
		}

		public String getNotice() {
			return notice;
		}

		public void setNotice(String notice) {
			this.notice = notice;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public String getExtend() {
			return extend;
		}

		public void setExtend(String extend) {
			this.extend = extend;
		}

		public String getLeaderId() {
			return leaderId;
		}

		public void setLeaderId(String leaderId) {
			this.leaderId = leaderId;
		}

		public User getLeader() {
			return leader;
		}

		public void setLeader(User leader) {
			this.leader = leader;
		}

		public List<User> getAdmin() {
			return admin;
		}

		public void setAdmin(List<User> admin) {
			this.admin = admin;
		}

		public List<User> getUser() {
			return user;
		}

		public void setUser(List<User> user) {
			this.user = user;
		}

		public List<Map<String, String>> getTeams() {
			return teams;
		}

		public void setTeams(List<Map<String, String>> teams) {
			this.teams = teams;
		}
	}

	/** 用户上线信息 */
	class Oninfo {
		private User user;
		private ORIGIN origin;
		private String clientId;
		private String serverId;
		private String ip;
		private long start;
		private long end;

		public User getUser() {
			return user;
		}

		public void setUser(User user) {
			this.user = user;
		}

		public ORIGIN getOrigin() {
			return origin;
		}

		public void setOrigin(ORIGIN origin) {
			this.origin = origin;
		}

		public String getClientId() {
			return clientId;
		}

		public void setClientId(String clientId) {
			this.clientId = clientId;
		}

		public String getServerId() {
			return serverId;
		}

		public void setServerId(String serverId) {
			this.serverId = serverId;
		}

		public String getIp() {
			return ip;
		}

		public void setIp(String ip) {
			this.ip = ip;
		}

		public long getStart() {
			return start;
		}

		public void setStart(long start) {
			this.start = start;
		}

		public long getEnd() {
			return end;
		}

		public void setEnd(long end) {
			this.end = end;
		}
	}

	/** 服务器在线人数 */
	class Online {
		private String sid = SID;
		private int count;

		public String getSid() {
			return sid;
		}

		public void setSid(String sid) {
			this.sid = sid;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}
	}

	class FileInfo {
		private String fileId;
		private String fileName;
		private long fileSize;

		public String getFileId() {
			return fileId;
		}

		public void setFileId(String fileId) {
			this.fileId = fileId;
		}

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public long getFileSize() {
			return fileSize;
		}

		public void setFileSize(long fileSize) {
			this.fileSize = fileSize;
		}
	}

	/** 接收上传的文件，写入临时文件 */
	class RecFile {
		private final String fileId = Tool.getUUID();
		private final File file;
		private final FileOutputStream fileOutputStream;
		private String fileName;
		private long fileSize;
		private long passedlen;

		public RecFile() {
			try {
				file = new File(System.getProperty("java.io.tmpdir"), fileId);
				fileOutputStream = new FileOutputStream(file);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		public String getFileId() {
			return fileId;
		}

		public FileOutputStream getFileOutputStream() {
			return fileOutputStream;
		}

		/** 接收完成 */
		public void done() {
			try {
				fileOutputStream.close();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		/** 删除临时文件 */
		public void clear() {
			done();
			file.delete();
		}

		public File toImFile() {
			return file;
		}

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public long getFileSize() {
			return fileSize;
		}

		public void setFileSize(long fileSize) {
			this.fileSize = fileSize;
		}

		public long getPassedlen() {
			return passedlen;
		}

		public void setPassedlen(long passedlen) {
			this.passedlen = passedlen;
		}
	}

	class IMException extends Exception {
		private static final long serialVersionUID = 1L;

		public IMException(String message) {
			super(message);
		}
	}

	class NewMsgNum {
	}

	interface Check {
		boolean checkJoinGroup(String groupId, String password);
	}

	/** 上线、文件、消息事件，由宿主业务系统实现 */
	interface On {
		List<Body> pull(String userId);

		FileInfo onFile(String userId, File file);

		/** 返回true表示已自行处理 */
		boolean onMessage(Body body) throws IMException;
	}

	/** 消息业务，由宿主业务系统实现 */
	interface Work {
		User getUser(String userId);

		Map<String, User> getUsers(Set<String> userIds);

		String getCurUserId();

		User getUserInfo(String userId);

		void saveUserInfo(User user);

		void addUserFriend(String userId, String friendId);

		void removeUserFriend(String userId, String... friendIds);

		List<User> getUserFriends(String userId);

		List<Group> getUserGroups(String userId);

		void onLine(Oninfo oninfo);

		void offLine(Oninfo oninfo);

		boolean saveGroup(Group group);

		Group getGroup(String groupId);

		void removeGroup(String groupId);

		void changeGroupLeader(String groupId, String userId);

		void setGroupLeader(String groupId, String userId);

		String getGroupLeaderId(String groupId);

		User getGroupLeader(String groupId);

		List<User> getGroupAdmin(String groupId);

		void addGroupAdmin(String groupId, String... userId);

		void removeGroupAdmin(String groupId, String... userId);

		List<User> getGroupUsers(String groupId, int pageno, int pagesize);

		List<String> getGroupUserIds(String groupId);

		User getGroupUser(String groupId, String userId);

		void addGroupUser(String groupId, String... userId);

		void addGroupUser(String groupId, User user);

		boolean saveGroupUser(String groupId, User user);

		void removeGroupUser(String groupId, String... userId);

		void exitGroup(String groupId, String... userId);

		List<Map<String, String>> getGroupTeams(String groupId, String userId);

		String addGroupTeam(String groupId, Map<String, String> teamInfo);

		void updateGroupTeam(String groupId, String teamId, Map<String, String> teamInfo);

		void removeGroupTeam(String groupId, String teamId);

		void addGroupTeamUser(String groupId, String teamId, Set<String> userId);

		List<User> getGroupTeamUser(String groupId, String teamId);

		Set<String> getGroupTeamUserId(String groupId, String teamId);

		void removeGroupTeamUser(String groupId, String teamId, Set<String> userId);

		void saveMessage(Body body);

		void updateReadSingleLasttime(String userId, String toId);

		void updateReadGroupLasttime(String userId, String groupId);

		List<Body> pullNewMessage(String userId);

		List<Body> pullSingleMessage(String userId, String toId, Date date, boolean isNext);

		List<Body> pullGroupMessage(String userId, String groupId, Date date, boolean isNext);

		List<Body> pullMessageByTempId(String tempid, Date time, int pagesize);
	}
}
