package bee.cloud.ri.mq;

import bee.cloud.core.Msg;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Component;

/**
 * A test's own @Msg consumer bean for ClientsTest: the topic is read from the system settings (${…}).
 */
@Component
@Msg(group = "t4group", topic = "${spring.application.name}", tag = " t4tag ")
public class T4Consumer implements Consumer {

	/**
	 * Read and cleared by ClientsTest; copy-on-write lists stay consistent if delivery runs on
	 * another thread.
	 */
	final List<MsgBody> received = new CopyOnWriteArrayList<>();
	final List<List<MsgBody>> batches = new CopyOnWriteArrayList<>();

	@Override
	public void message(MsgBody body) {
		received.add(body);
	}

	@Override
	public void message(List<MsgBody> bodys) {
		batches.add(bodys);
	}
}
