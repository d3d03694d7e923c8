package bee.cloud.cache;

import bee.cloud.cache.redis.SuperCache;
import bee.tool.Tool;
import bee.tool.string.Format;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 内存中的缓存
 */
public class LocalCache extends SuperCache implements Cache {

	/**
	 * All four maps are static, so every LocalCache built with the same group name shares one set
	 * of stores, and the data lives as long as the class does.
	 */
	private static Map<String, Map<String, String>> dataKV = new HashMap<>();

	private static Map<String, Map<String, List<String>>> dataStack = new HashMap<>();

	private static Map<String, Map<String, Set<String>>> dataRSet = new HashMap<>();

	private static Map<String, Map<String, Map<String, String>>> dataHash = new HashMap<>();

	private final String group;

	/**
	 * Builds the per-group stores only on first use of a group; later instances for the same group
	 * reuse them, so data written through one instance is seen by all.
	 */
	public LocalCache(final String group) {
		super(null);
		this.group = group;
		// Presence in dataKV stands for presence in all four maps, since all four are filled
		// together here.
		if (!dataKV.containsKey(group)) {
			Map<String, String> datakv = new HashMap<>();
			dataKV.put(group, datakv);

			Map<String, Map<String, String>> datahash = new HashMap<>();
			dataHash.put(group, datahash);

			Map<String, List<String>> list = new HashMap<>();
			dataStack.put(group, list);

			Map<String, Set<String>> sets = new HashMap<>();
			dataRSet.put(group, sets);
		}
	}

	private Map<String, String> kv() {
		return dataKV.get(group);
	}

	private Map<String, Map<String, String>> hash() {
		return dataHash.get(group);
	}

	/**
	 * Creates and stores an empty inner map for an unknown key, so callers never get null back;
	 * reads through this method leave an empty entry behind.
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
	 * Creates and stores an empty list for an unknown key, so the list is never null and StackList
	 * can hold on to it for later pushes.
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
	 * Logs that the operation is not available in the in-memory cache; callers then get null, 0 or
	 * no effect.
	 */
	private void none() {
		Tool.Log.error("Not supported the cache server:{}!", group);
	}

	@Override
	public boolean connected() {
		// Always true, since there is no server to reach.
		return true;
	}

	@Override
	public String get(final String key) {
		return kv().get(key);
	}

	@Override
	public Set<String> keys(final String pattern) {
		// Only patterns with a "*" after at least one character are handled, and everything from
		// the first "*" on is ignored, so "user:*" matches by the prefix "user:". A leading "*" or
		// no "*" at all is reported as unsupported and gives null.
		if (pattern.indexOf("*") > 0) {
			Set<String> keys = new HashSet<>();
			String prefix = pattern.substring(0, pattern.indexOf("*"));
			kv().keySet().forEach((key) -> {
				if (key.startsWith(prefix)) {
					keys.add(key);
				}
			});
			return keys;
		} else {
			none();
			return null;
		}
	}

	@Override
	public Set<String> keys(final String pattern, final int start, final int count) {
		none();
		return null;
	}

	@Override
	public int count(final String pattern) {
		// keys() returns a fresh set here, so clearing it after taking its size touches no cache
		// data; a null result counts as 0.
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
		// Expiry is not supported in memory: the value is stored without a time limit after
		// logging the error.
		none();
		kv().put(key, value);
	}

	@Override
	public void del(final String... keys) {
		Map<String, String> data = kv();
		for (String key : keys) {
			data.remove(key);
		}
	}

	@Override
	public boolean exists(final String key) {
		return kv().containsKey(key);
	}

	@Override
	public void expire(final String key, final long seconds) {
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
		// Locks on the class, not the instance, because instances of one group share the same
		// maps; the read, add and write must not interleave. A missing key starts from whatever
		// strToLong gives for null, e.g. 0 plus 1 returns 1 and stores "1".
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
		// Copies the key set, so a caller changing the result does not change the cache.
		Set<String> keys = new HashSet<>(hash().keySet());
		return keys;
	}

