package bee.cloud.ri.mq;

import java.util.List;

/**
 * Service消息消费者
 * 
 *
 */
public interface Consumer {

	/**
	 * 消息处理类
	 * 
	 * @param body 消息体
	 */
	void message(MsgBody body);
	
	/**
	 * 消息处理类
	 * 
	 * @param bodys 消息体
	 */
	void message(List<MsgBody> bodys);
}
