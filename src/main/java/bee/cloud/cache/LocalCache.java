/*
 * Imitates a Redis server in memory, keeping plain values, hashes, lists, sets and sorted sets in
 * static maps indexed by group name and then by key. The constructor registers one empty store of
 * each kind the first time a group is seen. Private accessors return the current group's store,
 * and some also create a per-key map or list on demand. Stack, set and sorted-set views are inner
 * classes that read and write those same shared stores. Counters and most list, set and sorted-set
 * changes lock on the class object, while expiry, connection and server-wide calls only log an
 * error through none().
 */
package bee.cloud.cache;

import bee.cloud.cache.redis.SuperCache;
import bee.cloud.engine.db.core.CBase;
import bee.tool.Tool;
import bee.tool.string.Format;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * 内存中的缓存
 */
public class LocalCache extends SuperCache implements Cache {

	/**
	 * All the maps are static, so every LocalCache built with the same group name shares one set
	 * of stores, and the data lives as long as the class does.
	 */
	private static Map<String, Map<String, String>> dataKV = new HashMap<>();

	/**
	 * Lists per group and key, with the head of each list at index 0.
	 */
	private static Map<String, Map<String, List<String>>> dataStack = new HashMap<>();

	/**
	 * Unordered members per group and key, used by LocalRSet.
	 */
	private static Map<String, Map<String, Set<String>>> dataRSet = new HashMap<>();

	/**
	 * Field-to-value maps per group and key.
	 */
	private static Map<String, Map<String, Map<String, String>>> dataHash = new HashMap<>();

	/**
	 * Member-to-score maps per group and key, sorted only when read by LocalZSet.
	 */
	private static Map<String, Map<String, Map<String, Double>>> dataZSet = new HashMap<>();

	/**
	 * Selects which inner map of every static store this instance uses.
	 */
	private final String group;

	/**
	 * A second instance for a known group gets no new stores and works on the existing data.
	 */
	public LocalCache(final String group) {
		super();
		this.group = group;
		// Presence in dataKV stands for presence in all the maps, since they are filled together
		// here.
		if (!dataKV.containsKey(group)) {
			Map<String, String> datakv = new HashMap<>();
			dataKV.put(group, datakv);

			Map<String, Map<String, String>> datahash = new HashMap<>();
			dataHash.put(group, datahash);

			Map<String, List<String>> list = new HashMap<>();
			dataStack.put(group, list);

			Map<String, Set<String>> sets = new HashMap<>();
			dataRSet.put(group, sets);

			Map<String, Map<String, Double>> zsets = new HashMap<>();
			dataZSet.put(group, zsets);
		}
	}

	/**
	 * Returns the group's live map, not a copy, and relies on the constructor having registered
	 * the group.
	 */
	private Map<String, String> kv() {
		return dataKV.get(group);
	}

	private Map<String, Map<String, String>> hash() {
		return dataHash.get(group);
	}

	/**
	 * Creates and stores an empty hash when the key has none, so callers never get null. A read
	 * through this method leaves an empty entry behind, which keys and type skip because they
	 * ignore empty values.
	 */
	private Map<String, String> hash(final String key) {
		Map<String, String> map = dataHash.get(group).get(key);
		if (map == null) {
			map = new HashMap<>();
			dataHash.get(group).put(key, map);
		}
		return map;
	}

	private Map<String, List<String>> list() {
		return dataStack.get(group);
	}

	/**
	 * Creates and stores an empty list for an unknown key, on the same terms as hash(key).
	 */
	private List<String> list(final String key) {
		List<String> list = dataStack.get(group).get(key);
		if (list == null) {
			list = new ArrayList<>();
			dataStack.get(group).put(key, list);
		}
		return list;
	}

	/**
	 * Logs an error that names the group and does not throw, so the calling method carries on
	 * afterwards.
	 */
	private void none() {
		Tool.Log.error("Not supported the cache server:{}!", group);
	}

	/**
	 * No server is involved, so the cache reports itself as connected.
	 */
	@Override
	public boolean connected() {
		return true;
	}

	/**
	 * Reads only plain values, so a key holding a hash, list or set gives null, as an absent key
	 * does.
	 */
	@Override
	public String get(final String key) {
		return kv().get(key);
	}

