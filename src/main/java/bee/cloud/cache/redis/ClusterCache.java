/*
 * Implements the Cache interface on a Redis cluster, reaching the JedisCluster client through the
 * cedis field and the table and map conversion helpers inherited from SuperCache. Most methods
 * forward one command to the cluster client, which routes it to the node owning the key's slot.
 * Work over several keys (gets, del, hgets over a key set, set algebra) is split into one command
 * per key. Keyspace-wide work (keys, count) borrows a Jedis connection from each node's pool and
 * closes it in a finally block. HashRSet, StackList and HashZSet each hold only one Redis key and
 * expose set, list and sorted-set commands on it, while getStack() caches one StackList per caller
 * in the stacks map.
 */
package bee.cloud.cache.redis;

import bee.cloud.cache.Cache;
import bee.cloud.engine.db.core.CBase;
import bee.tool.Tool;
import bee.tool.log.Log;
import bee.tool.string.Format;
import bee.tool.string.MD5;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.Tuple;
import redis.clients.jedis.util.JedisClusterCRC16;

/**
 * Holds no connection of its own; each call asks cedis for the cluster client, so commands from
 * different methods can reach different nodes.
 */
public class ClusterCache extends SuperCache implements Cache {

	public ClusterCache(String group) {
		super(group);
	}

