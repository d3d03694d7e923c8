/*
 * Routes messages in-process only: there is no broker and no persistence, every delivery runs on
 * the caller's thread, and an exception from a consumer is logged and swallowed. `send` returns
 * `SEND_OK` even when the message is only parked. A blank group or topic counts as "default", a
 * blank subscription tag acts as a wildcard, and round-robin turns are kept per group:topic
 * regardless of tag.
 */
package bee.cloud.ri.mq;

import bee.tool.Tool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * 替身：代替消息中间件（BeeMQ 的实现），本机无消息服务器可用。
 * 进程内的消息转发：receive 按组、主题、标签登记消费者；
 * send 交给其中一个匹配的消费者（轮流），无匹配的消费者时先保存，待匹配的消费者登记后再交付；
 * broadcast 交给当时所有匹配的消费者。消息在发送线程中同步交付。
 */
@Component("beeMQ")
public class LocalBeeMQ implements BeeMQ {

	private static final String DEFAULT_GROUP = "default";
	private static final String DEFAULT_TOPIC = "default";
	private static final String ALL_TAG = "*";

	/** 已登记的订阅（带消费者的 Body） */
	private final List<Body> subscribers = new ArrayList<>();
	/** 尚无消费者接收的消息 */
	private final List<Pending> pendings = new ArrayList<>();
	/** 组:主题 → 下一次轮到的消费者序号 */
	private final Map<String, Integer> turns = new ConcurrentHashMap<>();

	@Override
	public ACK send(final DataBody body) {
		final MsgBody msg = toMsg(body, body.getBody(), newId());
		final Consumer consumer = next(body, msg, null);
		if (consumer != null) {
			deliver(consumer, msg);
		}
		return new ACK(Status.SEND_OK, msg.getMsgId());
	}

	@Override
	public ACK send(final DataBodys bodys) {
		final List<MsgBody> msgs = new ArrayList<>();
		final StringBuilder ids = new StringBuilder();
		if (bodys.getBody() != null) {
			for (byte[] bt : bodys.getBody()) {
				MsgBody msg = toMsg(bodys, bt, newId());
				msgs.add(msg);
				ids.append(ids.length() > 0 ? "," : "").append(msg.getMsgId());
			}
		}
		final Consumer consumer = next(bodys, null, msgs);
		if (consumer != null) {
			deliver(consumer, msgs);
		}
		return new ACK(Status.SEND_OK, ids.toString());
	}

	@Override
	public ACK broadcast(final DataBody body) {
		final String msgId = newId();
		final List<Consumer> consumers = new ArrayList<>();
		synchronized (this) {
			for (Body sub : subscribers) {
				if (matches(sub, body)) {
					consumers.add(sub.getConsumer());
				}
			}
		}
		// 每个消费者各得一份消息
		consumers.forEach(consumer -> deliver(consumer, toMsg(body, body.getBody(), msgId)));
		return new ACK(Status.SEND_OK, msgId);
	}

	@Override
	public void receive(Body body) {
		final List<Pending> matched = new ArrayList<>();
		synchronized (this) {
			subscribers.add(body);
			final Iterator<Pending> it = pendings.iterator();
			while (it.hasNext()) {
				Pending pending = it.next();
				if (matches(body, pending.route)) {
					matched.add(pending);
					it.remove();
				}
			}
		}
		Tool.Log.info("消息订阅：组【{}】主题【{}】标签【{}】消费者【{}】", body.getGroupId(), body.getTopic(), body.getTag(),
				body.getConsumer().getClass().getName());
		matched.forEach(pending -> {
			if (pending.msgs != null) {
				deliver(body.getConsumer(), pending.msgs);
			} else {
				deliver(body.getConsumer(), pending.msg);
			}
		});
	}

	/**
	 * 轮流取一个匹配的消费者；没有时把消息存入待交付列表并返回 null
	 */
	private synchronized Consumer next(Body route, MsgBody msg, List<MsgBody> msgs) {
		final List<Consumer> consumers = new ArrayList<>();
		for (Body sub : subscribers) {
			if (matches(sub, route)) {
				consumers.add(sub.getConsumer());
			}
		}
		if (consumers.isEmpty()) {
			// 路由信息另存一份，发送方之后改动 body 不影响待交付的消息
			final Body copy = new Body();
			copy.setGroupId(route.getGroupId());
			copy.setTopic(route.getTopic());
			copy.setTag(route.getTag());
			pendings.add(new Pending(copy, msg, msgs));
			return null;
		}
		final String key = group(route.getGroupId()) + ":" + topic(route.getTopic());
		final int turn = turns.getOrDefault(key, 0);
		turns.put(key, turn + 1 >= consumers.size() ? 0 : turn + 1);
		return consumers.get(turn % consumers.size());
	}

	/**
	 * 组、主题相同，订阅标签为 * 或与消息标签相同时匹配
	 */
	private static boolean matches(Body sub, Body route) {
		if (!group(sub.getGroupId()).equals(group(route.getGroupId())))
			return false;
		if (!topic(sub.getTopic()).equals(topic(route.getTopic())))
			return false;
		final String tag = sub.getTag() == null || sub.getTag().trim().isEmpty() ? ALL_TAG : sub.getTag().trim();
		return ALL_TAG.equals(tag) || tag.equals(route.getTag() == null ? null : route.getTag().trim());
	}

	private static String group(String group) {
		return group == null || group.trim().isEmpty() ? DEFAULT_GROUP : group.trim();
	}

	private static String topic(String topic) {
		return topic == null || topic.trim().isEmpty() ? DEFAULT_TOPIC : topic.trim();
	}

	private static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static MsgBody toMsg(Body route, byte[] bt, String msgId) {
		final MsgBody msg = new MsgBody();
		msg.setMsgId(msgId);
		msg.setGroupId(route.getGroupId());
		msg.setTopic(route.getTopic());
		msg.setTag(route.getTag());
		msg.setBody(bt);
		return msg;
	}

	private static void deliver(Consumer consumer, MsgBody msg) {
		try {
			consumer.message(msg);
		} catch (Exception e) {
			Tool.Log.error("消息【{}】处理失败：{}", msg.getMsgId(), e.getMessage());
		}
	}

	private static void deliver(Consumer consumer, List<MsgBody> msgs) {
		try {
			consumer.message(msgs);
		} catch (Exception e) {
			Tool.Log.error("批量消息（{}条）处理失败：{}", msgs.size(), e.getMessage());
		}
	}

	/** 待交付的消息：单条为 msg，批量为 msgs */
	private static class Pending {
		private final Body route;
		private final MsgBody msg;
		private final List<MsgBody> msgs;

		private Pending(Body route, MsgBody msg, List<MsgBody> msgs) {
			this.route = route;
			this.msg = msg;
			this.msgs = msgs;
		}
	}
}
