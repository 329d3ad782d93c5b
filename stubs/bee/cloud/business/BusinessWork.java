package bee.cloud.business;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

import bee.cloud.config.BConfig;
import bee.cloud.core.Bee;
import bee.cloud.ri.mq.IM;
import bee.cloud.service.chat.work.ImCache;
import bee.cloud.service.chat.work.ImWork;
import bee.tool.Tool;
import bee.tool.err.BeeException;

/**
 * 替身：宿主业务系统交给消息服务的 IM.Work（业务系统不随本项目发布）。
 * 当前用户取请求头 user_id；用户资料取自 PUT /chat/user 保存的资料；临时会话的消息按群消息存放。
 */
@Service
public class BusinessWork extends ImWork {

	@Override
	public String getCurUserId() {
		String userId = Bee.getRequestParam().getHeader("user_id");
		if (Tool.isEmpty(userId)) {
			throw new BeeException("未登录：请求头缺少user_id").setCode(401);
		}
		return userId;
	}

	@Override
	public IM.User getUser(String userId) {
		return ImCache.UserCache.getUserInfo(userId);
	}

	@Override
	public Map<String, IM.User> getUsers(Set<String> userIds) {
		Map<String, IM.User> users = new HashMap<>();
		for (String userId : userIds) {
			IM.User user = getUser(userId);
			if (user != null) {
				users.put(userId, user);
			}
		}
		return users;
	}

	/** 临时会话ID下的消息，从time向前，新的在前，最多pagesize条 */
	@Override
	public List<IM.Body> pullMessageByTempId(String tempid, Date time, int pagesize) {
		List<IM.Body> bodys = new ArrayList<>();
		Calendar day = Tool.Dater.instence(time).getCalendar();
		int storeDay = BConfig.asInt(ImCache.BEE_CACHE_MSG_STORE_DAY, 7);
		for (int i = 0; i <= storeDay && bodys.size() < pagesize; i++) {
			String key = ImCache.MsgCache.MSG_USER_GROUP_KEY.replace("{date}", Tool.Format.formatDate(day.getTime(), "yyyyMMdd")).replace("{group_id}", tempid);
			for (String s : ImCache.cache().getStack(key).lrange()) {
				IM.Body body = IM.Body.from(Tool.Json.readTree(s));
				if (body.getDate().before(time) && bodys.size() < pagesize) {
					bodys.add(body);
				}
			}
			day.add(Calendar.DAY_OF_MONTH, -1);
		}
		return bodys;
	}
}
