/*
 * Adds a raw byte payload, stored and returned by the accessors without copying.
 */
package bee.cloud.ri.mq;

/**
 * 单条消息：在 Body 的组、主题、标签之外带一条消息内容
 */
public class DataBody extends Body {

	private byte[] body;

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}
}
