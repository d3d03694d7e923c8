/*
 * Message as handed to a consumer: id, group, topic, tag and raw payload bytes as mutable
 * properties, with the array not copied. Unlike DataBody it does not extend Body, so it carries no
 * consumer.
 */
package bee.cloud.ri.mq;

/**
 * 消费者收到的消息
 */
public class MsgBody {

	private String msgId;
	private String groupId;
	private String topic;
	private String tag;
	private byte[] body;

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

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