	@Override
	public boolean connected() {
		// Probes the cluster with EXISTS on the key "test"; whether that key exists is ignored,
		// and any exception, including a failed connection, is reported as false.
		try {
			JedisCluster cluster = cedis.cluster();
			cluster.exists("test");
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	public String get(String key) {
		return cedis.cluster().get(key);
	}

	@Override
	public Map<String, String> gets(Set<String> keys) {
		// Issues one GET per key instead of MGET, because a cluster MGET needs all keys in one
		// slot; empty keys are skipped, while keys with no value are kept with a null value.
		Map<String, String> map = new HashMap<>();
		for (String key : keys) {
			if (Format.isEmpty(key))
				continue;

			map.put(key, cedis.cluster().get(key));
		}
		return map;
	}

	@Override
	public Set<String> keys(final String pattern) {
		// Runs KEYS on every node returned by getClusterNodes and merges the results into one set,
		// so a key reported by more than one node appears once.
		Set<String> allkeys = new HashSet<>();
		Map<String, JedisPool> nodes = cedis.cluster().getClusterNodes();
		for (JedisPool pool : nodes.values()) {
			Jedis jedis = pool.getResource();
			try {
				Set<String> keys = jedis.keys(pattern);
				allkeys.addAll(keys);
			} finally {
				// Closing the Jedis handle returns it to its node pool, and the finally block does
				// so even when KEYS throws.
				jedis.close();
				jedis = null;
			}
		}

		return allkeys;
	}

	@Override
	public Scan<Set<String>> keys(final String pattern, final long cursor, final int count) {
		// only the first cluster node is scanned
		Map<String, JedisPool> nodes = cedis.cluster().getClusterNodes();
		// The returned cursor belongs to this node's SCAN, so callers resume by passing it back,
		// and a cursor of 0 means the node is fully iterated; count is only a hint, so the set can
		// hold more or fewer keys.
		JedisPool pool = nodes.entrySet().iterator().next().getValue();

		Jedis jedis = pool.getResource();
		try {
			String cs = String.valueOf(cursor);

			ScanParams scanParams = new ScanParams();
			scanParams.match(pattern.getBytes()).count(count);

			Set<String> keys = new HashSet<>();

			ScanResult<String> scan = jedis.scan(cs, scanParams);
			cs = scan.getCursor();

			keys.addAll(scan.getResult());

			Scan<Set<String>> ks = new Scan<>();
			ks.setCursor(Long.valueOf(cs));
			ks.setValue(keys);

			return ks;
		} finally {
			jedis.close();
			jedis = null;
		}
	}

	@Override
	public Cache.Scan<Map<String, String>> hgets(final String key, final long cursor, final int count) {
		// HSCAN is sent on a connection to the node that owns the hash key's slot.
		Jedis jedis = cedis.cluster().getConnectionFromSlot(JedisClusterCRC16.getSlot(key));
		try {
			String cs = String.valueOf(cursor);

			ScanParams scanParams = new ScanParams().count(count);
			ScanResult<Map.Entry<String, String>> sr = jedis.hscan(key, cs, scanParams);
			Map<String, String> map = new HashMap<>();
			// Keeps calling HSCAN until Redis returns cursor "0" or at least count fields are
			// collected; with count 10 and batches of 4, the loop stops after three batches
			// holding 12 fields, so the map can exceed count.
			do {
				sr = jedis.hscan(key, cs, scanParams);
				cs = sr.getCursor();
				List<Map.Entry<String, String>> list = sr.getResult();
				for (Map.Entry<String, String> e : list) {
					map.put(e.getKey(), e.getValue());
				}
			} while (!cs.equals(ScanParams.SCAN_POINTER_START) && map.size() < count);

			Cache.Scan<Map<String, String>> scan = new Cache.Scan<>();
			scan.setValue(map);
			// A cursor of 0 in the result tells the caller the whole hash has been read.
			scan.setCursor(Long.valueOf(cs));
			return scan;
		} finally {
			jedis.close();
			jedis = null;
		}
	}

	@Override
	public String type(String key) {
		JedisCluster cluster = cedis.cluster();
		return cluster.type(key);
	}

	@Override
	public long ttl(String key) {
		JedisCluster cluster = cedis.cluster();
		// Returns Redis's TTL value unchanged, which is -2 for a missing key and -1 for a key
		// without expiry.
		return cluster.ttl(key);
	}

	@Override
	public int count(final String pattern) {
		JedisCluster cluster = cedis.cluster();
		// Every matching key name is held in memory until the scan ends, because only the set size
		// is returned.
		Set<String> counted = new HashSet<>();
		ScanParams scanParams = new ScanParams();
		scanParams.match(pattern);
		scanParams.count(1000);
		for (JedisPool pool : cluster.getClusterNodes().values()) {
			Jedis jedis = pool.getResource();
			try {
				String cursor = ScanParams.SCAN_POINTER_START;
				do {
					// Calls SCAN on each node with a COUNT hint of 1000. It loops until the
					// cursor is "0", which Redis returns once a full iteration is done.
					ScanResult<String> scan = jedis.scan(cursor, scanParams);
					List<String> result = scan.getResult();
					// Keys go into a set, so a key reported by more than one node counts once.
					counted.addAll(result);
					// The batch list is cleared only after its keys have been copied into counted.
					result.clear();
					cursor = scan.getCursor();
				} while (!"0".equals(cursor));
			} finally {
				jedis.close();
			}
		}

		return counted.size();
	}

	@Override
	public void set(String key, String value) {
		cedis.cluster().set(key, value);
	}

	@Override
	public void set(String key, String value, long seconds) {
		// Redis rejects SETEX with a non-positive time, so seconds must be at least 1.
		cedis.cluster().setex(key, seconds, value);
	}

	@Override
	public void del(String... keys) {
		// Sends one DEL per key for the same slot reason as del(Set).
		for (String key : keys)
			cedis.cluster().del(key);
	}

	@Override
	public void del(Set<String> keys) {
		// Deletes the keys one per DEL, since a cluster DEL only accepts keys from a single slot.
		for (String key : keys)
			cedis.cluster().del(key);
	}

	@Override
	public void dels(String pattern) {
		// Collects the matching keys from all nodes first, then deletes them through del(Set),
		// one key per DEL.
		Set<String> keys = keys(pattern);
		// When nothing matches, no DEL is sent; keys created between the KEYS pass and the deletes
		// are not removed.
		if (Tool.Format.isEmpty(keys))
			return;

		del(keys);
	}

	@Override
	public boolean exists(String key) {
		return cedis.cluster().exists(key);
	}

	@Override
	public void expire(String key, long seconds) {
		cedis.cluster().expire(key, seconds);
	}

	@Override
	public void expire(String key, Date date) {
		// EXPIREAT takes a unix timestamp in seconds
		cedis.cluster().expireAt(key, (date.getTime() / 1000));
	}

	@Override
	public void persist(String key) {
		cedis.cluster().persist(key);
	}

	@Override
	public long incr(String key) {
	    // Redis treats a missing key as 0, so the first call on a new key returns 1.
	    return cedis.cluster().incr(key);
	}

	@Override
	public long incr(String key, long increment) {
		return cedis.cluster().incrBy(key, increment);
	}

	@Override
	public Set<String> hkeys(String key) {
		return cedis.cluster().hkeys(key);
	}

	@Override
	public boolean hexists(String key, String field) {
		return cedis.cluster().hexists(key, field);
	}

	@Override
	public Map<String, String> hgetAll(String key) {
		return cedis.cluster().hgetAll(key);
	}

	@Override
	public String hget(String key, String field) {
		return cedis.cluster().hget(key, field);
	}

	@Override
	public Map<String, String> hgets(String key, String... field) {
		// Unlike hgets(String, Set), this version also leaves out fields whose value is missing or
		// empty, so the map holds only fields that have content.
		Map<String, String> values = new HashMap<>();
		for (String f : field) {
			if (Format.isEmpty(f))
				continue;

			String hget = cedis.cluster().hget(key, f);
			if (Format.isEmpty(hget))
				continue;
			values.put(f, hget);
		}
		return values;
	}

	@Override
	public Map<String, Map<String, String>> hgets(Set<String> keys, String... field) {
		// An empty or null key set returns null instead of an empty map; otherwise every key is
		// present, possibly mapped to an empty map.
		if (keys == null || keys.size() == 0)
			return null;
		Map<String, Map<String, String>> values = new HashMap<>();
		for (String key : keys) {
			values.put(key, hgets(key, field));
		}
		return values;
	}

	@Override
	public Map<String, String> hgets(String key, Set<String> field) {
		// Keeps fields whose HGET result is null, so absent fields appear with a null value.
		Map<String, String> values = new HashMap<>();
		for (String f : field) {
			if (Format.isEmpty(f))
				continue;

			values.put(f, cedis.cluster().hget(key, f));
		}
		return values;
	}

	@Override
	public Map<String, Map<String, String>> hgets(Set<String> keys, Set<String> field) {
		if (keys == null || keys.size() == 0)
			return null;
		Map<String, Map<String, String>> values = new HashMap<>();
		for (String key : keys) {
			values.put(key, hgets(key, field));
		}
		return values;
	}

	@Override
	public void hset(String key, Map<String, String> values) {
		// Returning early avoids sending HSET with no field-value pairs, which Redis rejects.
		if (values == null || values.isEmpty())
			return;
		cedis.cluster().hset(key, values);
	}

	@Override
	public <T> T hgetTable(String key) {
		// Failures in the read or in toTable are logged and surface to the caller only as a null
		// result.
		try {
			Map<String, String> values = cedis.cluster().hgetAll(key);
			T table = toTable(values);
			return table;
		} catch (Exception e) {
			Tool.Log.error(e);
		}
		return null;
	}

	@Override
	public <T> T hgetTable(String key, Class<T> clazz) {
		try {
			Map<String, String> values = cedis.cluster().hgetAll(key);
			T t = super.toTable(values, clazz);
			return t;
		} catch (Exception e) {
			Tool.Log.error(e);
		}
		return null;
	}

	@Override
	public <T> void hset(String key, T table) {
		if (table == null)
			return;
		Map<String, String> values = toMap(table);
		cedis.cluster().hset(key, values);
	}

	@Override
	public <T> void hset(T t) {
		// Three writes in order, none atomic with the others: the record hash under getCacheKey,
		// then for a CBase a plain string key holding its primary key, then for records with a
		// parent_id field the PK added to a children set; for data source "main", table "menu",
		// parent_id 7 and PK 12 that is SADD "main:menu:7:children" "12".
		String key = getCacheKey(t);

		hset(key, t);

		if (t instanceof CBase) {
			CBase tb = (CBase) t;
			String okey = getCacheOthKey(tb);
			// A null alternate key means the record has none, so no extra SET is sent.
			if (okey != null)
				set(okey, tb.getPK() + "");
		}

		boolean isTree = containsField(t, "parent_id");
		if (isTree && t instanceof CBase) {
			CBase table = (CBase) t;
			String tkey = String.format("%s:%s:%s:children", table.getDSName(), table.getTableName(),
					table.getValue("parent_id"));
			RSet rset = getRSet(tkey);
			rset.add(table.getPK().toString());
		}
	}

	@Override
	public void hset(String key, String field, String value) {
		cedis.cluster().hset(key, field, value);
	}

	@Override
	public void hset(String key, String... fields_values) {
		// The array is turned into a map by toMap and written through hset(key, Map), so an empty
		// map writes nothing.
		Map<String, String> map = toMap(fields_values);

		hset(key, map);
	}

	@Override
	public void hdel(String key, String... fields) {
		// Returns without a call when there are no fields or the first field is null; only the
		// first element is checked.
		if (fields.length == 0 || fields[0] == null)
			return;

		cedis.cluster().hdel(key, fields);
	}

	@Override
	public void hdel(String key, Set<String> fields) {
		if (fields == null || fields.isEmpty())
			return;
		cedis.cluster().hdel(key, (String[]) Tool.Format.toArray(fields));
	}

	@Override
	public long hincrBy(String key, String field, long value) {
		return cedis.cluster().hincrBy(key, field, value);
	}

	@Override
	public long hincrBy(String key, String field) {
		// Uses a step of 1, matching HINCRBY's behaviour of starting a missing field at 0.
		return cedis.cluster().hincrBy(key, field, 1L);
	}

	@Override
	public long hlen(String key) {
		return cedis.cluster().hlen(key);
	}

	@Override
	public long llen(String key) {
		return cedis.cluster().llen(key);
	}

	@Override
	public String lpop(String key) {
		return cedis.cluster().lpop(key);
	}

	@Override
	public long lpush(String key, String... val) {
		// LPUSH inserts the values left to right, so lpush(k, "a", "b") leaves "b" at the head.
		return cedis.cluster().lpush(key, val);
	}

	@Override
	public long lpush(String key, List<String> val) {
		// All list elements go out in one LPUSH, so the last element of the list ends up at the
		// head.
		return cedis.cluster().lpush(key, (String[]) Tool.Format.toArray(val));
	}

	@Override
	public String rpop(String key) {
		return cedis.cluster().rpop(key);
	}

	@Override
	public long rpush(String key, String... val) {
		return cedis.cluster().rpush(key, val);
	}

	@Override
	public long rpush(String key, List<String> val) {
		return cedis.cluster().rpush(key, (String[]) Tool.Format.toArray(val));
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
		cedis.returnResource();
	};

	@Override
	public int getIndex() {
		// Redis Cluster only supports database 0.
		return 0;
	};

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		cedis = null;
	};

	/**
	 * Maps a caller digest from getKey to that caller's StackList; guarded by the synchronized
	 * getStack, and entries are never removed.
	 */
	private Map<String, Stack> stacks = new HashMap<String, Stack>();

	// identifies the caller by the outermost stack frame
	private String getKey() {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		StackTraceElement ste = stack[stack.length - 1];
		// getResource is called on the StackTraceElement class, so the first part is the classpath
		// root and the text varies only with the outermost frame's class name; the MD5 digest of
		// that text is the key.
		String key = ste.getClass().getResource("/") + ste.getClassName().replace(".", "/");
		Log.debug(key);
		return MD5.encode(key);
	}

	@Override
	public synchronized Stack getStack() {
		String visitor = getKey();
		if (stacks.containsKey(visitor)) {
			if (stacks.get(visitor) != null) {
				return stacks.get(visitor);
			}
		}
		Stack stack = new StackList(visitor);
		stacks.put(visitor, stack);
		return stack;
	}

	@Override
	public synchronized RSet getRSet(String key) {
		// A new wrapper is made on each call; it keeps only the key, so two wrappers for the same
		// key act on the same Redis set.
		RSet rset = new HashRSet(key);
		return rset;
	}

	@Override
	public ZSet getZSet(String key) {
		return new HashZSet(key);
	}

	@Override
	public synchronized Stack getStack(String key) {
		Stack stack = new StackList(key);
		return stack;
	}

	private class HashRSet extends SuperRSet {

		private final String key;

		private HashRSet(String key) {
			this.key = key;
		}

		@Override
		public void add(String... value) {
			cedis.cluster().sadd(key, value);
		}

		@Override
		public void add(Set<String> value) {
			String[] tmp = new String[value.size()];
			value.toArray(tmp);
			cedis.cluster().sadd(key, tmp);
		}

		@Override
		public void rem(String... value) {
			cedis.cluster().srem(key, value);
		}

		@Override
		public void rem(Set<String> value) {
			String[] tmp = new String[value.size()];
			value.toArray(tmp);
			cedis.cluster().srem(key, tmp);
		}

		@Override
		public Set<String> get() {
			return cedis.cluster().smembers(key);
		}

		@Override
		public Scan<Set<String>> get(long cursor, final int count) {
			JedisCluster cluster = cedis.cluster();
			ScanParams scanParams = new ScanParams().count(count);

			String cur = String.valueOf(cursor);
			Set<String> elements = new HashSet<>();
			do {
				ScanResult<byte[]> scanResult = cluster.sscan(key.getBytes(), cur.getBytes(), scanParams);
				List<byte[]> result = scanResult.getResult();
				for (byte[] b : result)
					elements.add(new String(b));

				cur = scanResult.getCursor();
			} while (!cur.equals(ScanParams.SCAN_POINTER_START) && (elements.size() < count));

			Scan<Set<String>> scan = new Scan<>();
			scan.setValue(elements);
			scan.setCursor(Long.valueOf(cur));

			return scan;
		}

		@Override
		public boolean has(String value) {
			return cedis.cluster().sismember(key, value);
		}

		@Override
		public Set<String> diff(String keyb) {
			// Fetches both sets and subtracts locally, which works even when the two keys hash to
			// different slots, where a cluster SDIFF would be refused.
			Set<String> result = new HashSet<>(cedis.cluster().smembers(key));
			result.removeAll(cedis.cluster().smembers(keyb));
			return result;
		}

		@Override
		public Set<String> inter(String... keys) {
			// This set's own key is added to the given keys, and the Set drops a duplicate if the
			// caller passed it too; combine gives the same result in any key order.
			Set<String> rkeys = new HashSet<>(Tool.Format.arrToSet(keys));
			rkeys.add(key);
			String[] nkeys = new String[rkeys.size()];
			rkeys.toArray(nkeys);
			return combine(nkeys, true);
		}

		@Override
		public Set<String> union(String... keys) {
			Set<String> rkeys = new HashSet<>(Tool.Format.arrToSet(keys));
			rkeys.add(key);
			String[] nkeys = new String[rkeys.size()];
			rkeys.toArray(nkeys);
			return combine(nkeys, false);
		}

		@Override
		public Set<String> union(Set<String> rkeys) {
			// This key is added into the caller's own set before the union is taken.
			rkeys.add(key);
			String[] nkeys = new String[rkeys.size()];
			rkeys.toArray(nkeys);
			return combine(nkeys, false);
		}

		private Set<String> combine(String[] nkeys, boolean inter) {
			// The first key's members seed the result, then each further set is intersected or
			// merged; for {a,b} and {b,c}, inter gives {b} and union gives {a,b,c}, and a missing
			// key reads as empty, so an intersection with it is empty.
			Set<String> result = null;
			for (String k : nkeys) {
				Set<String> members = cedis.cluster().smembers(k);
				if (result == null)
					result = new HashSet<>(members);
				else if (inter)
					result.retainAll(members);
				else
					result.addAll(members);
			}
			return result == null ? new HashSet<>() : result;
		}

		@Override
		public String pop() {
			// SPOP removes and returns a random member, or null when the set is empty.
			return cedis.cluster().spop(key);
		}

		@Override
		public long size() {
			return cedis.cluster().scard(key);
		}
	}

	private class StackList extends SuperStack {

		private final String key;

		private StackList(String key) {
			this.key = key;
		}

		@Override
		public void lpush(String... values) {
			cedis.cluster().lpush(key, values);
		}

		@Override
		public void rpush(String... values) {
			cedis.cluster().rpush(key, values);
		}

		@Override
		public String lpop() {
			return cedis.cluster().lpop(key);
		}

		@Override
		public String rpop() {
			return cedis.cluster().rpop(key);
		}

		@Override
		public long llen() {
			return cedis.cluster().llen(key);
		}

		@Override
		public List<String> lrange(long start, long end) {
			return cedis.cluster().lrange(key, start, end);
		}

		@Override
		public long lrem(long count, String value) {
			return cedis.cluster().lrem(key, count, value);
		}

		@Override
		public List<String> lpop(int count) {
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < count; i++) {
				// Each pop is a separate round trip, and the sequence is not atomic. Popping stops
				// once the list is empty.
				String value = cedis.cluster().lpop(key);
				if (value == null) {
					break;
				}
				list.add(value);
			}
			return list;
		}

		@Override
		public List<String> rpop(int count) {
			// Mirrors lpop(count) from the right end; a count of zero or less returns an empty
			// list.
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < count; i++) {
				String value = cedis.cluster().rpop(key);
				if (value == null) {
					break;
				}
				list.add(value);
			}
			return list;
		}

