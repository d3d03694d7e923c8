/*
 * Outcome codes for a message send, from success to timeouts.
 */
package bee.cloud.ri.mq;

public enum Status {
	
	/**
	 * 发送成功
	 */
	SEND_OK,
	
	/**
	 * 刷盘超时
	 */
	FLUSH_DISK_TIMEOUT,
	
	/**
	 * 刷新到从节点的时候超时
	 */
	FLUSH_SLAVE_TIMEOUT,
	
	/**
	 * 获取topic对应的分区信息不在线
	 */
	SLAVE_NOT_AVAILABLE
}
