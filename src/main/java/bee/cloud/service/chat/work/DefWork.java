/*
 * Fallback IM.Work that supplies no data. getUser and getUsers return null. getCurUserId and
 * pullMessageByTempId always throw a BeeException with code 511 through check, so their trailing
 * return null is never reached.
 */
package bee.cloud.service.chat.work;

import bee.cloud.ri.mq.IM;
import bee.tool.err.BeeException;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefWork extends ImWork {
	// ********************** 用户管理 **********************
	@Override
	public IM.User getUser(String userId) {
		return null;
	}

	@Override
	public Map<String, IM.User> getUsers(Set<String> userIds) {
		return null;
	}

	@Override
	public String getCurUserId() {
		check();
		return null;
	}
	// ********************** 其它 **********************

	@Override
	public List<IM.Body> pullMessageByTempId(String tempid, Date time, int pagesize) {
		check();
		return null;
	}

	// ********************** 以下为私有方法 **********************
	private void check() {
		throw new BeeException("消息业务系统未实现该功能！").setCode(511);
	}
}
