/*
 * Caches TableItem per class and per QTable. Class items are built in the synchronized init. A
 * building set makes a TableItem constructor that asks for a class still under construction get
 * null instead of recursing. A failed build is logged, not cached, and returns null, so a later
 * call tries again.
 */
package bee.cloud.engine.db.relation;

import bee.cloud.engine.config.sqlmap.QTable;
import bee.tool.Tool;

import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 表信息（TableItem）缓存：按类及按 QTable 保存
 *
 */
public final class Tables {

	private Tables() {
	}

	// 按类缓存
	private static final Map<Class<?>, TableItem> classItems = new ConcurrentHashMap<>();

	// 按QTable缓存
	private static final Map<QTable, TableItem> qtableItems = new ConcurrentHashMap<>();

	// 正在构造的类：TableItem 构造中会查询本类，此时不再重复构造
	private static final Set<Class<?>> building = Collections.synchronizedSet(new HashSet<>());

	/**
	 * 获取类对应的表信息，未缓存的非抽象类即时初始化；正在初始化或初始化失败时返回null
	 */
	public static TableItem getTableItem(Class<?> clazz) {
		if (clazz == null) {
			return null;
		}
		TableItem item = classItems.get(clazz);
		// holdsLock limits the null answer to the thread inside init; another thread goes on to
		// init, waits for the lock and then finds the cached item. Abstract classes are never
		// built.
		if (item != null || (building.contains(clazz) && Thread.holdsLock(Tables.class)) || Modifier.isAbstract(clazz.getModifiers())) {
			return item;
		}
		return init(clazz);
	}

	/**
	 * 获取QTable对应的表信息，未缓存时创建
	 */
	public static TableItem getTableItem(QTable qtable) {
		if (qtable == null) {
			return null;
		}
		TableItem item = qtableItems.get(qtable);
		if (item != null) {
			return item;
		}
		try {
			item = new TableItem(qtable);
			qtableItems.put(qtable, item);
		} catch (Exception e) {
			Tool.Log.error("表[{}]信息初始化失败", qtable.name);
			Tool.Log.error(e);
		}
		return item;
	}

	/**
	 * 初始化类对应的表信息并缓存；失败时返回null
	 */
	public static synchronized TableItem init(Class<?> clazz) {
		if (clazz == null) {
			return null;
		}
		// building.add fails only while this class is mid-construction, and the call then returns
		// null because the class is not cached yet.
		if (classItems.containsKey(clazz) || !building.add(clazz)) {
			return classItems.get(clazz);
		}
		try {
			TableItem item = new TableItem(clazz);
			classItems.put(clazz, item);
			return item;
		} catch (Exception e) {
			Tool.Log.error("类[{}]的表信息初始化失败", clazz.getName());
			Tool.Log.error(e);
			return null;
		} finally {
			// Runs on success and failure alike, so a failed class can be retried.
			building.remove(clazz);
		}
	}
}
