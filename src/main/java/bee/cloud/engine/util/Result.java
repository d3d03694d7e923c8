/*
 * A HashMap of query output that keeps three stores: public entries, a private inner Result for
 * values not meant for output, and oldIds holding ids in their plain form after encryption.
 * Lookups go through oldIds, then inner, then the public entries, and fall back to the public
 * "data" value when a key is missing. Storing a child Result links it to this one as parent and
 * moves its dictionaries up to the root. Other values are scanned for dictionaries, and configured
 * "_id" keys are encrypted. Typed accessors read an entry and convert it to CBase, CommTable or a
 * given class, either by cloning or by a JSON round trip.
 */
package bee.cloud.engine.util;

import bee.cloud.config.BConfig;
import bee.cloud.core.Bee;
import bee.cloud.core.db.BusinessManage;
import bee.cloud.core.db.Holder;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.db.CommTable;
import bee.cloud.engine.db.SqlMap;
import bee.cloud.engine.db.core.CBase;
import bee.tool.Tool;
import bee.tool.string.Format;
import bee.tool.string.Security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Result extends HashMap<String, Object> {

	/**
	 * Fallback key: get returns this entry for any key it cannot find, and the one-argument typed
	 * accessors read it.
	 */
	public static final String PUBLIC_KEY = Const.DATA;
	public static final String DICT_KEY = Const.DICT;
	/**
	 * Created on first putPri; it has no parent, so a Result stored in it treats inner as its root
	 * and its dictionaries collect there, not in this map.
	 */
	private Result inner;
	/**
	 * Set by put when this Result is stored in another; getRoot follows it upward.
	 */
	private Result parent;
	private SqlMap.Operator operator;
	/**
	 * Plain forms of ids whose public entry holds the encrypted form; get checks it before the
	 * public entries.
	 */
	private Map<String, Object> oldIds = new HashMap<>();
	private static final long serialVersionUID = -7976212174083792153L;

	public SqlMap.Operator getOperator() {
		return operator;
	}

	public Object get() {
		return get(PUBLIC_KEY);
	}

	/**
	 * For example, after put("user_id", 5L) with encryption on, the entry holds the encrypted
	 * string but get("user_id") returns 5L.
	 */
	@Override
	public Object get(Object key) {
		if (PUBLIC_KEY.equals(key)) {
			return super.get(key);
		}
		if (oldIds.containsKey(key)) {
			return oldIds.get(key);
		}
		if (inner != null && inner.containsKey(key)) {
			return inner.get(key);
		}

		// Unknown keys return the "data" value rather than null; this cannot recurse because
		// get(PUBLIC_KEY) returns from the first branch.
		if (!containsKey(key)) {
			return get(PUBLIC_KEY);
		}
		return super.get(key);
	}

	public Result getParent() {
		return parent;
	}

	public Result getRoot() {
		Result tmp = this;
		while (tmp.parent != null) {
			tmp = tmp.parent;
		}
		return tmp;
	}

	/**
	 * Goes through Result.put on inner, so the dictionary and encryption handling also apply to
	 * private values.
	 */
	public Object putPri(String key, Object value) {
		if (this == value) {
			return value;
		}
		if (inner == null) {
			inner = new Result();
		}
		inner.put(key, value);
		return value;
	}

	/**
	 * 若尚无public key，则值被存入public key中
	 */
	public Object _put(String key, Object value, QEnum.QOut qout) {
		// containsKey sees only public entries, so the first value is stored as "data" under any
		// key. E.g. on an empty Result, _put("user", u, q) stores "data", and a later _put("role",
		// r, q) stores "role". If "data" went into inner, the next call is renamed to "data"
		// again.
		if (!containsKey(PUBLIC_KEY)) {
			key = PUBLIC_KEY;
		}
		return put(key, value, qout);
	}

	public Object put(String key, Object value, QEnum.QOut qout) {
		// A null qout fails this equals test and goes to the public entries.
		if (QEnum.QOut.RESULT.equals(qout)) {
			putPri(key, value);
			Tool.Log.info("item或result中未设置out属性或out属性值为result，{}存入私有属性中，不对外输出，可通过get方法获取。", new Object[]{key});
		} else {
			put(key, value);
		}
		return value;
	}

	@Override
	public Object remove(Object key) {
		// Clears the key from all three stores but returns only the previous public value.
		if (inner != null) {
			inner.remove(key);
		}
		oldIds.remove(key);
		return super.remove(key);
	}

	/**
	 * 若尚无public key，则值被存入public key中
	 */
	public Object _put(String key, Object value) {
		// Same first-value rule as the QOut variant, always to the public entries.
		if (!containsKey(PUBLIC_KEY)) {
			key = PUBLIC_KEY;
		}
		return put(key, value);
	}

	@Override
	public Object put(String key, Object value) {
		// Storing this map into itself would make it its own parent, and getRoot would then loop
		// forever.
		if (this == value) {
			return value;
		}

		// an empty child Result is still linked, so the dictionaries it gets later reach the root
		if (Tool.Format.isEmpty(value) && !(value instanceof Result)) {
			// Values that Tool.Format.isEmpty reports as empty skip dictionary handling and
			// encryption.
			return super.put(key, value);
		} else if (value instanceof Result) {
			// Linking happens before the dictionary move so that getRoot from the child climbs
			// through this map.
			Result cresult = (Result) value;
			cresult.parent = this;

			super.put(key, value);

			// The child's dictionary is removed from the child and either merged into the root's
			// existing map in place or handed to root.put. There the DICT_KEY branch finds no
			// parent and stores it on the root.
			if (cresult.containsKey(DICT_KEY)) {
				Result root = cresult.getRoot();
				if (root.containsKey(DICT_KEY)) {
					Map<String, String> dicts = (Map<String, String>) root.get(DICT_KEY);

					dicts.putAll((Map<String, String>) cresult.remove(DICT_KEY));
				} else {
					root.put(DICT_KEY, cresult.remove(DICT_KEY));
				}
			}

			return value;
		} else if (DICT_KEY.equals(key) && value instanceof Map) {
			// With a parent, the dictionary goes to the root and is not kept here; on a root it
			// falls through and is stored as this map's own entry.
			if (parent != null) {
				Result root = getRoot();
				if (root.containsKey(DICT_KEY)) {
					Map<String, String> dicts = (Map) root.get(DICT_KEY);
					dicts.putAll((Map<String, String>) value);
				} else {
					root.put(DICT_KEY, value);
				}
				return value;
			}
		} else {
			// Dictionaries found inside the value are merged into the root, and the value itself
			// is still stored below.
			Map<String, Object> dicts = Utils.findDicts(value);
			if (dicts != null && !dicts.isEmpty()) {
				Result root = getRoot();
				if (root.containsKey(DICT_KEY)) {
					((Map<String, Object>) root.get(DICT_KEY)).putAll(dicts);
				} else {
					root.put(DICT_KEY, dicts);
				}
			}
		}

		//主键加密
		if (Format.noEmptys(value, Bee.getID()) && key.endsWith("_id") && BConfig.OutConst.isEncryptPK(key)) {
			if (value instanceof Long) {
				String enid = Security.encryptLong((Long) value);
				super.put(key, enid);
				oldIds.put(key, value);
			} else if (value instanceof String) {
				String enid = Security.encrypt(value.toString(), Bee.getID());
				super.put(key, enid);
				oldIds.put(key, value);
			} else if (value instanceof Set) {
				Set<?> set = (Set<?>) value;
				Set<String> enids = new HashSet<>();
				set.forEach(id -> {
					if (id instanceof Long) {
						enids.add(Security.encryptLong((Long) id));
					} else if (id instanceof String) {
						enids.add(Security.encrypt(id.toString(), Bee.getID()));
					}
				});

				// A Set with no Long or String elements is stored unchanged and gets no oldIds
				// entry; any other elements are left out of the encrypted set.
				if (enids.size() > 0) {
					super.put(key, enids);
					oldIds.put(key, value);
				} else {
					super.put(key, value);
				}
			} else {
				super.put(key, value);
			}
		} else {
			super.put(key, value);
		}
		return value;
	}

	/**
	 * Returns the first public entry whose value has exactly this class; HashMap order is
	 * unspecified, so with several matches which one wins is not fixed.
	 */
	public <T> T getBean(Class<T> clazz) {
		for (Entry<String, Object> entry : this.entrySet()) {
			if (entry.getValue().getClass().equals(clazz)) {
				return (T) entry.getValue();
			}
		}

		return null;
	}

	/**
	 * Empty lists are skipped, since only a list's first element is compared with the class.
	 */
	public <T> List<T> getBeans(Class<T> clazz) {
		for (Entry<String, Object> entry : this.entrySet()) {
			Object o = entry.getValue();
			if (o instanceof List) {
				List<?> list = (List<?>) o;
				if (!list.isEmpty() && list.get(0).getClass().equals(clazz)) {
					return (List<T>) list;
				}
			}
		}
		return null;
	}

	/**
	 * Reads through getTable, so a list yields its first element; values that are not CBase are
	 * copied into a new CommTable by a JSON round trip.
	 */
	public <T> T getBean(String key) {
		Object obj = getTable(key);

		if (obj == null) {
			return null;
		}

		if (obj instanceof CBase) {
			return (T) obj;
		}

		CommTable t = Holder.newInstance(CommTable.class);
		t.instance(Tool.Json.objToJson(obj));
		return (T) t;
	}

	/**
	 * A value that is neither the class, a Map nor a CBase is returned as is.
	 */
	public <T> T getBean(String key, Class<T> clazz) {
		Object obj = getTable(key);

		if (obj == null) {
			return null;
		}

		if (obj.getClass().getName().equals(clazz.getName())) {
			return (T) obj;
		}

		if (obj instanceof Map) {
			Map map = (Map) obj;
			return (T) Utils.mapToBean(map, clazz);
		}

		if (obj instanceof CBase) {
			CBase t = (CBase) Holder.newInstance(clazz);
			t.instance(Tool.Json.objToJson(obj));
			return (T) t;
		}

		return (T) obj;
	}

	/**
	 * Returns an empty list, not null, when nothing is found; the type of the first element
	 * decides the conversion for every item.
	 */
	public <T> List<T> getBeans(String key) {
		List<T> beans = new ArrayList<>();

		List<?> tables = getTables(key);
		if (tables == null || tables.size() == 0) {
			return beans;
		}

		if (tables.get(0) instanceof CBase) {
			beans.addAll((List<T>) tables);
		} else {
			tables.forEach(item -> {
				CommTable tb = Holder.newInstance(CommTable.class);
				tb.instance(Tool.Json.objToJson(item));
				beans.add((T) tb);
			});
		}
		return beans;
	}

	/**
	 * Picks one of three paths from the first element: the list as is, cloneTable for CBase items,
	 * or a JSON copy into new instances.
	 */
	public <T> List<T> getBeans(String key, Class<T> clazz) {
		List<T> beans = new ArrayList<>();

		List<?> tables = getTables(key);
		if (tables == null || tables.size() == 0) {
			return beans;
		}

		if (tables.get(0).getClass().getName().equals(clazz.getName())) {
			beans.addAll((List<T>) tables);
		} else if (tables.get(0) instanceof CBase) {
			tables.forEach(item -> {
				T tb = ((CBase) item).cloneTable(clazz);
				beans.add(tb);
			});
		} else {
			tables.forEach(item -> {
				T tb = Holder.newInstance(clazz);
				Utils.instance(tb, Tool.Json.objToJson(item));
				beans.add(tb);
			});
		}
		return beans;
	}

	/**
	 * get already checks inner; this second look matters when get returned null, e.g. "data" was
	 * stored privately, so getTable() finds it in inner.
	 */
	private Object getObject(String key) {
		Object obj = get(key);
		if (obj == null && inner != null) {
			obj = inner.get(key);
		}
		return obj;
	}

	public <T> T getTable() {
		return getTable(PUBLIC_KEY);
	}

	public <T> T getTable(Class<T> clazz) {
		return getTable(PUBLIC_KEY, clazz);
	}

	/**
	 * A list yields its first element, or null when the list is empty.
	 */
	public <T> T getTable(String key) {
		Object obj = getObject(key);

		if (obj == null) {
			return null;
		}

		if (obj instanceof CBase) {
			return (T) obj;
		}

		if (obj instanceof List) {
			List list = (List) obj;
			return (T) (list.size() > 0 ? list.get(0) : null);
		}

		return (T) obj;
	}

	/**
	 * CBase values are cloned only when the target class is a CBase type; otherwise a new instance
	 * is filled from the value's JSON.
	 */
	public <T> T getTable(String key, Class<T> clazz) {
		Object obj = getTable(key);

		if (obj == null) {
			return null;
		}

		if (obj.getClass().getName().equals(clazz.getName())) {
			return (T) obj;
		}

		if (CBase.class.isAssignableFrom(clazz) && obj instanceof CBase) {
			CBase bt = (CBase) obj;
			return (T) bt.cloneTable(clazz);
		} else {
			T t = Holder.newInstance(clazz);
			Utils.instance(t, Tool.Json.objToJson(obj));
			return t;
		}
	}

	public <T> List<T> getTables() {
		return getTables(PUBLIC_KEY);
	}

	/**
	 * A list value is returned itself; a single value is wrapped in a new one-element list; a
	 * missing value gives null.
	 */
	public <T> List<T> getTables(String key) {
		Object obj = getObject(key);

		List<T> list;
		if (obj == null) {
			return null;
		} else if (isMore(key)) {
			list = (List<T>) obj;
		} else {
			list = new ArrayList<>();
			list.add((T) obj);
		}

		return list;
	}

	public <T> List<T> getTables(Class<T> clazz) {
		return getTables(PUBLIC_KEY, clazz);
	}

	/**
	 * Returns null when nothing is found but an empty list for an empty one; each item is kept,
	 * cloned or copied from JSON on its own.
	 */
	public <T> List<T> getTables(String key, Class<T> clazz) {
		List<?> list = getTables(key);

		if (list == null) {
			return null;
		}

		if (list.size() == 0) {
			return new ArrayList<>();
		}

		if (list.get(0).getClass().getName().equals(clazz.getName())) {
			return (List<T>) list;
		}

		List<T> tables = new ArrayList<>();
		list.forEach(item -> {
			if (item.getClass().equals(clazz)) {
				tables.add((T) item);
			} else if (CBase.class.isAssignableFrom(item.getClass())) {
				T t = ((CBase) item).cloneTable(clazz);
				tables.add(t);
			} else {
				T t = Holder.newInstance(clazz);
				Utils.instance(t, Tool.Json.objToJson(item));
				tables.add(t);
			}
		});
		return tables;
	}

	@Override
	public Set<Entry<String, Object>> entrySet() {
		BusinessManage bm = BusinessManage.getBusinessManage();
		if (bm != null && !bm.getWork().isOut()) {
			return super.entrySet();
		}

		return super.entrySet();
	}

	/**
	 * Because lookups fall back to "data", an unknown key reports whether the data value is a
	 * List.
	 */
	public boolean isMore(String key) {
		Object obj = getObject(key);

		if (obj == null) {
			return false;
		} else if (obj instanceof List) {
			return true;
		}

		return false;
	}

	/**
	 * Only inner counts; keys held in oldIds are public and give false.
	 */
	public boolean isPrivate(String key) {
		if (inner != null && inner.containsKey(key)) {
			return true;
		}
		return false;
	}
}
