/*
 * Relies on the started context having subscribed T4Consumer through Clients. It checks the lookup
 * by group, topic and tag, then sends a single message, a batch and a broadcast through the BeeMQ
 * bean and reads what the consumer recorded. Assertions come straight after each send, so delivery
 * is expected to be complete when send returns. The second test registers consumers by hand: one
 * without @Msg stays unregistered.
 */
package bee.cloud.ri.mq;

import static org.junit.jupiter.api.Assertions.*;

import bee.cloud.core.Msg;
import bee.cloud.core.db.Holder;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * MQ produce and consume: the started service subscribes each @Msg Consumer bean through
 * Clients.init (BeeStarter); messages sent through the BeeMQ bean reach the test's own consumer.
 */
@SpringBootTest(classes = bee.cloud.boot.BeeApplication.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
class ClientsTest {

	/**
	 * The autowired bean is expected to be the very instance Clients holds (assertSame).
	 */
	@Autowired
	T4Consumer consumer;

	/**
	 * Addresses group t4group, topic bee-cloud and the given tag, the values T4Consumer's
	 * registration resolves to.
	 */
	static DataBody body(String tag, String text) {
		DataBody body = new DataBody();
		body.setGroupId("t4group");
		body.setTopic("bee-cloud");
		body.setTag(tag);
		body.setBody(text.getBytes(StandardCharsets.UTF_8));
		return body;
	}

	@Test
	void consumerBeanSubscribedAndReceives() {
		// group/topic/tag as Clients registered them: trimmed, ${spring.application.name} resolved
		assertSame(consumer, Clients.getConsumer("t4group", "bee-cloud", "t4tag"));
		// A lookup by group alone finds nothing for t4group, while T4Other, whose @Msg names only
		// a group, is found that way.
		assertNull(Clients.getConsumer("t4group"));

		BeeMQ mq = Holder.self().getBean(BeeMQ.class);
		// Cleared so deliveries from earlier runs do not count.
		consumer.received.clear();
		ACK ack = mq.send(body("t4tag", "消息一"));
		assertEquals(Status.SEND_OK, ack.getStatus());
		assertEquals(1, consumer.received.size());
		MsgBody got = consumer.received.get(0);
		// The id in the ACK must equal the id of the delivered message.
		assertEquals(ack.getMsgId(), got.getMsgId());
		assertEquals("消息一", new String(got.getBody(), StandardCharsets.UTF_8));
		assertEquals("t4tag", got.getTag());

		DataBodys many = new DataBodys();
		many.setGroupId("t4group");
		many.setTopic("bee-cloud");
		many.setTag("t4tag");
		many.addBody("a".getBytes());
		many.addBody("b".getBytes());
		consumer.batches.clear();
		// Two bodies sent as one DataBodys arrive as a single list call, in order, so "b" is
		// second.
		mq.send(many);
		assertEquals(1, consumer.batches.size());
		List<MsgBody> batch = consumer.batches.get(0);
		assertEquals("b", new String(batch.get(1).getBody()));

		consumer.received.clear();
		mq.broadcast(body("t4tag", "all"));
		// With one subscribed consumer, a broadcast is delivered exactly once.
		assertEquals(1, consumer.received.size());
	}

	@Test
	void registerNeedsMsgAnnotation() {
		// An anonymous consumer with no @Msg is expected not to be registered, not even under the
		// default group, topic and tag.
		Clients.registerConsumer(new Consumer() {
			public void message(MsgBody body) {
			}

			public void message(List<MsgBody> bodys) {
			}
		});
		assertNull(Clients.getConsumer(Msg.DefaultGroup, Msg.DefaultTopic, Msg.DefaultTag));
		T4Other other = new T4Other();
		Clients.registerConsumer(other);
		assertSame(other, Clients.getConsumer("t4other"));
	}

	/**
	 * Only the group is given; topic and tag are left to their defaults.
	 */
	@Msg(group = "t4other")
	static class T4Other implements Consumer {
		public void message(MsgBody body) {
		}

		public void message(List<MsgBody> bodys) {
		}
	}
}
