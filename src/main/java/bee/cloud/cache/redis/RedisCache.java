/*
 * Implements the Cache interface on Redis through one Jedis connection and one Pipeline opened on
 * it, both taken lazily and held by the instance. Reads, deletes, counters and direct list calls
 * go straight through jedis(). Plain sets, hash writes, set adds and removes, and stack pushes are
 * queued on the pipeline and reach the server only when flush() or close() syncs it. The inner
 * HashRSet, StackList and HashZSet views each wrap one Redis key and share the outer connection
 * and pipeline. HashZSet syncs after every write so it can return the reply.
 */
package bee.cloud.cache.redis;

import bee.cloud.cache.Cache;
import bee.cloud.engine.db.core.CBase;
import bee.tool.Tool;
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
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.Tuple;

/**
 * Keeps one connection and one pipeline per instance, so queued writes from every method and every
 * view go out together on the next sync.
 */
public class RedisCache extends SuperCache implements Cache {

	// Taken on first use, so an unreachable server shows up in connected() instead of failing the
	// constructor.
	private Jedis jedis;

	/**
	 * Write commands pile up here until flush(), close() or a HashZSet write syncs them. close()
	 * sets it back to null.
	 */
	private Pipeline pipeline;

	public RedisCache(String group) {
		super(group);
	}

	/**
	 * Lazily fetches a connection again after close() has set it to null. The pipeline runs on this
	 * same connection, so while writes are queued on it a read throws "Cannot use Jedis when in
	 * Pipeline"; flush() or close() first.
	 */
	private synchronized Jedis jedis() {
		if (jedis == null) {
			jedis = cedis.jedis();
		}
		return jedis;
	}

	/**
	 * Lazily creates the pipeline again after close() has set it to null, on the held connection so
	 * that close() returns it. All queued writes share this one pipeline until they are synced.
	 */
	private synchronized Pipeline pipeline() {
		if (pipeline == null) {
			pipeline = jedis().pipelined();
		}
		return pipeline;
	}

	@Override
	public boolean connected() {
		try {
			// Probes on a connection of its own from cedis rather than the held one, so a pending
			// pipeline is not disturbed. The finally block hands that connection back whether or
			// not EXISTS succeeds.
			Jedis jedis = cedis.jedis();
			try {
				jedis.exists("test");
				return true;
			} finally {
				cedis.returnResource(jedis);
			}
		} catch (Exception e) {
			// Any failure, in taking the connection or in the EXISTS call, is reported as not
			// connected rather than thrown.
			return false;
		}

	}

	@Override
	public String get(String key) {
		return jedis().get(key);
	}

	@Override
	public Map<String, String> gets(Set<String> keys) {
		Map<String, String> map = new HashMap<String, String>();
		Jedis jedis = jedis();
		for (String key : keys) {
			// Empty keys are skipped. A key that does not exist still gets an entry, with a null
			// value.
			if (Format.isEmpty(key)) {
				continue;
			}
			map.put(key, jedis.get(key));
		}
		return map;
	}

	@Override
	public Set<String> keys(String pattern) {
		return jedis().keys(pattern);
	}

	@Override
	public Scan<Set<String>> keys(String pattern, long cursor, int count) {
		Jedis jedis = jedis();
		String cs = String.valueOf(cursor);

		ScanParams scanParams = new ScanParams();
		scanParams.match(pattern.getBytes()).count(count);
		Set<String> keys = new HashSet<String>();
		// A single SCAN call. Its count is only a hint, so the batch can hold more or fewer than
		// count keys, or none while the cursor is still nonzero. A returned cursor of 0 means the
		// pass is finished. For example, start at 0 and feed each returned cursor back until 0
		// comes back.
		ScanResult<String> scan = jedis.scan(cs, scanParams);
		cs = scan.getCursor();
		keys.addAll(scan.getResult());
		Scan<Set<String>> ks = new Scan<Set<String>>();
		ks.setCursor(Long.valueOf(cs));
		ks.setValue(keys);
		return ks;
	}

