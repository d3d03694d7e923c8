package bee.cloud.ri.mq;

/**
 * 发送消息的数据封装类
 * 
 */
public class SendBody extends DataBody {

}
