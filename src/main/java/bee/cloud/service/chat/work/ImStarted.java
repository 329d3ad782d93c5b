/*
 * After startup, clears the online-user records for IM.SID, but only when ImCache provides a
 * cache.
 */
package bee.cloud.service.chat.work;

import bee.cloud.ri.mq.IM;
import bee.cloud.service.core.Started;

import org.springframework.stereotype.Service;

/** 启动项目之后执行的业务 */
@Service
public class ImStarted implements Started {
	@Override
	public void go() {
		if (ImCache.cache() != null) {
			ImCache.UserCache.clearOnlineUser(IM.SID);
		}
	}
}
