/*
 * Exposes message endpoints under /chat/msg for pulling unread messages, paging one-to-one, group
 * and temp-session history, marking friend or group chats as read, and revoking a message.
 * Handlers take their inputs from Bee.getRequestParam() rather than from method arguments. They
 * hand those inputs to the shared worker, or to ImCache.MsgCache for revoke, and wrap the returned
 * list or true in a Results through succeed. Every handler except the temp-session pull first
 * resolves the caller through work.getCurUserId(). No handler inspects the outcome of the
 * delegated call.
 */
package bee.cloud.service.chat.controller;

import bee.cloud.core.Bee;
import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.ri.mq.IM;
import bee.cloud.service.chat.work.ImCache;
import bee.cloud.service.core.annotation.API;
import bee.cloud.service.core.annotation.ApiParam;
import bee.cloud.service.core.result.Results;
import bee.tool.Tool;

import java.util.Date;
import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/chat/msg")
public class MsgController extends Controller {

	@API(title = "拉取最新消息", memo = "只拉取最新100条消息，更多消息需要通过群消息或好友消息拉取，最新消息是指用户退出登录或掉线后未收到的消息。从未登录过的用户没有新消息。")
	@GetMapping("/pull/news")
	public Results pullNewMessage() {
		Results results = new Results();
		String userId = work.getCurUserId();
		// Only the user ID is passed, so any cap on the count and what counts as new are decided
		// inside the worker.
		List<IM.Body> messages = work.pullNewMessage(userId);
		results.succeed(messages);
		return results;
	}

	@API(title = "更新与好友消息已读最后时间", memo = "一般为与好友聊天中最近一条消息的时间，默认为系统当前时间", param = @ApiParam(name = "friend_id", title = "好友ID", required = true))
	@PutMapping("/read/friend/lasttime")
	public @ApiParam(name = "friend_id", title = "好友ID", required = true) Results updateReadSingleLasttime() {
		Results results = new Results();
		String userId = work.getCurUserId();
		RequestParam param = Bee.getRequestParam();
		// friend_id is not checked here; whatever asText yields for a missing parameter is passed
		// on to the worker.
		String toId = param.asText("friend_id");
		// No timestamp is sent, so the read time recorded is chosen by the worker.
		work.updateReadSingleLasttime(userId, toId);
		results.succeed(true);
		return results;
	}

	@API(title = "更新群中消息已读最后时间", memo = "一般为最近一条消息的时间，默认为系统当前时间", param = @ApiParam(name = "group_id", title = "群ID", required = true))
	@PutMapping("/read/group/lasttime")
	public @ApiParam(name = "group_id", title = "群ID", required = true) Results updateReadGroupLasttime() {
		Results results = new Results();
		String userId = work.getCurUserId();
		RequestParam param = Bee.getRequestParam();
		String groupId = param.asText("group_id");
		// As with the friend variant, only the two IDs go to the worker, which picks the read time
		// itself.
		work.updateReadGroupLasttime(userId, groupId);
		results.succeed(true);
		return results;
	}

	@API(title = "拉取与好友历史聊天记录", param = { @ApiParam(name = "friend_id", title = "好友用户ID", required = true),
			@ApiParam(name = "time", title = "消息时间", memo = "从指定日期开始获取向前拉取，默认为从最后在线时间至当前时间", type = QEnum.QType.DATE),
			@ApiParam(name = "isnext", title = "自动上一天", memo = "当指定日期没有数据时，是否自动查询上一天的数据，默认为自动查上一天的数据", type = QEnum.QType.BOOLEAN) })
	@GetMapping("/pull/single")
	public @ApiParam(name = "friend_id", title = "好友用户ID", required = true)
	@ApiParam(name = "time", title = "消息时间", memo = "从指定日期开始获取向前拉取，默认为从最后在线时间至当前时间", type = QEnum.QType.DATE)
	@ApiParam(name = "isnext", title = "自动上一天", memo = "当指定日期没有数据时，是否自动查询上一天的数据，默认为自动查上一天的数据", type = QEnum.QType.BOOLEAN) Results pullSingleMessage(
			boolean isNext) {
		Results results = new Results();
		String userId = work.getCurUserId();
		RequestParam param = Bee.getRequestParam();
		String toId = param.asText("friend_id");
		String sdate = param.asText("time");
		// An absent or empty time becomes a null date, leaving the worker to pick its own starting
		// point; otherwise the text is parsed through Tool.Dater.
		Date date = Tool.isEmpty(sdate) ? null : Tool.Dater.instence(sdate).getDate();
		// isnext defaults to true, so the worker is told to fall back to the previous day when the
		// requested day is empty unless the caller sends false.
		boolean isnext = param.asBoolean("isnext", true);
		List<IM.Body> bodys = work.pullSingleMessage(userId, toId, date, isnext);
		results.succeed(bodys);
		return results;
	}