	@Override
	public boolean hexists(final String key, final String field) {
		Map<String, String> map = hash().get(key);
		return map == null ? false : map.containsKey(field);
	}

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
		for (String f : field) {
			if (map.containsKey(f)) {
				nmap.put(f, map.get(f));
			}
		}
		return nmap;
	}

	@Override
	public void hset(final String key, final Map<String, String> values) {
		Map<String, Map<String, String>> hash = hash();
		hash.put(key, values);
	}

	@Override
	public void hset(final String key, final String field, final String value) {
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
		Map<String, String> hash = hash(key);
		if (hash == null) {
			return;
		}
		for (String f : fields) {
			hash.remove(f);
		}
	}

	@Override
	public <T> T hgetTable(final String key) {
		return hgetTable(key, null);
	}

	@Override
	public <T> T hgetTable(final String key, final Class<T> clazz) {
		Map<String, String> values = hgetAll(key);
		T t = toTable(values, clazz);
		return t;
	}

	@Override
	public <T> void hset(final String key, final T table) {
		Map<String, String> map = toMap(table);
		hset(key, map);
	}

	@Override
	public <T> void hset(final T table) {
		String key = getCacheKey(table);
		hset(key, table);
	}

	@Override
	public long hincrBy(final String key, final String field, final long value) {
		// Same class-wide lock as incr, so a field bump cannot interleave with one from another
		// instance. hash(key) creates the inner map on first use, so a new key and field begin at
		// the value strToLong gives for null.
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
		Map<String, String> hash = hash(key);
		return hash == null ? 0 : hash.size();
	}

	@Override
	public synchronized RSet getRSet(final String key) {
		none();
		return null;
	}

	@Override
	public long llen(final String key) {
		// Checks the key first so that asking for a length does not create an empty list through
		// list(key).
		if (list().containsKey(key)) {
			return list(key).size();
		}
		return 0;
	}

	@Override
	public String lpop(final String key) {
		synchronized (LocalCache.class) {
			// The containsKey check keeps a pop on an unknown key from creating an empty list.
			if (list().containsKey(key) && !list(key).isEmpty()) {
				return list(key).remove(0);
			}
		}
		return null;
	}

	@Override
	public long lpush(final String key, final String... val) {
		synchronized (LocalCache.class) {
			List<String> tmp = Arrays.asList(val);
			// Inserts the whole array at the front in its given order, so lpush("a","b") leaves
			// "a" before "b". The return is the number pushed, not the new list length.
			list(key).addAll(0, tmp);
			return val.length;
		}
	}

	@Override
	public String rpop(final String key) {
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
		synchronized (LocalCache.class) {
			List<String> tmp = Arrays.asList(val);
			list(key).addAll(tmp);
			return val.length;
		}
	}

	@Override
	public Map<String, String> gets(final Set<String> keys) {
		Map<String, String> nmap = new HashMap<>();
		if (Tool.Format.isEmpty(keys)) {
			return nmap;
		}
		Map<String, String> kv = kv();
		for (String k : keys) {
			if (kv.containsKey(k)) {
				nmap.put(k, kv.get(k));
			}
		}
		return nmap;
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
				for (String f : field) {
					if (map.containsKey(f)) {
						nmap.put(f, map.get(f));
					}
				}
				if (!nmap.isEmpty()) {
					data.put(k, nmap);
				}
			}
		}
		return data;
	}

	@Override
	public Stack getStack() {
		none();
		return null;
	}

	@Override
	public Stack getStack(final String key) {
		return new StackList(key);
	}

	/**
	 * Wraps the shared list of one key, so every StackList for that key and the cache's own list
	 * methods see the same elements.
	 */
	private class StackList implements Stack {

		private final List<String> list;

		private StackList(final String key) {
			this.list = list(key);
		}

		@Override
		public void lpush(final String... values) {
			synchronized (LocalCache.class) {
				for (String v : values) {
					// Empty values are skipped here, while the cache's own lpush and rpush store
					// them.
					if (Tool.Format.noEmpty(v)) {
						// Each value goes to the front in turn, so pushing "a","b" ends with "b"
						// first, unlike the cache's lpush.
						list.add(0, v);
					}
				}
			}
		}

		@Override
		public void rpush(final String... values) {
			synchronized (LocalCache.class) {
				for (String v : values) {
					if (Tool.Format.noEmpty(v)) {
						list.add(v);
					}
				}
			}
		}

		@Override
		public String lpop() {
			synchronized (LocalCache.class) {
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
				// Stops early when the list runs out, so the result may be shorter than count;
				// count zero or less gives an empty list.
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
			if (start < 0 || end <= 0 || start >= end) {
				none();
				return newList;
			}
			if (start >= list.size() || end >= list.size()) {
				return newList;
			}
			// subList is a view on the shared list, so changes to either show in the other.
			return list.subList((int) start, (int) end);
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
			// Hands out the live shared list, not a copy.
			return list;
		}

		@Override
		public long lrem(final long count, final String value) {
			synchronized (LocalCache.class) {
				long sum = 0L;
				if (count >= 0) {
					if (count >= list.size()) {
						return 0L;
					}
					sum = list.size() - count;
					list.subList((int) count, list.size()).removeIf((v) -> v.equals(value));
				} else {
					list.subList(0, list.size() - (int) Math.abs(count)).removeIf((v) -> v.equals(value));
					sum = Math.abs(count);
				}
				return sum;
			}
		}

		@Override
		public void ltrim(final long start, long end) {
			// Negative starts and non-positive ends are rejected before locking; Redis-style
			// negative indexes are not supported.
			if (start < 0 || end <= 0) {
				none();
				return;
			}
			synchronized (LocalCache.class) {
				if (start >= list.size()) {
					return;
				}
				// An end past the size is clamped, so ltrim(1, 100) on five items keeps items 1 to
				// 4.
				if (end > list.size()) {
					end = list.size();
				}
				if (end < list.size()) {
					// The tail is cut before the head, because removing the head first would shift
					// the indexes that end refers to.
					list.subList((int) end, list.size()).clear();
				}
				list.subList(0, (int) start).clear();
			}
		}

		@Override
		public String lindex(long index) {
			if (index < 0) {
				// A negative index counts from the end: -1 on five items gives index 4; one that
				// goes past the front gives null.
				index = list.size() - Math.abs(index);
			}
			if (index < 0) {
				return null;
			}
			return list.get((int) index);
		}

		@Override
		public void lset(final long index, final String value) {
			synchronized (LocalCache.class) {
				list.add((int) index, value);
			}
		}

		@Override
		public String rpoplpush(final String dstkey) {
			synchronized (LocalCache.class) {
				String rpop = rpop();
				// Only a non-empty popped value is moved to the destination key; the value is
				// returned either way.
				if (Tool.Format.noEmpty(rpop)) {
					// Pushes onto dstkey through the outer cache, within the same class-wide lock.
					LocalCache.this.lpush(dstkey, rpop);
				}
				return rpop;
			}
		}

		@Override
		public <T> void lpush(final T table) {
			synchronized (LocalCache.class) {
				String str = toStr(table);
				list.add(0, str);
			}
		}

		@Override
		public <T> void lpush(final List<T> table) {
			synchronized (LocalCache.class) {
				// Items are inserted at the front at growing positions, so the given order is kept
				// at the head; null items are skipped without using a position.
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
			// Passes size minus one as the end, so the range is built from start up to the last
			// index.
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
			String str = lpop();
			// An empty or null popped string gives null instead of a parsed object.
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
			List<String> slist = rpop(count);
			List<T> list = new ArrayList<>();
			slist.forEach((str) -> list.add(toTable(str, clazz)));
			return list;
		}

	}

	@Override
	public void close() {
		none();
	}

	@Override
	public void flush() {
		none();
	}

	@Override
	public int getIndex() {
		none();
		return 0;
	}

	private class LocalRSet implements RSet {

		LocalRSet(String key) {

		}

		private SetValue set;

		@Override
		public void add(final String... value) {

		}

		@Override
		public void add(final Set<String> value) {

		}

		@Override
		public void rem(final String... value) {

		}

		@Override
		public void rem(final Set<String> value) {

		}

		@Override
		public Set<String> get() {
			return null;
		}

		@Override
		public boolean has(final String value) {
			return false;
		}

		@Override
		public Set<String> diff(final String keyb) {
			return null;
		}

		@Override
		public Set<String> inter(final String... keys) {
			return null;
		}

		@Override
		public Set<String> union(final String... keys) {
			return null;
		}

		@Override
		public Set<String> union(final Set<String> keys) {
			return null;
		}

		@Override
		public String pop() {
			return null;
		}

		@Override
		public long size() {
			return 0;
		}
	}

	@Override
	public void del(final Set<String> keys) {
		Map<String, String> kv = kv();
		for (String k : keys) {
			kv.remove(k);
		}
	}

	@Override
	public void dels(final String pattern) {
		// Uses the same prefix rule as keys(pattern), and removes matching keys from both the
		// plain values and the hashes; lists are untouched.
		if (pattern.indexOf("*") > 0) {
			Set<String> keys = new HashSet<>();
			String prefix = pattern.substring(0, pattern.indexOf("*"));
			kv().keySet().forEach((key) -> {
				if (key.startsWith(prefix)) {
					keys.add(key);
				}
			});
			hash().keySet().forEach((key) -> {
				if (key.startsWith(prefix)) {
					keys.add(key);
				}
			});
			// Matches are gathered first and removed afterwards, so no map is changed while its
			// key set is being walked.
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