		@Override
		public List<String> lrange(long start) {
			// An end of -1 means the last element, so lrange() returns the whole list.
			return lrange(start, -1);
		}

		@Override
		public List<String> lrange() {
			return lrange(0);
		}

		@Override
		public void ltrim(long start, long end) {
			cedis.cluster().ltrim(key, start, end);
		}

		@Override
		public String lindex(long index) {
			return cedis.cluster().lindex(key, index);
		}

		@Override
		public void lset(long index, String value) {
			cedis.cluster().lset(key, index, value);
		}

		@Override
		public String rpoplpush(String dstkey) {
			return cedis.cluster().rpoplpush(key, dstkey);
		}

		@Override
		public <T> void lpush(T table) {
			cedis.cluster().lpush(key, toStr(table));
		}

		@Override
		public <T> void lpush(List<T> table) {
			// Pushes from the last element to the first so the list keeps the caller's order at
			// the head: for [x, y, z] it pushes z, y, then x, leaving x, y, z.
			for (int i = table.size() - 1; i >= 0; i--) {
				cedis.cluster().lpush(key, toStr(table.get(i)));
			}
		}

		@Override
		public <T> void rpush(T table) {
			cedis.cluster().rpush(key, toStr(table));
		}

		@Override
		public <T> void rpush(List<T> table) {
			// One RPUSH per element keeps the order, though other clients can interleave between
			// pushes.
			for (T tb : table) {
				cedis.cluster().rpush(key, toStr(tb));
			}
		}

