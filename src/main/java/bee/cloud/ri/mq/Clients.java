/*
 * Holds static registries of message producers and consumers keyed as "group:topic:tag". Loading
 * the class runs initConsumer, which finds the BeeMQ backend and every Consumer bean, resolves
 * their Msg annotation values, subscribes each through the backend and records it. init() has no
 * body and serves only to force that loading. getConsumer looks consumers up with defaults for
 * missing parts.
 */
package bee.cloud.ri.mq;

import bee.cloud.config.BSystem;
import bee.cloud.core.Msg;
import bee.cloud.core.db.Holder;
import bee.tool.Tool;
import bee.tool.string.Format;

import java.util.HashMap;
import java.util.Map;

/**
 * 消息管理类
 * 
 */
public class Clients {
	private final static Map<String, Producer> producers;
	private final static Map<String, Consumer> consumers;
	/**
	 * Key pattern joining group, topic and tag with colons.
	 */
	private final static String MSG_KEY = "%s:%s:%s";

	// cache
	public static final String TOPIC_CACHE = "cache";
	// elasticsearch
	public static final String TOPIC_ES = "es";
	//add
	public static final String TAG_ADD = "add";
	//update
	public static final String TAG_UPDATE = "update";
	//delete
	public static final String TAG_DELETE = "delete";


	private Clients() {

	}

	public final static void init() {
	}

	static {
		producers = new HashMap<>();
		consumers = new HashMap<>();
		initConsumer();
	}

	/**
	 * Without a BeeMQ bean nothing is subscribed and the consumer registry stays empty.
	 */
	private final static void initConsumer() {
		BeeMQ mq = Holder.self().getBean(BeeMQ.class);
		if (mq == null) {
			Tool.Log.warn("没有可用的消息中间件");
			return;
		}

		Map<String, Consumer> beans = Holder.self().getBeans(Consumer.class);
		if (beans == null) {
			return;
		}
		beans.values().forEach(consumer -> {
			Msg msg = consumer.getClass().getAnnotation(Msg.class);
			if (msg == null) {
				Tool.Log.warn("请为消息者【{}】增加Msg注解后才能生效", consumer.getClass().getName());
				return;
			}

			DataBody body = new DataBody();

			String group = msg.group().trim();
			// A value written as "${mq.group}" is replaced by BSystem.get("mq.group"); other
			// values are used as written after trimming.
			if (group.startsWith("${") && group.endsWith("}")) {
				group = group.substring(2, group.length() - 1);
				group = BSystem.get(group);
			}
			body.setGroupId(group);

			String topic = msg.topic().trim();
			if (topic.startsWith("${") && topic.endsWith("}")) {
				topic = topic.substring(2, topic.length() - 1);
				topic = BSystem.get(topic);
			}
			body.setTopic(topic);

			String tag = msg.tag().trim();
			if (tag.startsWith("${") && tag.endsWith("}")) {
				tag = tag.substring(2, tag.length() - 1);
				tag = BSystem.get(tag);
			}
			body.setTag(tag);

			body.setConsumer(consumer);
			mq.receive(body);

			// Stored under the resolved values, so a later consumer with the same three parts
			// replaces the earlier one.
			String key = String.format(MSG_KEY, group, topic, tag);
			consumers.put(key, consumer);
		});
	}

	public final static void registerProducer(Producer producer) {
		Msg msg = producer.getClass().getAnnotation(Msg.class);
		if (msg == null) {
			Tool.Log.warn("请为生产者【{}】增加Msg注解后才能生效", producer.getClass().getName());
			return;
		}
		// Unlike initConsumer, the raw annotation values are used here, without trimming or
		// placeholder resolution.
		String key = String.format(MSG_KEY, msg.group(), msg.topic(), msg.tag());
		producers.put(key, producer);
	}

	public final static void registerConsumer(Consumer consumer) {
		Msg msg = consumer.getClass().getAnnotation(Msg.class);
		if (msg == null) {
			Tool.Log.warn("请为消息者【{}】增加Msg注解后才能生效", consumer.getClass().getName());
			return;
		}
		String key = String.format(MSG_KEY, msg.group(), msg.topic(), msg.tag());
		consumers.put(key, consumer);
	}

	public final static Consumer getConsumer(String group) {
		return getConsumer(group, null);
	}

	public final static Consumer getConsumer(String group, String topic) {
		return getConsumer(group, topic, null);
	}

	public final static Consumer getConsumer(String group, String topic, String tag) {
		// Missing parts fall back to defaults, so getConsumer("order") looks up "order:default:*".
		if (Format.isEmpty(group))
			group = "default";
		if (Format.isEmpty(topic))
			topic = "default";
		if (Format.isEmpty(tag))
			tag = "*";
		String key = String.format(MSG_KEY, group, topic, tag);
		return consumers.get(key);
	}
}