	@Override
	public Scan<Map<String, String>> hgets(String key, long cursor, int count) {
		// Uses a connection of its own from cedis instead of the held one, and returns it in the
		// finally block.
		Jedis jedis = cedis.jedis();
		try {
			String cs = String.valueOf(cursor);
			ScanParams scanParams = new ScanParams().count(count);
			ScanResult<Map.Entry<String, String>> sr = jedis.hscan(key, cs, scanParams);
			Map<String, String> map = new HashMap<String, String>();
			// HSCAN repeats until the cursor comes back to "0" or at least count fields are
			// gathered. With count 10 and batches of 4, 4 and 5 fields, it stops after the third
			// batch holding 13 fields. The cursor it returns resumes from there.
			do {
				sr = jedis.hscan(key, cs, scanParams);
				cs = sr.getCursor();
				List<Map.Entry<String, String>> list = sr.getResult();
				for (Map.Entry<String, String> e : list) {
					// If a field comes back in more than one batch, the later value overwrites the
					// earlier one.
					map.put(e.getKey(), e.getValue());
				}
			} while (!cs.equals(ScanParams.SCAN_POINTER_START) && map.size() < count);
			Scan<Map<String, String>> scan = new Scan<Map<String, String>>();
			scan.setValue(map);
			scan.setCursor(Long.valueOf(cs));
			return scan;
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public String type(String key) {
		Jedis jedis = jedis();
		return jedis.type(key);
	}

	@Override
	public long ttl(String key) {
		Jedis jedis = jedis();
		return jedis.ttl(key);
	}

	@Override
	public int count(String pattern) {
		Jedis jedis = jedis();
		int total = 0;
		// A full SCAN pass in batches hinted at 1000, adding up the size of each batch until the
		// cursor returns to "0".
		String cursor = ScanParams.SCAN_POINTER_START;
		ScanParams scanParams = new ScanParams();
		scanParams.match(pattern);
		scanParams.count(1000);
		do {
			ScanResult<String> scan = jedis.scan(cursor, scanParams);
			List<String> result = scan.getResult();
			total += result.size();
			result.clear();
			cursor = scan.getCursor();
		} while (!"0".equals(cursor));
		return total;
	}

	@Override
	public void set(String key, String value) {
		// Queued only. A get() on this key before flush() does not see the new value.
		pipeline().set(key, value);
	}

	@Override
	public void set(String key, String value, long seconds) {
		// SETEX takes the seconds before the value, and is queued like set().
		pipeline().setex(key, seconds, value);
	}

	@Override
	public void del(String... keys) {
		for (int i = 0; i < keys.length; i++) {
			keys[i] = keys[i];
		}
		// Sent at once, not through the pipeline, so a delete can reach the server before writes
		// queued earlier for the same key.
		jedis().del(keys);
	}

	@Override
	public void del(Set<String> keys) {
		String[] arr = new String[keys.size()];
		int i = 0;
		for (String key : keys) {
			arr[i++] = key;
		}
		jedis().del(arr);
	}

	@Override
	public void dels(String pattern) {
		// Looks the keys up with KEYS, then removes them with one DEL.
		Set<String> keys = keys(pattern);
		// Returns early because DEL with no keys would be rejected.
		if (Tool.Format.isEmpty(keys)) {
			return;
		}
		del(keys);
	}

	@Override
	public boolean exists(String key) {
		return jedis().exists(key);
	}

	@Override
	public void expire(String key, long seconds) {
		jedis().expire(key, seconds);
	}

	@Override
	public void expire(String key, Date date) {
		// EXPIREAT takes a unix timestamp in seconds
		jedis().expireAt(key, date.getTime() / 1000);
	}

	@Override
	public void persist(String key) {
		jedis().persist(key);
	}

	@Override
	public long incr(String key) {
		return jedis().incr(key);
	}

	@Override
	public long incr(String key, long increment) {
		return jedis().incrBy(key, increment);
	}

	@Override
	public Set<String> hkeys(String key) {
		return jedis().hkeys(key);
	}

	@Override
	public boolean hexists(String key, String field) {
		return jedis().hexists(key, field);
	}

	@Override
	public Map<String, String> hgetAll(String key) {
		return jedis().hgetAll(key);
	}

	@Override
	public String hget(String key, String field) {
		return jedis().hget(key, field);
	}

	@Override
	public Map<String, String> hgets(String key, String... field) {
		Map<String, String> values = new HashMap<String, String>();
		for (String f : field) {
			// Empty field names are skipped. Fields whose value is null or empty are left out of
			// the map. The Set overload below instead stores them with a null value.
			if (Format.isEmpty(f)) {
				continue;
			}
			// One HGET round trip per field, on the held connection.
			String hget = jedis().hget(key, f);
			if (Format.isEmpty(hget)) {
				continue;
			}
			values.put(f, hget);
		}
		return values;
	}

	@Override
	public Map<String, Map<String, String>> hgets(Set<String> keys, String... field) {
		// A null or empty key set gives null, not an empty map.
		if (keys == null || keys.size() == 0) {
			return null;
		}
		Map<String, Map<String, String>> values = new HashMap<String, Map<String, String>>();
		for (String key : keys) {
			values.put(key, hgets(key, field));
		}
		return values;
	}

	@Override
	public Map<String, String> hgets(String key, Set<String> field) {
		Map<String, String> values = new HashMap<String, String>();
		for (String f : field) {
			if (Format.isEmpty(f)) {
				continue;
			}
			// Unlike the varargs overload, a missing field is stored here with a null value.
			values.put(f, jedis().hget(key, f));
		}
		return values;
	}

	@Override
	public Map<String, Map<String, String>> hgets(Set<String> keys, Set<String> field) {
		if (keys == null || keys.size() == 0) {
			return null;
		}
		Map<String, Map<String, String>> values = new HashMap<String, Map<String, String>>();
		for (String key : keys) {
			values.put(key, hgets(key, field));
		}
		return values;
	}

	@Override
	public void hset(String key, Map<String, String> values) {
		// Skipped because HSET with no field-value pairs would be rejected. It also keeps hset(T)
		// and hset(key, fields_values) from queuing empty writes.
		if (values == null || values.isEmpty()) {
			return;
		}
		pipeline().hset(key, values);
	}

	@Override
	public <T> T hgetTable(String key) {
		try {
			// HGETALL is read at once, then super.toTable converts the map. Any exception from
			// either step is logged, and null is returned.
			Map<String, String> values = jedis().hgetAll(key);
			T table = super.toTable(values);
			return table;
		} catch (Exception e) {
			Tool.Log.error(e);
		}
		return null;
	}

	@Override
	public <T> T hgetTable(String key, Class<T> clazz) {
		try {
			Map<String, String> values = jedis().hgetAll(key);
			T t = super.toTable(values, clazz);
			return t;
		} catch (Exception e) {
			Tool.Log.error(e);
		}
		return null;
	}

	@Override
	public <T> void hset(String key, T table) {
		if (table == null) {
			return;
		}
		// The table is turned into a field map by super.toMap, then queued as one HSET.
		Map<String, String> values = super.toMap(table);
		pipeline().hset(key, values);
	}

	@Override
	public <T> void hset(T t) {
		// All the writes below are only queued, so the hash, the secondary key and the children
		// set reach the server together on the next sync.
		String key = getCacheKey(t);
		hset(key, t);
		if (t instanceof CBase) {
			CBase tb = (CBase) t;
			String okey = getCacheOthKey(tb);
			// The secondary key is written only when getCacheOthKey returns one. Its value is the
			// primary key as a string, which is "null" if getPK() returns null.
			if (okey != null) {
				set(okey, tb.getPK() + "");
			}
		}
		boolean isTree = containsField(t, "parent_id");
		if (isTree && t instanceof CBase) {
			CBase table = (CBase) t;
			// Adds this row to its parent's set of children. For data source "main", table "menu"
			// and parent_id 7, the key is "main:menu:7:children", and it gains this row's primary
			// key.
			String tkey = String.format("%s:%s:%s:children", table.getDSName(), table.getTableName(), table.getValue("parent_id"));
			RSet rset = getRSet(tkey);
			rset.add(table.getPK().toString());
		}
	}

	@Override
	public void hset(String key, String field, String value) {
		pipeline().hset(key, field, value);
	}

	@Override
	public void hset(String key, String... fields_values) {
		// Converted by toMap and then handled like the map overload, so an empty result writes
		// nothing.
		Map<String, String> map = toMap(fields_values);
		hset(key, map);
	}

	@Override
	public void hdel(String key, String... fields) {
		if (fields.length == 0) {
			return;
		}
		// Only the first field is checked for null.
		if (fields[0] == null) {
			return;
		}
		jedis().hdel(key, fields);
	}

	@Override
	public void hdel(String key, Set<String> fields) {
		if (fields == null || fields.isEmpty()) {
			return;
		}
		// HDEL is sent at once, like the varargs overload.
		jedis().hdel(key, (String[]) Tool.Format.toArray(fields));
	}

	@Override
	public long hincrBy(String key, String field, long value) {
		return jedis().hincrBy(key, field, value);
	}

	@Override
	public long hincrBy(String key, String field) {
		// Increments by 1.
		return jedis().hincrBy(key, field, 1L);
	}

	@Override
	public long hlen(String key) {
		return jedis().hlen(key);
	}

	@Override
	public long llen(String key) {
		return jedis().llen(key);
	}

	@Override
	public String lpop(String key) {
		return jedis().lpop(key);
	}

	@Override
	public long lpush(String key, String... val) {
		return jedis().lpush(key, val);
	}

	@Override
	public long lpush(String key, List<String> val) {
		return jedis().lpush(key, (String[]) Tool.Format.toArray(val));
	}

	@Override
	public String rpop(String key) {
		return jedis().rpop(key);
	}

	@Override
	public long rpush(String key, String... val) {
		return jedis().rpush(key, val);
	}

	@Override
	public long rpush(String key, List<String> val) {
		return jedis().rpush(key, (String[]) Tool.Format.toArray(val));
	}

	@Override
	public void close() {
		synchronized (RedisCache.class) {
			// Flushing first makes sure queued writes are sent before the pipeline and connection
			// are handed back. Because flush() goes through pipeline(), this opens a connection
			// and a pipeline if none were held.
			flush();
			cedis.returnResource(pipeline);
			// Setting both fields to null makes the next call to jedis() or pipeline() take fresh
			// ones.
			pipeline = null;
			cedis.returnResource(jedis);
			jedis = null;
		}
	}

	@Override
	public void flush() {
		// Sends every queued command and reads their replies. After this the held connection can
		// be used for reads again.
		pipeline().sync();
	}

	@Override
	public int getIndex() {
		return cedis.getIndex();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		close();
		cedis = null;
	}

	/**
	 * Filled only by getStack(). Entries stay for the life of the instance.
	 */
	private Map<String, Stack> stacks = new HashMap<String, Stack>();

	// Identifies the caller by the outermost stack frame
	private String getKey() {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		StackTraceElement ste = stack[stack.length - 1];
		// The joined string is hashed with MD5, and the hash is the key getStack() caches under.
		String key = ste.getClass().getResource("/") + ste.getClassName().replace(".", "/");
		Tool.Log.debug(key);
		return MD5.encode(key);
	}

	/**
	 * Returns one StackList per caller key and caches it in this instance's map. Later calls
	 * from the same key get the same object.
	 */
	@Override
	public synchronized Stack getStack() {
		String visitor = getKey();
		// A key that maps to null is treated as absent and gets a new StackList.
		if (stacks.containsKey(visitor) && stacks.get(visitor) != null) {
			return stacks.get(visitor);
		}
		Stack stack = new StackList(visitor);
		stacks.put(visitor, stack);
		return stack;
	}

	@Override
	public synchronized RSet getRSet(String key) {
		// Each call makes a new view holding only the key. Views made for the same key therefore
		// work on the same Redis data.
		RSet rset = new HashRSet(key);
		return rset;
	}

	@Override
	public synchronized ZSet getZSet(String key) {
		return new HashZSet(key);
	}

	@Override
	public synchronized Stack getStack(String key) {
		Stack stack = new StackList(key);
		return stack;
	}

	/**
	 * Set view on one key. Adds and removes are queued on the pipeline, while reads go to the
	 * server at once.
	 */
	private class HashRSet extends SuperRSet {
		private final String key;

		private HashRSet(String key) {
			this.key = key;
		}

		@Override
		public void add(String... value) {
			pipeline().sadd(key, value);
		}

		@Override
		public void add(Set<String> value) {
			// Copies the set into an array because SADD takes varargs. SREM below is handled the
			// same way.
			String[] tmp = new String[value.size()];
			value.toArray(tmp);
			pipeline().sadd(key, tmp);
		}

		@Override
		public void rem(String... value) {
			pipeline().srem(key, value);
		}

		@Override
		public void rem(Set<String> value) {
			String[] tmp = new String[value.size()];
			value.toArray(tmp);
			pipeline().srem(key, tmp);
		}

		@Override
		public Set<String> get() {
			return jedis().smembers(key);
		}

		@Override
		public Scan<Set<String>> get(long cursor, int count) {
			Jedis jedis = jedis();
			ScanParams scanParams = new ScanParams().count(count);
			String cur = String.valueOf(cursor);
			Set<String> elements = new HashSet<String>();
			// Same loop rule as the hash scan: SSCAN repeats until the cursor returns to "0" or at
			// least count members are gathered. Duplicates collapse in the HashSet.
			do {
				ScanResult<String> scanResult = jedis.sscan(key, cur, scanParams);
				cur = scanResult.getCursor();
				elements.addAll(scanResult.getResult());
			} while (!cur.equals(ScanParams.SCAN_POINTER_START) && elements.size() < count);

			Scan<Set<String>> scan = new Scan<Set<String>>();
			scan.setValue(elements);
			scan.setCursor(Long.valueOf(cur));
			return scan;
		}

		@Override
		public boolean has(String value) {
			return jedis().sismember(key, value);
		}

		@Override
		public Set<String> diff(String keyb) {
			return jedis().sdiff(key, keyb);
		}

		@Override
		public Set<String> inter(String... keys) {
			// Collecting the keys in a set removes duplicates and makes sure this view's own key
			// is always part of the intersection.
			Set<String> rkeys = new HashSet<String>(Tool.Format.arrToSet(keys));
			rkeys.add(key);
			String[] nkeys = new String[rkeys.size()];
			rkeys.toArray(nkeys);
			return jedis().sinter(nkeys);
		}

		@Override
		public Set<String> union(String... keys) {
			Set<String> rkeys = new HashSet<String>(Tool.Format.arrToSet(keys));
			rkeys.add(key);
			String[] nkeys = new String[rkeys.size()];
			rkeys.toArray(nkeys);
			return jedis().sunion(nkeys);
		}

		@Override
		public Set<String> union(Set<String> rkeys) {
			// Adds this view's key to the set the caller passed in, so that set is changed by the
			// call.
			rkeys.add(key);
			String[] nkeys = new String[rkeys.size()];
			rkeys.toArray(nkeys);
			return jedis().sunion(nkeys);
		}

		@Override
		public String pop() {
			// SPOP removes and returns a random member.
			return jedis().spop(key);
		}

		@Override
		public long size() {
			return jedis().scard(key);
		}
	}

	/**
	 * List view on one key. Pushes and lset are queued on the pipeline, while pops, ranges, trims
	 * and lrem run at once.
	 */
	private class StackList extends SuperStack {
		private final String key;

		private StackList(String key) {
			this.key = key;
		}

		@Override
		public void lpush(String... values) {
			pipeline().lpush(key, values);
		}

		@Override
		public void rpush(String... values) {
			pipeline().rpush(key, values);
		}

		@Override
		public String lpop() {
			return jedis().lpop(key);
		}

		@Override
		public String rpop() {
			return jedis().rpop(key);
		}

		@Override
		public long llen() {
			return jedis().llen(key);
		}

		@Override
		public List<String> lrange(long start, long end) {
			return jedis().lrange(key, start, end);
		}

		@Override
		public long lrem(long count, String value) {
			return jedis().lrem(key, count, value);
		}

		@Override
		public List<String> lpop(int count) {
			List<String> list = new ArrayList<String>();
			Jedis jedis = jedis();
			// Stops at the first null, which is when the list runs empty. The result can therefore
			// be shorter than count, and a count of 0 or less gives an empty list.
			for (int i = 0; i < count; i++) {
				String value = jedis.lpop(key);
				if (value == null) {
					break;
				}
				list.add(value);
			}
			return list;
		}

		@Override
		public List<String> rpop(int count) {
			Jedis jedis = jedis();
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < count; i++) {
				String value = jedis.rpop(key);
				if (value == null) {
					break;
				}
				list.add(value);
			}
			return list;
		}

		@Override
		public List<String> lrange(long start) {
			// An end of -1 means up to the last element.
			return lrange(start, -1L);
		}

		@Override
		public List<String> lrange() {
			return lrange(0L);
		}

		@Override
		public void ltrim(long start, long end) {
			jedis().ltrim(key, start, end);
		}

		@Override
		public String lindex(long index) {
			return jedis().lindex(key, index);
		}

		@Override
		public void lset(long index, String value) {
			pipeline().lset(key, index, value);
		}

		@Override
		public String rpoplpush(String dstkey) {
			return jedis().rpoplpush(key, dstkey);
		}

		@Override
		public <T> void lpush(T table) {
			pipeline().lpush(key, toStr(table));
		}

		@Override
		public <T> void lpush(List<T> table) {
			// Pushes from the last item to the first, so the list's head ends up in input order.
			// For [a, b, c], pushing c, then b, then a leaves a, b, c at the head.
			for (int i = table.size() - 1; i >= 0; i--) {
				pipeline().lpush(key, toStr(table.get(i)));
			}
		}

		@Override
		public <T> void rpush(T table) {
			pipeline().rpush(key, toStr(table));
		}

		@Override
		public <T> void rpush(List<T> table) {
			for (T tb : table) {
				// One queued RPUSH per item, in input order, so they are appended in the same
				// order.
				pipeline().rpush(key, toStr(tb));
			}
		}

		@Override
		public <T> List<T> lrangeTB(long start, long end) {
			return lrangeTB(start, end, null);
		}

		@Override
		public <T> List<T> lrangeTB(long start, long end, Class<T> clazz) {
			List<String> list = jedis().lrange(key, start, end);
			List<T> tbs = new ArrayList<T>();
			// Each stored string goes through toTable with the given class, which may be null when
			// the class-less overloads are used.
			list.forEach(tbstr -> {
				tbs.add(toTable(tbstr, clazz));
			});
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
			return lrangeTB(0L, clazz);
		}

		@Override
		public <T> T lpopTB() {
			return lpopTB((Class<T>) null);
		}

		@Override
		public <T> T lpopTB(Class<T> clazz) {
			return toTable(lpop(), clazz);
		}

		@Override
		public <T> T rpopTB() {
			return rpopTB((Class<T>) null);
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
			List<String> list = lpop(count);
			List<T> tbs = new ArrayList<T>();
			list.forEach(tbstr -> {
				tbs.add(toTable(tbstr, clazz));
			});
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
			List<T> tbs = new ArrayList<T>();
			list.forEach(tbstr -> {
				tbs.add(toTable(tbstr, clazz));
			});
			list.clear();
			return tbs;
		}

	}

	/**
	 * Sorted-set view on one key. Each write syncs the pipeline so its reply count can be
	 * returned, while reads use the connection directly.
	 */
	private class HashZSet extends SuperZSet {
		private final String key;

		private HashZSet(String key) {
			this.key = key;
		}

		// Pipelined responses are only readable after the pipeline is synced
		@Override
		public long add(String member, double score) {
			Response<Long> res = pipeline().zadd(key, score, member);
			pipeline().sync();
			return res.get();
		}

		@Override
		public long add(Map<String, Double> scoreMembers) {
			// The sync here also sends any other writes this instance had queued, so calling this
			// flushes them too.
			Response<Long> res = pipeline().zadd(key, scoreMembers);
			pipeline().sync();
			return res.get();
		}

		@Override
		public long rem(String... member) {
			Response<Long> res = pipeline().zrem(key, member);
			pipeline().sync();
			return res.get();
		}

		@Override
		public long rem(Set<String> member) {
			String[] tmp = new String[member.size()];
			member.toArray(tmp);
			Response<Long> res = pipeline().zrem(key, tmp);
			pipeline().sync();
			return res.get();
		}

		@Override
		public long remRangeByRank(long start, long stop) {
			// Ranks are zero-based, and negative ranks count from the highest end, as in
			// ZREMRANGEBYRANK.
			Response<Long> res = pipeline().zremrangeByRank(key, start, stop);
			pipeline().sync();
			return res.get();
		}

		@Override
		public long remRangeByScore(double min, double max) {
			Response<Long> res = pipeline().zremrangeByScore(key, min, max);
			pipeline().sync();
			return res.get();
		}

		@Override
		public double incrby(String member, double increment) {
			Response<Double> res = pipeline().zincrby(key, increment, member);
			pipeline().sync();
			return res.get();
		}

		@Override
		public long rank(String member) {
			Jedis jedis = jedis();
			// ZRANK gives null when the member or key is missing, and this is returned as -1.
			Long rank = jedis.zrank(key, member);
			return rank == null ? -1L : rank;
		}

		@Override
		public long revrank(String member) {
			Jedis jedis = jedis();
			Long rank = jedis.zrevrank(key, member);
			return rank == null ? -1L : rank;
		}

		@Override
		public Set<String> range(long start, long stop) {
			Jedis jedis = jedis();
			return jedis.zrange(key, start, stop);
		}

		@Override
		public Map<String, Double> rangeWithScores(long start, long stop) {
			Jedis jedis = jedis();
			Set<Tuple> set = jedis.zrangeWithScores(key, start, stop);
			// An empty result gives null rather than an empty map.
			if (Tool.isEmpty(set)) {
				return null;
			}
			// A LinkedHashMap keeps the members in the order the server returned them, lowest
			// score first.
			Map<String, Double> map = new LinkedHashMap<String, Double>();
			for (Tuple t : set) {
				map.put(t.getElement(), t.getScore());
			}
			return map;
		}

		@Override
		public Set<String> revrange(long start, long stop) {
			Jedis jedis = jedis();
			return jedis.zrevrange(key, start, stop);
		}

		@Override
		public Map<String, Double> revrangeWithScores(long start, long stop) {
			Jedis jedis = jedis();
			Set<Tuple> set = jedis.zrevrangeWithScores(key, start, stop);
			if (Tool.isEmpty(set)) {
				return null;
			}
			// Here the members are kept highest score first, as ZREVRANGE returns them.
			Map<String, Double> map = new LinkedHashMap<String, Double>();
			for (Tuple t : set) {
				map.put(t.getElement(), t.getScore());
			}
			return map;
		}

		@Override
		public Set<String> rangeByScore(double min, double max) {
			Jedis jedis = jedis();
			return jedis.zrangeByScore(key, min, max);
		}

		@Override
		public Set<String> rangeByScore(double min, double max, int offset, int count) {
			Jedis jedis = jedis();
			return jedis.zrangeByScore(key, min, max, offset, count);
		}

		@Override
		public Map<String, Double> rangeByScoreWithScores(double min, double max) {
			Jedis jedis = jedis();
			Set<Tuple> set = jedis.zrangeByScoreWithScores(key, min, max);
			if (Tool.isEmpty(set)) {
				return null;
			}
			Map<String, Double> map = new LinkedHashMap<String, Double>();
			for (Tuple t : set) {
				map.put(t.getElement(), t.getScore());
			}
			return map;
		}

		@Override
		public Map<String, Double> rangeByScoreWithScores(double min, double max, int offset, int count) {
			Jedis jedis = jedis();
			// offset and count page through the members that fall inside the score range, the same
			// way as LIMIT.
			Set<Tuple> set = jedis.zrangeByScoreWithScores(key, min, max, offset, count);
			if (Tool.isEmpty(set)) {
				return null;
			}
			Map<String, Double> map = new LinkedHashMap<String, Double>();
			for (Tuple t : set) {
				map.put(t.getElement(), t.getScore());
			}
			return map;
		}

		@Override
		public long size() {
			Jedis jedis = jedis();
			return jedis.zcard(key);
		}

	}

}