		@Override
		public <T> List<T> lrangeTB(long start, long end) {
			return lrangeTB(start, end, null);
		}

		@Override
		public <T> List<T> lrangeTB(long start, long end, Class<T> clazz) {
			// Each stored string is converted by toTable with the given class; the overloads
			// without a class pass null.
			List<String> list = cedis.cluster().lrange(key, start, end);

			List<T> tbs = new ArrayList<>();
			list.forEach(tbstr -> tbs.add(toTable(tbstr, clazz)));
			list.clear();
			return tbs;
		}

		@Override
		public <T> List<T> lrangeTB(long start) {
			return lrangeTB(start, null);
		}

		@Override
		public <T> List<T> lrangeTB(long start, Class<T> clazz) {
			return lrangeTB(start, -1, clazz);
		}

		@Override
		public <T> List<T> lrangeTB() {
			return lrangeTB((Class<T>) null);
		}

		@Override
		public <T> List<T> lrangeTB(Class<T> clazz) {
			return lrangeTB(0, clazz);
		}

		@Override
		public <T> T lpopTB() {
			return lpopTB(null);
		}

		@Override
		public <T> T lpopTB(Class<T> clazz) {
			return toTable(lpop(), clazz);
		}

		@Override
		public <T> T rpopTB() {
			return rpopTB(null);
		}

