package bee.cloud.service.websocket;

import bee.cloud.core.Msg;
import bee.cloud.ri.mq.Consumer;
import bee.cloud.ri.mq.IM;
import bee.cloud.ri.mq.MsgBody;
import bee.tool.Tool;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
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
		if (!Tool.Format.isEmpty(ib.getTo())) {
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

}
