/*
 * Decides whether a caller may join a group. Unknown groups are refused and groups with no stored
 * password are open; otherwise the MD5 of the given password must match.
 */
package bee.cloud.service.chat.work;

import bee.cloud.ri.mq.IM;
import bee.tool.Tool;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CheckWork implements IM.Check {

	/**
	 * If no IM.Work bean is found, injection is skipped and this DefWork fallback stays in place.
	 */
	@Autowired(required = false)
	private IM.Work work = new DefWork();

	@Override
	public boolean checkJoinGroup(String groupId, String password) {
		IM.Group group = work.getGroup(groupId);
		if (group == null) {
			return false;
		}
		if (Tool.Format.isEmpty(group.getPassword())) {// 没有密码则为开放群，任何人都可加入
			return true;
		}
		return Tool.MD5.encode(password).equals(group.getPassword());
	}
}