	@API(title = "拉取群聊历史聊天记录", param = { @ApiParam(name = "group_id", title = "群ID", required = true),
			@ApiParam(name = "time", title = "消息时间", memo = "从指定日期开始获取向前拉取，默认为从最后在线时间至当前时间", type = QEnum.QType.DATE),
			@ApiParam(name = "isnext", title = "自动上一天", memo = "当指定日期没有数据时，是否自动查询上一天的数据，默认为自动查上一天的数据", type = QEnum.QType.BOOLEAN) })
	@GetMapping("/pull/group")
	public @ApiParam(name = "group_id", title = "群ID", required = true)
	@ApiParam(name = "time", title = "消息时间", memo = "从指定日期开始获取向前拉取，默认为从最后在线时间至当前时间", type = QEnum.QType.DATE)
	@ApiParam(name = "isnext", title = "自动上一天", memo = "当指定日期没有数据时，是否自动查询上一天的数据，默认为自动查上一天的数据", type = QEnum.QType.BOOLEAN) Results pullGroupMessage() {
		Results results = new Results();
		String userId = work.getCurUserId();
		RequestParam param = Bee.getRequestParam();
		String groupId = param.asText("group_id");
		String sdate = param.asText("time");
		// Same date handling as the one-to-one pull: empty time gives null, otherwise the text is
		// parsed.
		Date date = Tool.isEmpty(sdate) ? null : Tool.Dater.instence(sdate).getDate();
		// Same default of true for isnext as in pullSingleMessage.
		boolean isnext = param.asBoolean("isnext", true);
		List<IM.Body> bodys = work.pullGroupMessage(userId, groupId, date, isnext);
		results.succeed(bodys);
		return results;
	}

	@API(title = "根据TempID拉取群聊历史聊天记录", param = { @ApiParam(name = "tempid", title = "临时会话ID", required = true),
			@ApiParam(name = "pagesize", title = "单次拉取的数据量", memo = "默认为20条", type = QEnum.QType.INTEGER),
			@ApiParam(name = "time", title = "消息时间", memo = "指定从某个时间点开始向前查询，默认为空表示从最新的时间点开始向前查询，默认为从最后在线时间至当前时间", type = QEnum.QType.DATE) })
	@GetMapping("/pull/temp")
	public @ApiParam(name = "tempid", title = "临时会话ID", required = true)
	@ApiParam(name = "pagesize", title = "单次拉取的数据量", memo = "默认为20条", type = QEnum.QType.INTEGER)
	@ApiParam(name = "time", title = "消息时间", memo = "指定从某个时间点开始向前查询，默认为空表示从最新的时间点开始向前查询，默认为从最后在线时间至当前时间", type = QEnum.QType.DATE) Results pullMessageByTempId() {
		// This pull is keyed only by the temp-session ID and never resolves the current user.
		Results results = new Results();
		RequestParam param = Bee.getRequestParam();
		String tempid = param.asText("tempid");
		// pagesize defaults to 20, so a request carrying only tempid asks the worker for 20
		// messages before the current instant.
		int pagesize = param.asInt("pagesize", 20);
		// An empty time becomes the current instant rather than null, so this worker call always
		// gets a concrete upper bound, unlike the single and group pulls.
		Date time = param.isEmpty("time") ? new Date(System.currentTimeMillis())
				: Tool.Dater.instence(param.asText("time")).getDate();
		List<IM.Body> bodys = work.pullMessageByTempId(tempid, time, pagesize);
		results.succeed(bodys);
		return results;
	}

	@API(title = "撤回消息", memo = "只能撤回5分钟内的消息", param = {
			@ApiParam(name = "group_id", title = "群ID", memo = "存在时撤回群中的消息"),
			@ApiParam(name = "to", title = "接收人ID", memo = "撤回发给某某的消息"),
			@ApiParam(name = "msg_id", title = "消息ID", memo = "需要撤回的消息ID") })
	@PutMapping("/revoke")
	public @ApiParam(name = "group_id", title = "群ID", memo = "存在时撤回群中的消息")
	@ApiParam(name = "to", title = "接收人ID", memo = "撤回发给某某的消息")
	@ApiParam(name = "msg_id", title = "消息ID", memo = "需要撤回的消息ID") Results revoke() {
		Results results = new Results();
		String userId = work.getCurUserId();
		RequestParam param = Bee.getRequestParam();
		// Revocation goes to the static ImCache.MsgCache and bypasses the injected worker.
		// group_id, to and msg_id are all optional, so any of them may arrive unset, and the cache
		// decides which applies. The response is true unless this call throws.
		ImCache.MsgCache.revokeMessage(userId, param.asText("group_id"), param.asText("to"), param.asText("msg_id"));
		results.succeed(true);
		return results;
	}
}
