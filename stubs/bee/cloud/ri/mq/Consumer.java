package bee.cloud.ri.mq;

import java.util.List;

/**
 * 替身：bee 框架的消息消费者 bee.cloud.ri.mq.Consumer，带 @Msg 的 bean 由 BeeMQ 订阅。
 */
public interface Consumer {
	void message(MsgBody body);

	void message(List<MsgBody> bodys);
}