		@Override
		public <T> T rpopTB(Class<T> clazz) {
			return toTable(rpop(), clazz);
		}

		@Override
		public <T> List<T> lpopTB(int count) {
			return lpopTB(count, null);
		}

		@Override
		public <T> List<T> lpopTB(int count, Class<T> clazz) {
			// Pops up to count strings through lpop(count), then converts each in popped order.
			List<String> list = lpop(count);

			List<T> tbs = new ArrayList<>();
			list.forEach(tbstr -> tbs.add(toTable(tbstr, clazz)));
			list.clear();
			return tbs;
		}

		@Override
		public <T> List<T> rpopTB(int count) {
			return rpopTB(count, null);
		}

		@Override
		public <T> List<T> rpopTB(int count, Class<T> clazz) {
			List<String> list = rpop(count);

			List<T> tbs = new ArrayList<>();
			list.forEach(tbstr -> tbs.add(toTable(tbstr, clazz)));
			list.clear();
			return tbs;
		}
	}

	private class HashZSet extends SuperZSet {

		private final String key;

		private HashZSet(String key) {
			this.key = key;
		}

		@Override
		public long add(String member, double score) {
			// ZADD returns the number of new members, so it gives 0 when only an existing member's
			// score changes.
			return cedis.cluster().zadd(key, score, member);
		}

		@Override
		public long add(Map<String, Double> scoreMembers) {
			return cedis.cluster().zadd(key, scoreMembers);
		}

		@Override
		public long rem(String... member) {
			return cedis.cluster().zrem(key, member);
		}

		@Override
		public long rem(Set<String> member) {
			String[] tmp = new String[member.size()];
			member.toArray(tmp);
			return cedis.cluster().zrem(key, tmp);
		}

		@Override
		public long remRangeByRank(long start, long stop) {
			return cedis.cluster().zremrangeByRank(key, start, stop);
		}

		@Override
		public long remRangeByScore(double min, double max) {
			return cedis.cluster().zremrangeByScore(key, min, max);
		}

		@Override
		public double incrby(String member, double increment) {
			// Returns the member's new score; a missing member starts from 0.
			return cedis.cluster().zincrby(key, increment, member);
		}

		@Override
		public long rank(String member) {
			// ZRANK gives null for an absent member, which is mapped to -1 so a primitive long can
			// be returned; the first member has rank 0.
			Long rank = cedis.cluster().zrank(key, member);
			return rank == null ? -1L : rank;
		}

		@Override
		public long revrank(String member) {
			Long rank = cedis.cluster().zrevrank(key, member);
			return rank == null ? -1L : rank;
		}

		@Override
		public Set<String> range(long start, long stop) {
			return cedis.cluster().zrange(key, start, stop);
		}

		@Override
		public Map<String, Double> rangeWithScores(long start, long stop) {
			// An empty range returns null instead of an empty map; the LinkedHashMap keeps the
			// iteration order of the returned tuples.
			Set<Tuple> set = cedis.cluster().zrangeWithScores(key, start, stop);
			if (Tool.isEmpty(set))
				return null;
			Map<String, Double> map = new LinkedHashMap<>();
			for (Tuple t : set)
				map.put(t.getElement(), t.getScore());

			return map;
		}

		@Override
		public Set<String> revrange(long start, long stop) {
			return cedis.cluster().zrevrange(key, start, stop);
		}

		@Override
		public Map<String, Double> revrangeWithScores(long start, long stop) {
			Set<Tuple> set = cedis.cluster().zrevrangeWithScores(key, start, stop);
			if (Tool.isEmpty(set))
				return null;
			Map<String, Double> map = new LinkedHashMap<>();
			for (Tuple t : set)
				map.put(t.getElement(), t.getScore());

			return map;
		}

		@Override
		public Set<String> rangeByScore(double min, double max) {
			return cedis.cluster().zrangeByScore(key, min, max);
		}

		@Override
		public Set<String> rangeByScore(double min, double max, int offset, int count) {
			// offset and count map onto ZRANGEBYSCORE's LIMIT clause, skipping offset members and
			// returning at most count.
			return cedis.cluster().zrangeByScore(key, min, max, offset, count);
		}

		@Override
		public Map<String, Double> rangeByScoreWithScores(double min, double max) {
			Set<Tuple> set = cedis.cluster().zrangeByScoreWithScores(key, min, max);
			if (Tool.isEmpty(set))
				return null;

			Map<String, Double> map = new LinkedHashMap<>();
			for (Tuple t : set)
				map.put(t.getElement(), t.getScore());

			return map;
		}

		@Override
		public Map<String, Double> rangeByScoreWithScores(double min, double max, int offset, int count) {
			Set<Tuple> set = cedis.cluster().zrangeByScoreWithScores(key, min, max, offset, count);
			if (Tool.isEmpty(set))
				return null;
			Map<String, Double> map = new LinkedHashMap<>();
			for (Tuple t : set)
				map.put(t.getElement(), t.getScore());

			return map;
		}

		@Override
		public long size() {
			return cedis.cluster().zcard(key);
		}
	}
}
