/*
 * Consumes IM messages delivered to every node from the queue and passes them to clients connected
 * here. Each body is parsed once; messages whose sid equals IM.SID are dropped, commands go to
 * CmdWork, and others are sent to each listed recipient or broadcast. Static getters resolve the
 * @Msg placeholders through Spring's Environment.
 */
package bee.cloud.service.chat;

import bee.cloud.core.Bee;
import bee.cloud.core.Msg;
import bee.cloud.ri.mq.Consumer;
import bee.cloud.ri.mq.IM;
import bee.cloud.ri.mq.MsgBody;
import bee.cloud.service.chat.work.CmdWork;
import bee.tool.Tool;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
@Msg(group = "${mq.im.group:im}", topic = "${mq.im.topic:chat}", tag = "imt", isBroadcast = true)
public class IMConsumer implements Consumer {

	@Autowired
	private IM im;

	@Override
	public void message(MsgBody body) {
		IM.Body ib = Tool.Json.readValue(body.getBody(), IM.Body.class);
		if (IM.SID.equals(ib.getSid())) {
			return;
		}
		if (IM.TYPE.CMD.equals(ib.getType())) {// 指令交给指令处理器
			// The body is parsed again as CmdBody so the command handler gets its own fields.
			CmdWork.execute(Tool.Json.readValue(body.getBody(), IM.CmdBody.class));
			return;
		}
		if (!Tool.Format.isEmpty(ib.getTo())) {
			// The recipient list is comma-separated: "a,b" sends twice, reusing ib with its target
			// overwritten, and ids without a local client are skipped.
			for (String to : ib.getTo().split(",")) {
				if (im.hasClient(to)) {// im.send会尝试relay关联服务器，导致循环，所有改成如下方式
					ib.setTo(to);
					im.send(ib);
				}
			}
		} else {
			im.broadcast(ib);
		}
	}

	@Override
	public void message(List<MsgBody> bodys) {
		bodys.forEach((mb) -> {
			message(mb);
		});
	}

	/** 取@Msg中的配置值，占位符从配置中解析 */
	private static String value(String value) {
		// A placeholder such as ${mq.im.group:im} yields the configured value, or "im" when the
		// key is unset.
		return Bee.getBean(Environment.class).resolvePlaceholders(value);
	}

	public static String getGroup() {
		return value(IMConsumer.class.getAnnotation(Msg.class).group());
	}

	public static String getTopic() {
		return value(IMConsumer.class.getAnnotation(Msg.class).topic());
	}

	public static String getTag() {
		return value(IMConsumer.class.getAnnotation(Msg.class).tag());
	}

}
