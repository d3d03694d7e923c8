/*
 * Keeps a static registry of Before and After processor classes, each described by a BWork
 * annotation, and finds the ones that apply to a request. redister checks the annotation and
 * passes the class to registerAfter or registerBefore, which turn its table and paths into keys:
 * keys holding "=" go to the attribute maps, the rest to the path maps. getAfter and getBefore
 * normalise an Operator's path, collect classes by exact key, "*" suffix or regular expression,
 * and by the table's attributes, store the matches under the path, and return instances sorted by
 * BWork order. Paths that matched nothing are remembered so later lookups return null at once.
 */
package bee.cloud.engine.db;

import bee.cloud.core.db.Holder;
import bee.cloud.core.db.work.After;
import bee.cloud.core.db.work.Before;
import bee.cloud.engine.db.annotation.BWork;
import bee.cloud.engine.db.core.Table;
import bee.cloud.engine.db.relation.TableItem;
import bee.cloud.engine.db.relation.Tables;
import bee.tool.Tool;
import bee.tool.err.BeeException;
import bee.tool.string.Format;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class SqlmapFactory {

	/**
	 * Path or pattern key to its After classes; lookups also add entries under the exact paths
	 * they resolved.
	 */
	private static Map<String, Set<Class<? super After>>> afters = new HashMap<String, Set<Class<? super After>>>();
	/**
	 * getAfter returns null at once for any path in here.
	 */
	private static Set<String> nullAfters = new HashSet<String>(); // 用来标识没注册部分
	/**
	 * Keys of the form name=value, value lowercased at registration, matched against an exact path
	 * or the table's attributes.
	 */
	private static Map<String, Set<Class<? super After>>> aftersAttr = new HashMap<String, Set<Class<? super After>>>();

	/**
	 * The same three maps for Before classes, used by getBefore.
	 */
	private static Map<String, Set<Class<? super Before>>> befores = new HashMap<String, Set<Class<? super Before>>>();
	private static Set<String> nullBefores = new HashSet<String>();
	private static Map<String, Set<Class<? super Before>>> beforesAttr = new HashMap<String, Set<Class<? super Before>>>();

	private SqlmapFactory() {
	}

	private static Set<After> newSortAfterSet() {
		return new TreeSet<>(new Comparator<After>() {
			@Override
			public int compare(After o1, After o2) {
				BWork w1 = o1.getClass().getAnnotation(BWork.class);
				BWork w2 = o2.getClass().getAnnotation(BWork.class);
				// Sorts by BWork order ascending. Equal orders compare as 1, never 0, so the
				// TreeSet keeps every instance and a later-added one goes after those with the
				// same order.
				return w1.order() < w2.order() ? -1 : 1;
			}
		});
	}

	private static Set<Before> newSortBeforeSet() {
		// Same ordering as newSortAfterSet, for Before instances.
		return new TreeSet<>(new Comparator<Before>() {
			@Override
			public int compare(Before o1, Before o2) {
				BWork w1 = o1.getClass().getAnnotation(BWork.class);
				BWork w2 = o2.getClass().getAnnotation(BWork.class);
				return w1.order() < w2.order() ? -1 : 1;
			}
		});
	}

	/** 自动注册前与后置处理类 */
	@SuppressWarnings("unchecked")
	public static void redister(Class<?> clazz) {
		// The annotation is checked before any registration. After is tested first, so a class
		// implementing both registers only as After; one implementing neither is only logged.
		BWork work = clazz.getAnnotation(BWork.class);
		if (work == null) {
			throw new BeeException("请为%s指定Annotation[BWork].", clazz.getName());
		}
		if (After.class.isAssignableFrom(clazz)) {
			SqlmapFactory.registerAfter((Class<After>) clazz);
		} else if (Before.class.isAssignableFrom(clazz)) {
			SqlmapFactory.registerBefore((Class<Before>) clazz);
		} else {
			Tool.Log.warn("{}未实现After或Before接口", clazz.getName());
		}
	}

	/** 根据BWork注解生成处理路径 */
	public static Set<String> toPath(BWork work) {
		String uri = null;
		// Table.class counts as no table given: a real class gives that table's uri, otherwise a
		// non-empty tableName, lowercased, is used.
		if (!Table.class.equals(work.table())) {
			TableItem tbitem = Tables.getTableItem(work.table());
			if (tbitem != null && tbitem.qtable != null) {
				uri = tbitem.qtable.uri;
			}
		} else if (Tool.noEmpty(work.tableName())) {
			uri = work.tableName().toLowerCase();
		}
		// Without a table uri the paths are used as written.
		if (Format.isEmpty(uri)) {
			return Format.arrToSet(work.path());
		}

		Set<String> paths = new HashSet<String>();
		for (String path : work.path()) {
			if (Format.isEmpty(path)) {
				continue;
			}
			path = path.trim().replace("\\.|_|\\\\", "/");
			// Each path is prefixed with the uri, adding a slash when missing: uri "user" and path
			// "add" give "user/add".
			paths.add(uri + (path.startsWith("/") ? "" : "/") + path);
		}
		// With a table but no usable path, the processor applies to the table uri itself.
		if (paths.isEmpty()) {
			paths.add(uri);
		}
		return paths;
	}

	/** 注册后置处理类 */
	public static void registerAfter(Class<? super After> after) {
		BWork work = after.getAnnotation(BWork.class);
		Set<String> paths = SqlmapFactory.toPath(work);
		for (String id : paths) {
			if (Format.isEmpty(id)) {
				continue;
			}
			// The leading slash is dropped so keys line up with the slash-free paths getAfter
			// builds.
			if (id.startsWith("/")) {
				id = id.substring(1);
			}
			// An "=" after the first character makes an attribute key. Only the value is trimmed
			// and lowercased and further "=" parts are dropped, so "Type=PNG " is stored as
			// "Type=png".
			if (id.indexOf("=") > 0) {
				String[] tmp = id.split("=", -1);
				String key = tmp[0] + "=" + tmp[1].trim().toLowerCase();
				if (!SqlmapFactory.aftersAttr.containsKey(key)) {
					SqlmapFactory.aftersAttr.put(key, new HashSet<Class<? super After>>());
				}
				SqlmapFactory.aftersAttr.get(key).add(after);
			} else {
				// 处理正则和通用
				String key = id.trim().replaceAll("(\\w)\\.(\\w)", "$1/$2");
				// The key just built turns dots between word characters into slashes, so
				// "user.add" becomes "user/add". Each key holds a set, so one class registered
				// twice under a key is stored once.
				if (!SqlmapFactory.afters.containsKey(key)) {
					SqlmapFactory.afters.put(key, new HashSet<Class<? super After>>());
				}
				SqlmapFactory.afters.get(key).add(after);
			}
		}
		Tool.Log.info("registerAfter:" + after.getName() + "，" + Format.setToStr(paths));
	}

	/** 注册前置处理类 */
	public static void registerBefore(Class<? super Before> before) {
		// Mirror of registerAfter, filling befores and beforesAttr.
		BWork work = before.getAnnotation(BWork.class);
		Set<String> paths = SqlmapFactory.toPath(work);
		for (String id : paths) {
			if (Format.isEmpty(id)) {
				continue;
			}
			if (id.startsWith("/")) {
				id = id.substring(1);
			}
			if (id.indexOf("=") > 0) {
				String[] tmp = id.split("=", -1);
				String key = tmp[0] + "=" + tmp[1].trim().toLowerCase();
				if (!SqlmapFactory.beforesAttr.containsKey(key)) {
					SqlmapFactory.beforesAttr.put(key, new HashSet<Class<? super Before>>());
				}
				SqlmapFactory.beforesAttr.get(key).add(before);
			} else {
				// 处理正则和通用
				String key = id.trim().replaceAll("(\\w)\\.(\\w)", "$1/$2");
				if (!SqlmapFactory.befores.containsKey(key)) {
					SqlmapFactory.befores.put(key, new HashSet<Class<? super Before>>());
				}
				SqlmapFactory.befores.get(key).add(before);
			}
		}
		Tool.Log.info("registerBefore:" + before.getName() + "，" + Format.setToStr(paths));
	}

	private static String toPath(String uri) {
		// 处理正则和通用
		String nuri = uri;

		// Dots become slashes, "'s" is removed, a "$" before a slash is removed and a trailing "$"
		// is cut, so "user.list$" becomes "user/list".
		nuri = nuri.replaceAll("\\.", "/").replace("'s", "").replace("$/", "/");
		if (nuri.endsWith("$")) {
			nuri = nuri.substring(0, nuri.length() - 1).trim();
		}
		return nuri;
	}

	/**
	 * 获取后置处理类
	 * 
	 * @param operator
	 *            Operator
	 * @return 后置处理实例化
	 */
	public static Set<After> getAfter(SqlMap.Operator operator) {
		String path = SqlmapFactory.toPath(operator.getPath());
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		// A path already known to have no processors gives null, not an empty set.
		if (SqlmapFactory.nullAfters.contains(path)) {
			return null;
		}

		Set<Class<? super After>> setClass = new HashSet<Class<? super After>>();
		// Exact entries come first; they include matches stored by earlier lookups of the same
		// path.
		if (SqlmapFactory.afters.containsKey(path)) {
			SqlmapFactory.afters.get(path).forEach((clazz) -> {
				setClass.add(clazz);
			});
		}

		// When the path is itself an attribute key, only that key's classes are added and the path
		// is recorded on the operator; otherwise patterns and table attributes are tried.
		if (!SqlmapFactory.aftersAttr.containsKey(path)) {
			Set<Class<? super After>> tmp = new HashSet<Class<? super After>>();
			Iterator<?> iterator = SqlmapFactory.afters.entrySet().iterator();
			while (iterator.hasNext()) {
				// 匹配正则
				@SuppressWarnings("unchecked")
				Map.Entry<String, Set<Class<? super After>>> entry = (Map.Entry<String, Set<Class<? super After>>>) iterator.next();
				String key = entry.getKey();
				if (key.startsWith("*") && path.endsWith(key.substring(1)) || (!key.startsWith("*") && path.matches(key))) {
					tmp.addAll(entry.getValue());
					entry.getValue().forEach((clazz) -> {
						setClass.add(clazz);
					});
				}
			}
			if (!tmp.isEmpty()) {
				// Pattern matches are stored under the exact path.
				SqlmapFactory.afters.put(path, tmp);
			}

			// 匹配字段属性
			if (operator.qtable != null && operator.qtable.attrs != null && !operator.qtable.attrs.isEmpty()) {
				for (Map.Entry<String, String> entry : operator.qtable.attrs.entrySet()) {
					// Each table attribute becomes name=value with the value lowercased, matching
					// how attribute keys were registered.
					String key = entry.getKey() + "=" + String.valueOf(entry.getValue()).toLowerCase();
					String okey = SqlmapFactory.containKey(key, SqlmapFactory.aftersAttr.keySet());
					if (!SqlmapFactory.aftersAttr.containsKey(key) && okey == null) {
						continue;
					}
					// The key found by containKey is preferred over the exact key; its classes
					// replace whatever is stored under the path.
					Set<Class<? super After>> tafter = SqlmapFactory.aftersAttr.get(okey != null ? okey : key);
					SqlmapFactory.afters.put(path, tafter);
					SqlmapFactory.afters.get(path).forEach((clazz) -> {
						setClass.add(clazz);
					});
				}
			}
			// Only a lookup that found nothing at all marks the path as empty.
			if (setClass.isEmpty()) {
				// 注册为无注解场景
				SqlmapFactory.nullAfters.add(path);
			}
		} else {
			// 赋值给请求对象
			operator.attr = path;
			SqlmapFactory.aftersAttr.get(path).forEach((clazz) -> {
				setClass.add(clazz);
			});
		}

		// Every matched class gets a new instance from Holder.newInstance, sorted by BWork order.
		Set<After> sets = newSortAfterSet();
		setClass.forEach((clazz) -> {
			sets.add((After) Holder.newInstance(clazz));
		});
		return sets;
	}

	/**
	 * 获取前置处理类
	 * 
	 * @param operator
	 *            Operator
	 * @return 前置处理实例化
	 */
	public static Set<Before> getBefore(SqlMap.Operator operator) {
		// Same lookup as getAfter over the Before maps.
		String path = SqlmapFactory.toPath(operator.getPath());
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		if (SqlmapFactory.nullBefores.contains(path)) {
			return null;
		}

		Set<Class<? super Before>> setClass = new HashSet<Class<? super Before>>();
		if (SqlmapFactory.befores.containsKey(path)) {
			SqlmapFactory.befores.get(path).forEach((clazz) -> {
				setClass.add(clazz);
			});
		}

		if (!SqlmapFactory.beforesAttr.containsKey(path)) {
			Set<Class<? super Before>> tmp = new HashSet<Class<? super Before>>();
			Iterator<?> iterator = SqlmapFactory.befores.entrySet().iterator();
			while (iterator.hasNext()) {
				// 匹配正则
				@SuppressWarnings("unchecked")
				Map.Entry<String, Set<Class<? super Before>>> entry = (Map.Entry<String, Set<Class<? super Before>>>) iterator.next();
				String key = entry.getKey();
				if (key.startsWith("*") && path.endsWith(key.substring(1)) || (!key.startsWith("*") && path.matches(key))) {
					tmp.addAll(entry.getValue());
					entry.getValue().forEach((clazz) -> {
						setClass.add(clazz);
					});
				}
			}
			if (!tmp.isEmpty()) {
				SqlmapFactory.befores.put(path, tmp);
			}

			// 匹配字段属性
			if (operator.qtable != null && operator.qtable.attrs != null && !operator.qtable.attrs.isEmpty()) {
				for (Map.Entry<String, String> entry : operator.qtable.attrs.entrySet()) {
					String key = entry.getKey() + "=" + String.valueOf(entry.getValue()).toLowerCase();
					String okey = SqlmapFactory.containKey(key, SqlmapFactory.beforesAttr.keySet());
					if (!SqlmapFactory.beforesAttr.containsKey(key) && okey == null) {
						continue;
					}

					Set<Class<? super Before>> tbefore = SqlmapFactory.beforesAttr.get(okey != null ? okey : key);
					SqlmapFactory.befores.put(path, tbefore);
					SqlmapFactory.befores.get(path).forEach((clazz) -> {
						setClass.add(clazz);
					});
				}
			}
			if (setClass.isEmpty()) {
				// 注册为无注解场景
				SqlmapFactory.nullBefores.add(path);
			}
		} else {
			// 赋值给请求对象
			operator.attr = path;
			SqlmapFactory.beforesAttr.get(path).forEach((clazz) -> {
				setClass.add(clazz);
			});
		}

		Set<Before> sets = newSortBeforeSet();
		setClass.forEach((clazz) -> {
			sets.add((Before) Holder.newInstance(clazz));
		});
		return sets;
	}

	/**
	 * The first stored key with the same name, compared case-insensitively, whose value matches is
	 * returned. A value of "*" matches anything, "%x" means ends with x, "x%" means starts with x,
	 * and anything else is a regular expression. If no key matches, null is returned.
	 */
	private static String containKey(String key, Set<String> keys) {
		String[] keyParts = key.split("=", -1);
		// Keys are tried in the set's iteration order and the first match wins.
		for (String setKey : keys) {
			String[] setParts = setKey.split("=", -1);
			// Names match ignoring case; values are compared as given, and stored values were
			// lowercased at registration.
			if (!setParts[0].equalsIgnoreCase(keyParts[0])) {
				continue;
			}
			if (setParts[1].equals("*")) {
				return setKey;
			} else if (setParts[1].startsWith("%")) {
				if (keyParts[1].endsWith(setParts[1].substring(1))) {
					return setKey;
				}
			} else if (setParts[1].endsWith("%")) {
				// The prefix ends at the first "%", so stored "ima%" matches "image".
				if (keyParts[1].startsWith(setParts[1].substring(0, setParts[1].indexOf("%")))) {
					return setKey;
				}
			} else if (keyParts[1].matches(setParts[1])) {
				return setKey;
			}
		}
		return null;
	}
}
