package bee.cloud.ri.mq;

/**
 * 替身：bee 框架收到的消息 bee.cloud.ri.mq.MsgBody。
 */
public class MsgBody {
	private final byte[] body;

	public MsgBody(byte[] body) {
		this.body = body;
	}

	public byte[] getBody() {
		return body;
	}
}
