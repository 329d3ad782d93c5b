package bee.cloud.ri.mq;

/**
 * 替身：bee 框架发出的消息 bee.cloud.ri.mq.DataBody。
 */
public class DataBody {
	private String groupId;
	private String topic;
	private String tag;
	private byte[] body;

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}
}