	/**
	 * Redis-style pattern ("*" any text, "?" one character) as a regular expression.
	 */
	private static String toRegex(final String pattern) {
		// Each other character is quoted on its own, so a "." in the pattern matches only a dot.
		// For example, "a?*" becomes the quoted "a" followed by "..*", and String.matches requires
		// the whole key to match it.
		StringBuilder re = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if (c == '*') {
				re.append(".*");
			} else if (c == '?') {
				re.append('.');
			} else {
				re.append(java.util.regex.Pattern.quote(String.valueOf(c)));
			}
		}
		return re.toString();
	}

	@Override
	public Set<String> keys(final String pattern) {
		// Looks at every kind of value, as the server's KEYS does; empty lists and sets count as
		// absent.
		String regex = toRegex(pattern);
		Set<String> keys = new HashSet<>();
		// Plain values count even when the stored text is empty.
		kv().keySet().forEach((key) -> {
			if (key.matches(regex)) {
				keys.add(key);
			}
		});
		hash().forEach((key, v) -> {
			if (!v.isEmpty() && key.matches(regex)) {
				keys.add(key);
			}
		});
		list().forEach((key, v) -> {
			if (!v.isEmpty() && key.matches(regex)) {
				keys.add(key);
			}
		});
		dataRSet.get(group).forEach((key, v) -> {
			if (!v.isEmpty() && key.matches(regex)) {
				keys.add(key);
			}
		});
		dataZSet.get(group).forEach((key, v) -> {
			if (!v.isEmpty() && key.matches(regex)) {
				keys.add(key);
			}
		});
		return keys;
	}

	/**
	 * One page of a sorted walk: the cursor is the position of the first element, and the next
	 * cursor is 0 once the end is reached.
	 */
	private static <T> long page(final List<T> all, final long cursor, final int count, final List<T> out) {
		// A count below 1 is read as 1, and a negative cursor as 0. With 5 items, cursor 0 and
		// count 2 return items 0 and 1 with next cursor 2, and cursor 4 returns item 4 with next
		// cursor 0. A cursor past the end adds nothing and also returns 0.
		int from = (int) Math.max(cursor, 0);
		int to = Math.min(all.size(), from + Math.max(count, 1));
		for (int i = from; i < to; i++) {
			out.add(all.get(i));
		}
		return to >= all.size() ? 0 : to;
	}

	/** One page of a set of members, walked in sorted order. */
	private static Scan<Set<String>> pageSet(final Collection<String> members, final long cursor, final int count) {
		List<String> out = new ArrayList<>();
		Scan<Set<String>> scan = new Scan<>();
		// The TreeSet sorts the members and removes duplicates, so every page is cut from the same
		// order. Members added or removed between calls can shift positions and skip or repeat
		// items.
		scan.setCursor(page(new ArrayList<>(new TreeSet<>(members)), cursor, count, out));
		scan.setValue(new LinkedHashSet<>(out));
		return scan;
	}

	@Override
	public Scan<Set<String>> keys(final String pattern, final long cursor, final int count) {
		// The matching keys are collected again on every call, then sorted and paged.
		return pageSet(keys(pattern), cursor, count);
	}

	@Override
	public Scan<Map<String, String>> hgets(final String key, final long cursor, final int count) {
		// Field names are sorted before paging, and each value is looked up by name. An unknown
		// key gives an empty map with cursor 0, because page() returns 0 for an empty list.
		Map<String, String> map = hash().get(key);
		List<String> all = map == null ? new ArrayList<>() : new ArrayList<>(new TreeSet<>(map.keySet()));
		List<String> out = new ArrayList<>();
		Scan<Map<String, String>> scan = new Scan<>();
		scan.setCursor(page(all, cursor, count, out));
		Map<String, String> values = new LinkedHashMap<>();
		out.forEach((f) -> values.put(f, map.get(f)));
		scan.setValue(values);
		return scan;
	}

	@Override
	public String type(final String key) {
		// Checks run from plain values to sorted sets, so a key stored under more than one kind
		// reports the first match. Empty hashes, lists, sets and sorted sets count as absent.
		if (kv().containsKey(key)) {
			return "string";
		} else if (hash().containsKey(key) && !hash().get(key).isEmpty()) {
			return "hash";
		} else if (list().containsKey(key) && !list().get(key).isEmpty()) {
			return "list";
		} else if (dataRSet.get(group).containsKey(key) && !dataRSet.get(group).get(key).isEmpty()) {
			return "set";
		} else if (dataZSet.get(group).containsKey(key) && !dataZSet.get(group).get(key).isEmpty()) {
			return "zset";
		}
		return "none";
	}

	@Override
	public long ttl(final String key) {
		// Nothing expires in memory: -1 for a key that exists, -2 for one that does not.
		return "none".equals(type(key)) ? -2 : -1;
	}

	@Override
	public int count(final String pattern) {
		// Counts keys of every kind that keys(pattern) matches.
		Set<String> keys = keys(pattern);
		try {
			return keys == null ? 0 : keys.size();
		} finally {
			if (keys != null) {
				keys.clear();
			}
		}
	}

	@Override
	public void set(final String key, final String value) {
		kv().put(key, value);
	}

	@Override
	public void set(final String key, final String value, final long seconds) {
		// Logs the error and then stores the value with no expiry, so it stays until it is
		// deleted.
		none();
		kv().put(key, value);
	}

	@Override
	public void del(final String... keys) {
		// Each key is removed from every store, whatever it holds.
		for (String key : keys) {
			remove(key);
		}
	}

	/**
	 * Removes the key whatever kind of value it holds.
	 */
	private void remove(final String key) {
		kv().remove(key);
		hash().remove(key);
		list().remove(key);
		dataRSet.get(group).remove(key);
		dataZSet.get(group).remove(key);
	}

	@Override
	public boolean exists(final String key) {
		return !"none".equals(type(key));
	}

	@Override
	public void expire(final String key, final long seconds) {
		// Only logs, because nothing expires in memory.
		none();
	}

	@Override
	public void expire(final String key, final Date date) {
		none();
	}

	@Override
	public void persist(final String key) {
		none();
	}

	@Override
	public long incr(final String key) {
		return incr(key, 1);
	}

	@Override
	public long incr(final String key, final long increment) {
		// The class lock covers both the read and the write, so two incr calls from any instances
		// cannot interleave. Stored text "7" with increment 3 stores "10" and returns 10.
		synchronized (LocalCache.class) {
			Map<String, String> kv = kv();
			long i = Tool.Format.strToLong(kv.get(key));
			i += increment;
			kv.put(key, i + "");
			return i;
		}
	}

	@Override
	public Set<String> hkeys(final String key) {
		// Copies the field names, so a caller changing the result does not change the cache.
		Map<String, String> map = hash().get(key);
		Set<String> keys = map == null ? new HashSet<>() : new HashSet<>(map.keySet());
		return keys;
	}

	/**
	 * Reads without creating an entry for an unknown key.
	 */
	@Override
	public boolean hexists(final String key, final String field) {
		Map<String, String> map = hash().get(key);
		return map == null ? false : map.containsKey(field);
	}

	/**
	 * Returns the stored map itself, so changes to the result change the cache, and an unknown key
	 * gives null.
	 */
	@Override
	public Map<String, String> hgetAll(final String key) {
		return hash().get(key);
	}

	@Override
	public String hget(final String key, final String field) {
		Map<String, String> map = hash().get(key);
		return map == null ? null : map.get(field);
	}

	@Override
	public Map<String, String> hgets(final String key, final String... field) {
		Map<String, String> map = hash().get(key);
		Map<String, String> nmap = new HashMap<>();
		// Like the server caches: an unknown key gives an empty map, no field names give all.
		if (map == null) {
			return nmap;
		} else if (field.length == 0) {
			nmap.putAll(map);
			return nmap;
		}
		// Requested fields that are not stored are left out rather than mapped to null.
		for (String f : field) {
			if (map.containsKey(f)) {
				nmap.put(f, map.get(f));
			}
		}
		return nmap;
	}

	@Override
	public Map<String, String> hgets(final String key, final Set<String> field) {
		// An empty set becomes a zero-length array, so it returns every field.
		return hgets(key, field.toArray(new String[0]));
	}

	@Override
	public void hset(final String key, final Map<String, String> values) {
		// Adds the fields to those already stored, as HSET does.
		if (values != null) {
			// hash(key) creates the entry when it is missing, and a null map changes nothing.
			hash(key).putAll(values);
		}
	}

	@Override
	public void hset(final String key, final String... fields_values) {
		// The argument array is turned into a map by the inherited toMap and merged as above.
		hset(key, toMap(fields_values));
	}

	@Override
	public void hset(final String key, final String field, final String value) {
		// Writes one field and builds the hash directly when the key has none.
		Map<String, Map<String, String>> hash = hash();
		if (hash.containsKey(key)) {
			hash.get(key).put(field, value);
		} else {
			Map<String, String> map = new HashMap<>();
			map.put(field, value);
			hash.put(key, map);
		}
	}

	@Override
	public void hdel(final String key, final String... fields) {
		// Removing every field leaves an empty hash, which type, exists and keys then treat as
		// absent.
		Map<String, String> hash = hash(key);
		if (hash == null) {
			return;
		}
		for (String f : fields) {
			hash.remove(f);
		}
	}

	@Override
	public void hdel(final String key, final Set<String> fields) {
		hdel(key, fields.toArray(new String[0]));
	}

	@Override
	public <T> T hgetTable(final String key) {
		// A null class is passed on to the inherited toTable.
		return hgetTable(key, null);
	}

	@Override
	public <T> T hgetTable(final String key, final Class<T> clazz) {
		// An unknown key gives toTable a null map.
		Map<String, String> values = hgetAll(key);
		T t = toTable(values, clazz);
		return t;
	}

	@Override
	public <T> void hset(final String key, final T table) {
		// The object is turned into a field map by the inherited toMap and merged into any fields
		// already stored.
		Map<String, String> map = toMap(table);
		hset(key, map);
	}

	@Override
	public <T> void hset(final T table) {
		// The key comes from the inherited getCacheKey, and the object's fields are stored under
		// it.
		String key = getCacheKey(table);
		hset(key, table);
		// As the server caches do: the other-key entry, and the children set of a tree table.
		if (table instanceof CBase) {
			CBase tb = (CBase) table;
			String okey = getCacheOthKey(tb);
			if (okey != null) {
				set(okey, tb.getPK() + "");
			}
			// For a data source "main", table "menu" and parent_id 3, the primary key goes into
			// the set "main:menu:3:children".
			if (containsField(table, "parent_id")) {
				String tkey = String.format("%s:%s:%s:children", tb.getDSName(), tb.getTableName(), tb.getValue("parent_id"));
				getRSet(tkey).add(tb.getPK().toString());
			}
		}
	}

	@Override
	public long hincrBy(final String key, final String field, final long value) {
		// Works like incr but on one hash field, creating the hash when needed. The class lock
		// keeps concurrent increments apart.
		synchronized (LocalCache.class) {
			Map<String, String> hash = hash(key);
			long i = Tool.Format.strToLong(hash.get(field));
			i += value;
			hash.put(field, i + "");
			return i;
		}
	}

	@Override
	public long hincrBy(final String key, final String field) {
		return hincrBy(key, field, 1);
	}

	@Override
	public long hlen(final String key) {
		// Goes through hash(key), so an unknown key leaves an empty hash and returns 0.
		Map<String, String> hash = hash(key);
		return hash == null ? 0 : hash.size();
	}

	/**
	 * Each call builds a new view that holds only the key, and all members stay in the shared
	 * store. The synchronized modifier locks this instance, not the class.
	 */
	@Override
	public synchronized RSet getRSet(final String key) {
		return new LocalRSet(key);
	}

	@Override
	public ZSet getZSet(final String key) {
		// A new view over the shared sorted-set store, which holds only the key.
		return new LocalZSet(key);
	}

	@Override
	public long llen(final String key) {
		// Checks for the key first, so asking about an unknown list does not create one.
		if (list().containsKey(key)) {
			return list(key).size();
		}
		return 0;
	}

	@Override
	public String lpop(final String key) {
		// Removes and returns the head, and gives null for a missing or empty list.
		synchronized (LocalCache.class) {
			if (list().containsKey(key) && !list(key).isEmpty()) {
				return list(key).remove(0);
			}
		}
		return null;
	}

	@Override
	public long lpush(final String key, final List<String> val) {
		return lpush(key, val.toArray(new String[0]));
	}

	@Override
	public long rpush(final String key, final List<String> val) {
		return rpush(key, val.toArray(new String[0]));
	}

	@Override
	public long lpush(final String key, final String... val) {
		synchronized (LocalCache.class) {
			// As on Redis, each value goes to the front in turn, so lpush("a","b") leaves "b"
			// before "a". The return is the new list length.
			for (String v : val) {
				list(key).add(0, v);
			}
			return list(key).size();
		}
	}

	@Override
	public String rpop(final String key) {
		// Removes and returns the tail, and gives null for a missing or empty list.
		synchronized (LocalCache.class) {
			if (!list().containsKey(key) || list(key).isEmpty()) {
				return null;
			} else {
				return list(key).remove(list(key).size() - 1);
			}
		}
	}

	@Override
	public long rpush(final String key, final String... val) {
		// Values are appended in argument order, so rpush("a","b") leaves "b" last. The new length
		// is returned.
		synchronized (LocalCache.class) {
			List<String> tmp = Arrays.asList(val);
			list(key).addAll(tmp);
			return list(key).size();
		}
	}

	@Override
	public Map<String, String> gets(final Set<String> keys) {
		Map<String, String> nmap = new HashMap<>();
		// An empty key set gives an empty map.
		if (Tool.Format.isEmpty(keys)) {
			return nmap;
		}
		Map<String, String> kv = kv();
		// Reads only plain values, and keys that are not stored are left out.
		for (String k : keys) {
			if (kv.containsKey(k)) {
				nmap.put(k, kv.get(k));
			}
		}
		return nmap;
	}

	@Override
	public Map<String, Map<String, String>> hgets(final Set<String> key, final Set<String> field) {
		return hgets(key, field.toArray(new String[0]));
	}

	@Override
	public Map<String, Map<String, String>> hgets(final Set<String> key, final String... field) {
		Map<String, Map<String, String>> data = new HashMap<>();
		if (Tool.Format.isEmpty(key)) {
			return data;
		}
		Map<String, Map<String, String>> hash = hash();
		for (String k : key) {
			Map<String, String> map = hash.get(k);
			if (map != null) {
				Map<String, String> nmap = new HashMap<>();
				// No field names copies the whole hash, otherwise only the requested fields that
				// exist are kept.
				if (field.length == 0) {
					nmap.putAll(map);
				}
				for (String f : field) {
					if (map.containsKey(f)) {
						nmap.put(f, map.get(f));
					}
				}
				// Keys whose result is empty are left out, including a hash that has none of the
				// requested fields.
				if (!nmap.isEmpty()) {
					data.put(k, nmap);
				}
			}
		}
		return data;
	}

	@Override
	public Stack getStack() {
		// Logs and returns null, because a stack needs a key here.
		none();
		return null;
	}

	@Override
	public Stack getStack(final String key) {
		// The view is bound to the key's list, which is created when absent.
		return new StackList(key);
	}

	private class StackList extends SuperStack {

		/**
		 * This list is fetched once, at construction. If del later removes the key, the view keeps
		 * the removed list, and its changes no longer show in the cache.
		 */
		private final List<String> list;

		private StackList(final String key) {
			this.list = list(key);
		}

		@Override
		public void lpush(final String... values) {
			synchronized (LocalCache.class) {
				for (String v : values) {
					// Null or empty values are skipped, a check the cache's own lpush does not
					// make.
					if (Tool.Format.noEmpty(v)) {
						// Each value goes to the front in turn, so pushing "a","b" ends with "b"
						// first, as the cache's lpush does.
						list.add(0, v);
					}
				}
			}
		}

		@Override
		public void rpush(final String... values) {
			synchronized (LocalCache.class) {
				for (String v : values) {
					// Null or empty values are skipped, and the rest are appended in order.
					if (Tool.Format.noEmpty(v)) {
						list.add(v);
					}
				}
			}
		}

		@Override
		public String lpop() {
			synchronized (LocalCache.class) {
				// Gives null on an empty list.
				return list.size() > 0 ? list.remove(0) : null;
			}
		}

		@Override
		public String rpop() {
			synchronized (LocalCache.class) {
				return list.size() > 0 ? list.remove(list.size() - 1) : null;
			}
		}

		@Override
		public List<String> lpop(final int count) {
			synchronized (LocalCache.class) {
				List<String> newList = new ArrayList<>();
				// Stops early when the list runs out, and a count of zero or less returns an empty
				// list.
				for (int i = 0; i < count && list.size() > 0; i++) {
					newList.add(list.remove(0));
				}
				return newList;
			}
		}

		@Override
		public List<String> rpop(final int count) {
			synchronized (LocalCache.class) {
				List<String> newList = new ArrayList<>();
				for (int i = 0; i < count && list.size() > 0; i++) {
					newList.add(list.remove(list.size() - 1));
				}
				return newList;
			}
		}

		@Override
		public long llen() {
			return list.size();
		}

		@Override
		public List<String> lrange(final long start, final long end) {
			List<String> newList = new ArrayList<>();
			// Negative indexes only log and return an empty list. A list of 3 read with lrange(1,
			// 10) gives items 1 and 2.
			if (start < 0 || end < 0 || start > end) {
				none();
				return newList;
			}
			if (start >= list.size()) {
				return newList;
			}
			// The end is inclusive, as on Redis, and an end past the last item stops there.
			// The range is copied, so later changes to the shared list do not show in it.
			return new ArrayList<>(list.subList((int) start, (int) Math.min(end + 1, list.size())));
		}

		@Override
		public List<String> lrange(final long start) {
			List<String> newList = new ArrayList<>();
			for (int i = (int) start; i < list.size(); i++) {
				newList.add(list.get(i));
			}
			return newList;
		}

		@Override
		public List<String> lrange() {
			// Returns the stored list itself, not a copy.
			return list;
		}

		@Override
		public long lrem(final long count, final String value) {
			synchronized (LocalCache.class) {
				// As on Redis: a positive count removes that many matches from the head, a negative
				// one from the tail, zero all of them; the return is the number removed.
				long sum = 0L;
				// For a negative count the iterator starts at the tail and walks back with
				// previous(), and remove() drops the element just returned. From a,b,a,a,
				// lrem(-2,"a") removes the last two matches, leaves a,b and returns 2.
				ListIterator<String> it = count < 0 ? list.listIterator(list.size()) : list.listIterator();
				while ((count == 0 || sum < Math.abs(count)) && (count < 0 ? it.hasPrevious() : it.hasNext())) {
					if (value.equals(count < 0 ? it.previous() : it.next())) {
						it.remove();
						sum++;
					}
				}
				return sum;
			}
		}

		@Override
		public void ltrim(final long start, long end) {
			// A negative start, or an end of zero or less, only logs and changes nothing.
			if (start < 0 || end <= 0) {
				none();
				return;
			}
			synchronized (LocalCache.class) {
				// A start past the end leaves the list unchanged.
				if (start >= list.size()) {
					return;
				}
				if (end >= list.size()) {
					end = list.size() - 1;
				}
				// The tail is cleared before the head so the start index still points at the right
				// item. From a,b,c,d,e, ltrim(1,2) first cuts to a,b,c and then to b,c.
				if (end + 1 < list.size()) {
					list.subList((int) end + 1, list.size()).clear();
				}
				list.subList(0, (int) start).clear();
			}
		}

		@Override
		public String lindex(long index) {
			// A negative index counts from the end, so -1 on a list of 3 becomes 2. Anything still
			// outside the list gives null.
			if (index < 0) {
				index = list.size() - Math.abs(index);
			}
			if (index < 0 || index >= list.size()) {
				return null;
			}
			return list.get((int) index);
		}

		@Override
		public void lset(final long index, final String value) {
			synchronized (LocalCache.class) {
				// Has no range check of its own, so List.set throws for an index outside the list.
				list.set((int) index, value);
			}
		}

		@Override
		public String rpoplpush(final String dstkey) {
			// Pops the tail of this list and pushes it to the head of dstkey through the cache's
			// lpush. The class lock is re-entrant, so the nested locks do not block. A null or
			// empty popped value is returned without being pushed.
			synchronized (LocalCache.class) {
				String rpop = rpop();
				if (Tool.Format.noEmpty(rpop)) {
					LocalCache.this.lpush(dstkey, rpop);
				}
				return rpop;
			}
		}

		@Override
		public <T> void lpush(final T table) {
			synchronized (LocalCache.class) {
				// The object is turned into a string by the inherited toStr and pushed with no
				// emptiness check.
				String str = toStr(table);
				list.add(0, str);
			}
		}

		@Override
		public <T> void lpush(final List<T> table) {
			synchronized (LocalCache.class) {
				// Inserting at 0, 1, 2 and so on keeps the given order at the head, so [x,y]
				// pushed onto [a] gives x,y,a. Null items are skipped.
				int i = 0;
				for (T t : table) {
					if (t != null) {
						list.add(i++, toStr(t));
					}
				}
			}
		}

		@Override
		public <T> void rpush(final T table) {
			synchronized (LocalCache.class) {
				String str = toStr(table);
				list.add(str);
			}
		}

		@Override
		public <T> void rpush(final List<T> table) {
			synchronized (LocalCache.class) {
				// Appends the items in order, skipping nulls.
				for (T t : table) {
					if (t != null) {
						list.add(toStr(t));
					}
				}
			}
		}

		@Override
		public <T> List<T> lrangeTB(final long start, final long end) {
			return lrangeTB(start, end, null);
		}

		@Override
		public <T> List<T> lrangeTB(final long start, final long end, final Class<T> clazz) {
			// Each string in the inclusive range is turned back into an object by the inherited
			// toTable.
			List<String> lrange = lrange(start, end);
			List<T> list = new ArrayList<>();
			lrange.forEach((str) -> list.add(toTable(str, clazz)));
			return list;
		}

		@Override
		public <T> List<T> lrangeTB(final long start) {
			return lrangeTB(start, (Class<T>) null);
		}

		@Override
		public <T> List<T> lrangeTB(final long start, final Class<T> clazz) {
			// On an empty list the end becomes -1, so lrange logs and returns an empty list.
			return lrangeTB(start, this.list.size() - 1, clazz);
		}

		@Override
		public <T> List<T> lrangeTB() {
			return lrangeTB((Class<T>) null);
		}

		@Override
		public <T> List<T> lrangeTB(final Class<T> clazz) {
			return lrangeTB(0, clazz);
		}

		@Override
		public <T> T lpopTB() {
			return lpopTB(null);
		}

		@Override
		public <T> T lpopTB(final Class<T> clazz) {
			// A null or empty popped string gives null instead of an object.
			String str = lpop();
			if (Format.isEmpty(str)) {
				return null;
			}
			return toTable(str, clazz);
		}

		@Override
		public <T> T rpopTB() {
			return rpopTB(null);
		}

		@Override
		public <T> T rpopTB(final Class<T> clazz) {
			String str = rpop();
			if (Format.isEmpty(str)) {
				return null;
			}
			return toTable(str, clazz);
		}

		@Override
		public <T> List<T> lpopTB(final int count) {
			return lpopTB(count, null);
		}

		@Override
		public <T> List<T> lpopTB(final int count, final Class<T> clazz) {
			// Pops up to count strings from the head and converts each one.
			List<String> slist = lpop(count);
			List<T> list = new ArrayList<>();
			slist.forEach((str) -> list.add(toTable(str, clazz)));
			return list;
		}

		@Override
		public <T> List<T> rpopTB(final int count) {
			return rpopTB(count, null);
		}

		@Override
		public <T> List<T> rpopTB(final int count, final Class<T> clazz) {
			// Converts the popped strings in pop order, from the tail inward.
			List<String> slist = rpop(count);
			List<T> list = new ArrayList<>();
			slist.forEach((str) -> list.add(toTable(str, clazz)));
			return list;
		}

	}

	@Override
	public void close() {
		// Only logs, since there is no connection to close.
		none();
	}

	@Override
	public void flush() {
		none();
	}

	@Override
	public int getIndex() {
		// Logs and returns 0.
		none();
		return 0;
	}

	/**
	 * The members of one key, kept in the group's set store.
	 */
	private class LocalRSet extends SuperRSet {

		/**
		 * The key whose members this view reads and writes.
		 */
		private final String key;

		LocalRSet(String key) {
			this.key = key;
		}

		private SetValue set;

		/**
		 * Creates and stores an empty set when absent, and is used by methods that add or remove
		 * members.
		 */
		private Set<String> members() {
			return dataRSet.get(group).computeIfAbsent(key, (k) -> new HashSet<>());
		}

		/**
		 * Reads without creating an entry. An unknown key gives a new empty set that is not
		 * stored.
		 */
		private Set<String> members(final String other) {
			Set<String> m = dataRSet.get(group).get(other);
			return m == null ? new HashSet<>() : m;
		}

		@Override
		public void add(final String... value) {
			synchronized (LocalCache.class) {
				// Duplicates collapse, as in any set.
				members().addAll(Arrays.asList(value));
			}
		}

		@Override
		public void add(final Set<String> value) {
			synchronized (LocalCache.class) {
				members().addAll(value);
			}
		}

		@Override
		public void rem(final String... value) {
			synchronized (LocalCache.class) {
				members().removeAll(Arrays.asList(value));
			}
		}

		@Override
		public void rem(final Set<String> value) {
			synchronized (LocalCache.class) {
				members().removeAll(value);
			}
		}

		@Override
		public Set<String> get() {
			// Returns a copy, so changing it does not change the cache.
			return new HashSet<>(members(key));
		}

		@Override
		public Scan<Set<String>> get(final long cursor, final int count) {
			// Paged in sorted order through pageSet.
			return pageSet(members(key), cursor, count);
		}

		@Override
		public boolean has(final String value) {
			return members(key).contains(value);
		}

		@Override
		public Set<String> diff(final String keyb) {
			// Members of this key minus those of keyb, so {a,b,c} minus {b} gives {a,c}.
			Set<String> result = new HashSet<>(members(key));
			result.removeAll(members(keyb));
			return result;
		}

		@Override
		public Set<String> inter(final String... keys) {
			// With no other keys the result is a copy of this key's own members.
			Set<String> result = new HashSet<>(members(key));
			for (String k : keys) {
				result.retainAll(members(k));
			}
			return result;
		}

		@Override
		public Set<String> union(final String... keys) {
			return union(new HashSet<>(Arrays.asList(keys)));
		}

		@Override
		public Set<String> union(final Set<String> keys) {
			// Unknown keys add nothing.
			Set<String> result = new HashSet<>(members(key));
			for (String k : keys) {
				result.addAll(members(k));
			}
			return result;
		}

		@Override
		public String pop() {
			synchronized (LocalCache.class) {
				Set<String> m = members(key);
				if (m.isEmpty()) {
					return null;
				}
				// Takes whichever member the HashSet iterator yields first, so which member comes
				// out is not fixed.
				String member = m.iterator().next();
				m.remove(member);
				return member;
			}
		}

		@Override
		public long size() {
			return members(key).size();
		}
	}

	/**
	 * The members and scores of one key, kept in the group's sorted-set store; members are ordered
	 * by score, then by name, as on the server.
	 */
	private class LocalZSet extends SuperZSet {

		/**
		 * The key whose scores this view reads and writes.
		 */
		private final String key;

		LocalZSet(String key) {
			this.key = key;
		}

		/**
		 * Creates and stores an empty score map when absent, and is used by methods that change
		 * scores.
		 */
		private Map<String, Double> scores() {
			return dataZSet.get(group).computeIfAbsent(key, (k) -> new HashMap<>());
		}

		private List<Map.Entry<String, Double>> sorted() {
			Map<String, Double> m = dataZSet.get(group).get(key);
			List<Map.Entry<String, Double>> list = m == null ? new ArrayList<>() : new ArrayList<>(m.entrySet());
			// Sorted by score and then by member name, so {b:1, a:1, c:0} orders as c, a, b.
			list.sort(Map.Entry.<String, Double>comparingByValue().thenComparing(Map.Entry.comparingByKey()));
			return list;
		}

		/**
		 * Elements start to stop (inclusive, negative counting from the end), as ZRANGE reads them.
		 */
		private List<Map.Entry<String, Double>> byRank(final List<Map.Entry<String, Double>> list, long start, long stop) {
			// A list of 5 read with start -2 and stop -1 gives ranks 3 and 4. A stop past the end
			// is cut to the last rank, and a range that ends before it starts gives an empty list.
			int size = list.size();
			start = start < 0 ? Math.max(size + start, 0) : start;
			stop = stop < 0 ? size + stop : Math.min(stop, size - 1);
			if (start > stop || start >= size) {
				return new ArrayList<>();
			}
			return new ArrayList<>(list.subList((int) start, (int) stop + 1));
		}

		/**
		 * Both bounds are inclusive, offset skips that many matching entries, and a negative count
		 * means no limit. Scores 1,2,3,4 with min 2, max 4, offset 1 and count 1 give only the
		 * entry scored 3.
		 */
		private List<Map.Entry<String, Double>> byScore(final double min, final double max, final int offset, final int count) {
			List<Map.Entry<String, Double>> result = new ArrayList<>();
			int i = 0;
			for (Map.Entry<String, Double> e : sorted()) {
				if (e.getValue() < min || e.getValue() > max) {
					continue;
				}
				if (i++ < offset) {
					continue;
				}
				if (count >= 0 && result.size() >= count) {
					break;
				}
				result.add(e);
			}
			return result;
		}

		private Set<String> members(final List<Map.Entry<String, Double>> list) {
			// The LinkedHashSet keeps the order of the sorted list.
			Set<String> set = new LinkedHashSet<>();
			list.forEach((e) -> set.add(e.getKey()));
			return set;
		}

		private Map<String, Double> withScores(final List<Map.Entry<String, Double>> list) {
			Map<String, Double> map = new LinkedHashMap<>();
			list.forEach((e) -> map.put(e.getKey(), e.getValue()));
			return map;
		}

		@Override
		public long add(final String member, final double score) {
			synchronized (LocalCache.class) {
				// Returns 1 for a new member and 0 when only the score of an existing member
				// changes.
				return scores().put(member, score) == null ? 1 : 0;
			}
		}

		@Override
		public long add(final Map<String, Double> scoreMembers) {
			// Counts only the members that were new.
			long n = 0;
			for (Map.Entry<String, Double> e : scoreMembers.entrySet()) {
				n += add(e.getKey(), e.getValue());
			}
			return n;
		}

		@Override
		public long rem(final String... member) {
			return rem(new HashSet<>(Arrays.asList(member)));
		}

		@Override
		public long rem(final Set<String> member) {
			synchronized (LocalCache.class) {
				long n = 0;
				// Counts only the members that were actually present.
				for (String m : member) {
					n += scores().remove(m) == null ? 0 : 1;
				}
				return n;
			}
		}

		@Override
		public long remRangeByRank(final long start, final long stop) {
			// Members are picked by rank from a sorted copy and then removed by name through rem.
			return rem(members(byRank(sorted(), start, stop)));
		}

		@Override
		public long remRangeByScore(final double min, final double max) {
			return rem(members(byScore(min, max, 0, -1)));
		}

		@Override
		public double incrby(final String member, final double increment) {
			synchronized (LocalCache.class) {
				// An absent member starts from a score of 0.
				double score = scores().getOrDefault(member, 0D) + increment;
				scores().put(member, score);
				return score;
			}
		}

		@Override
		public long rank(final String member) {
			// -1 when the member is absent.
			List<Map.Entry<String, Double>> list = sorted();
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getKey().equals(member)) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public long revrank(final String member) {
			long rank = rank(member);
			// With 5 members, rank 1 becomes reverse rank 3.
			return rank < 0 ? -1 : size() - 1 - rank;
		}

		@Override
		public Set<String> range(final long start, final long stop) {
			return members(byRank(sorted(), start, stop));
		}

		@Override
		public Map<String, Double> rangeWithScores(final long start, final long stop) {
			return withScores(byRank(sorted(), start, stop));
		}

		@Override
		public Set<String> revrange(final long start, final long stop) {
			List<Map.Entry<String, Double>> list = sorted();
			// Reversing puts the highest score first, with tied scores in descending member order.
			java.util.Collections.reverse(list);
			return members(byRank(list, start, stop));
		}

		@Override
		public Map<String, Double> revrangeWithScores(final long start, final long stop) {
			List<Map.Entry<String, Double>> list = sorted();
			java.util.Collections.reverse(list);
			return withScores(byRank(list, start, stop));
		}

		@Override
		public Set<String> rangeByScore(final double min, final double max) {
			// No offset and no count limit.
			return members(byScore(min, max, 0, -1));
		}

		@Override
		public Set<String> rangeByScore(final double min, final double max, final int offset, final int count) {
			return members(byScore(min, max, offset, count));
		}

		@Override
		public Map<String, Double> rangeByScoreWithScores(final double min, final double max) {
			return withScores(byScore(min, max, 0, -1));
		}

		@Override
		public Map<String, Double> rangeByScoreWithScores(final double min, final double max, final int offset, final int count) {
			return withScores(byScore(min, max, offset, count));
		}

		@Override
		public long size() {
			// Reads without creating an entry, so an unknown key gives 0.
			Map<String, Double> m = dataZSet.get(group).get(key);
			return m == null ? 0 : m.size();
		}
	}

	@Override
	public void del(final Set<String> keys) {
		// Each key is removed from every store, as in del(String...).
		for (String k : keys) {
			remove(k);
		}
	}

	@Override
	public void dels(final String pattern) {
		// Uses the same pattern rule as keys(pattern), and removes matching keys from both the
		// plain values and the hashes; lists are untouched.
		if (pattern.indexOf("*") > 0) {
			Set<String> keys = new HashSet<>();
			String regex = toRegex(pattern);
			kv().keySet().forEach((key) -> {
				if (key.matches(regex)) {
					keys.add(key);
				}
			});
			hash().keySet().forEach((key) -> {
				if (key.matches(regex)) {
					keys.add(key);
				}
			});
			// Keys are collected first and removed afterwards, so neither key set is changed while
			// it is being walked.
			kv().keySet().removeAll(keys);
			hash().keySet().removeAll(keys);
		} else {
			none();
		}
	}

	abstract class Value<T> {

	}

	class StrValue extends Value<String> {

	}

	class SetValue extends Value<String> {

	}

	class ListValue extends Value<String> {

	}

	class MapValue extends Value<String> {

	}

}
