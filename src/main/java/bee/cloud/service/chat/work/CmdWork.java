/*
 * Runs IM command messages. execute matches the command name case-insensitively and dispatches it
 * to one of three handlers: close a client, send group details, or send a page of members. Results
 * go back to the requesting client found through Live. Any other command is both sent and
 * broadcast through IM. Work and IM beans are fetched from Bee on first use and kept in static
 * fields.
 */
package bee.cloud.service.chat.work;

import bee.cloud.core.Bee;
import bee.cloud.core.db.RequestParam;
import bee.cloud.ri.mq.IM;
import bee.cloud.service.chat.Client;
import bee.cloud.service.chat.Live;
import bee.cloud.service.core.result.Results;
import bee.tool.Tool;
import bee.tool.err.BeeException;
import bee.tool.string.Format;

import java.util.List;

public class CmdWork {

	private static IM.Work work;
	private static IM im;

	/**
	 * Fetched once and then reused; a null lookup is not kept, so it repeats on the next call.
	 */
	private static IM.Work work() {
		if (work != null) return work;
		return work = Bee.getBean(IM.Work.class);
	}

	private static IM im() {
		if (im != null) return im;
		return im = Bee.getBean(IM.class);
	}

	public enum Cmd {
		PULL_GROUP_INFO, PULL_GROUP_USER, PULL_GROUP_ONLINE_USER, CLOSE_CLIENT;
		public static Cmd nameOf(String name) {
			if (Format.isEmpty(name)) return null;
			// For example, "pull_group_user" gives PULL_GROUP_USER, while a name matching no
			// constant makes valueOf throw IllegalArgumentException.
			return Cmd.valueOf(name.toUpperCase());
		}

		/**
		 * With a null name this returns false, so a message without a command falls through to the
		 * final branch.
		 */
		public boolean equals(String name) {
			return name().equalsIgnoreCase(name);
		}
	}

	/** 执行指令 */
	public static void execute(IM.CmdBody msg) {
		if (Cmd.CLOSE_CLIENT.equals(msg.getCmd())) {
			closeClient(msg);// 关闭客户端连接
		} else if (Cmd.PULL_GROUP_INFO.equals(msg.getCmd())) {
			pullGroupInfo(msg);// 拉群信息
		} else if (Cmd.PULL_GROUP_USER.equals(msg.getCmd())) {
			pullGroupUser(msg);// 拉群成员
		} else {
			// PULL_GROUP_ONLINE_USER and any unknown command reach this branch.
			im().send(msg);
			im().broadcast(msg);
		}
	}

	/** 关闭客户端连接 */
	private static void closeClient(IM.CmdBody msg) {
		RequestParam content = msg.getData();
		String clientId = content.asText("client_id");
		String userId = content.asText("user_id");
		String tip = msg.getTip();
		Client client = Live.client(clientId, userId);
		if (client != null) {
			// The message is forwarded only when it carries a tip, and this happens before the
			// connection is closed.
			if (Tool.Format.noEmpty(tip)) {
				client.send(msg);
			}
			client.close();
		}
	}

	/** 拉群信息 */
	private static void pullGroupInfo(IM.CmdBody msg) {
		RequestParam rp = msg.getData();
		String clientId = rp.asText("client_id", "0");
		// 初始化本处理器数据
		String groupId = msg.getGroup();
		Results results = new Results();
		// 获取群信息及群成员信息，并推送给客户端
		IM.Group group = work().getGroup(groupId);// 群信息
		// A missing group aborts the command and nothing is sent to the client.
		if (group == null) throw new BeeException("群【{}】不存在!", groupId);
		results.put("info", group);
		work().getGroupLeaderId(groupId);
		IM.User leader = work().getGroupLeader(groupId);// 群主信息
		results.put("leader", leader);
		List<IM.User> admins = work().getGroupAdmin(groupId);// 管理员信息
		results.put("admin", admins);
		// Only the first page of 20 members is included here; pullGroupUser serves later pages.
		List<IM.User> users = work().getGroupUsers(groupId, 1, 20);// 成员信息
		results.put("user", users);
		msg.setContent(results);
		Client client = Live.client(clientId, msg.getFrom());
		if (client != null) {
			client.send(msg);
		}
	}

	/** 拉群成员 */
	private static void pullGroupUser(IM.CmdBody msg) {
		RequestParam rp = msg.getData();
		String groupId = msg.getGroup();
		String clientId = rp.asText("client_id", "0");
		// Paging defaults to page 1 of 20 when the request omits these values.
		int pageno = rp.asInt("pageno", 1);
		int pagesize = rp.asInt("pagesize", 20);
		List<IM.User> users = work().getGroupUsers(groupId, pageno, pagesize);
		msg.setContent(users);
		Client client = Live.client(clientId, msg.getFrom());
		if (client != null) {
			client.send(msg);
		}
	}
}
