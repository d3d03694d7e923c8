/*
 * Returns one instance per class: from the registered Holder when Holder.self() finds one,
 * otherwise from a local cache.
 */
package bee.tool.ooc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import bee.cloud.core.db.Holder;
import bee.tool.Tool;

/**
 * 全局Bean容器：委托给已注册的 Holder；Holder 未注册时按无参构造创建并缓存单例
 */
public class Bean {
	public static final Bean bean = new Bean();
	private final Map<Class<?>, Object> local = new ConcurrentHashMap<>();

	@SuppressWarnings("unchecked")
	public <T> T getBean(Class<T> clazz) {
		Holder holder = Holder.self();
		if (holder != null) return holder.getBean(clazz);
		// The holder is checked on every call, so the cache is used only while no holder exists;
		// each class is created at most once.
		return (T) local.computeIfAbsent(clazz, Tool::newInstance);
	}
}
