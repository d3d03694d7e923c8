/*
 * Mutable holder of the group, topic and tag that address a message. DataBody extends it with a
 * payload, and the consumer field matters only when the body is used to subscribe.
 */
package bee.cloud.ri.mq;

/**
 * 消息体基类：消息组、主题、标签，订阅时还带上消费者
 */
public class Body {

	private String groupId;
	private String topic;
	private String tag;
	private Consumer consumer;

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

	/**
	 * 订阅（BeeMQ.receive）时处理消息的消费者，发送时不用
	 */
	public Consumer getConsumer() {
		return consumer;
	}

	public void setConsumer(Consumer consumer) {
		this.consumer = consumer;
	}
}
