/*
 * Plain holder with both a no-argument constructor plus setters and a full constructor, so it can
 * be built at once or filled property by property.
 */
package bee.cloud.ri.mq;

/**
 * 发送消息的回执：发送状态和消息ID（批量发送时为各条消息ID，以逗号分隔）
 */
public class ACK {

	private Status status;
	private String msgId;

	public ACK() {
	}

	public ACK(Status status, String msgId) {
		this.status = status;
		this.msgId = msgId;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
}
