package bee.cloud.ri.mq;

import bee.cloud.engine.db.core.CBase;

import java.util.List;

/**
 * 消息生产者
 * 
 *
 */
public interface Producer {
	
	/**
	 * 发送消息
	 *
	 * @param body 消息体
	 * @return ACK
	 */
	public ACK send(final DataBody body);

	/**
	 * 发送消息
	 * 
	 * @param bean 消息体
	 * @return String 
	 */
	public <T extends CBase> String send(T bean);
	
	/**
	 * 发送消息
	 * 
	 * @param list 消息体
	 * @return String 
	 */
	public <T extends CBase> String send(List<T> list);

}
