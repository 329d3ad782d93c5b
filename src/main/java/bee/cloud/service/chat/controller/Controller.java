/*
 * Shared base of the chat controllers: holds an optionally injected IM.Work, falling back to
 * DefWork, and shows the API only when an IM.On and a non-DefWork worker are both wired.
 */
package bee.cloud.service.chat.controller;

import bee.cloud.ri.mq.IM;
import bee.cloud.service.chat.work.DefWork;
import bee.cloud.service.core.ShowApi;

import org.springframework.beans.factory.annotation.Autowired;

abstract class Controller extends ShowApi {

	// IM中转工作者，需要额外实现IM.Work
	@Autowired(required = false)
	protected IM.Work work = new DefWork();// 默认的工作者什么也不干
	// 上线事件处理，需要额外实现IM.On
	@Autowired(required = false)
	private IM.On on;

	@Override
	public boolean isShow() {
		if (on == null || work instanceof DefWork)
			return false;
		return true;
	}
}
