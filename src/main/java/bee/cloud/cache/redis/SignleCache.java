/*
 * Implements the Cache contract against Redis through Jedis connections taken from cedis. Almost
 * every method borrows a connection with cedis.jedis(), runs one or more commands, and hands it
 * back with returnResource in a finally block, so the connection goes back even when a command
 * throws. String, hash, list, set and sorted-set commands are covered. The inner classes HashRSet,
 * StackList and HashZSet each bind one Redis key and run their operations on that key with the
 * same borrow-and-return pattern. Cursor-based reads return a Scan holding the values and the next
 * cursor, and a cursor of 0 means the iteration is finished.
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
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.Tuple;

/**
 * Every operation goes straight to Redis, and no values are cached in this object. The only local
 * state is the stacks map used by getStack().
 */
public class SignleCache extends SuperCache implements Cache {

	public SignleCache(String group) {
		super(group);
	}

	@Override
	public boolean connected() {
		try {
			Jedis jedis = cedis.jedis();
			jedis.exists("test");
			cedis.returnResource(jedis);
			return true;
		} catch (Exception e) {}
		return false;
	}

	@Override
	public String get(String key) {
		Jedis jedis = cedis.jedis();
		try {
			return jedis.get(key);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public Map<String, String> gets(Set<String> keys) {
		Jedis jedis = cedis.jedis();
		try {
			Map<String, String> map = new HashMap<>();
			for (String key : keys) {
				if (Format.isEmpty(key)) {
					continue;
				}
				map.put(key, jedis.get(key));
			}
			return map;
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public Set<String> keys(String pattern) {
		Jedis jedis = cedis.jedis();
		try {
			return jedis.keys(pattern);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public Scan<Set<String>> keys(String pattern, long cursor, int count) {
		Jedis jedis = cedis.jedis();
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
			cedis.returnResource(jedis);
		}
	}

	@Override
	public Scan<Map<String, String>> hgets(String key, long cursor, int count) {
		Jedis jedis = cedis.jedis();
		try {
			String cs = String.valueOf(cursor);
			ScanParams scanParams = new ScanParams().count(count);
			ScanResult<Map.Entry<String, String>> sr = jedis.hscan(key, cs, scanParams);
			Map<String, String> map = new HashMap<>();
			do {
				sr = jedis.hscan(key, cs, scanParams);
				cs = sr.getCursor();
				List<Map.Entry<String, String>> list = sr.getResult();
				for (Map.Entry<String, String> e : list) {
					map.put(e.getKey(), e.getValue());
				}
			} while (!cs.equals(ScanParams.SCAN_POINTER_START) && map.size() < count);
			Scan<Map<String, String>> scan = new Scan<>();
			scan.setValue(map);
			scan.setCursor(Long.valueOf(cs));
			return scan;
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public String type(String key) {
		Jedis jedis = cedis.jedis();
		try {
			return jedis.type(key);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public long ttl(String key) {
		Jedis jedis = cedis.jedis();
		try {
			return jedis.ttl(key);
		} finally {
			cedis.returnResource(jedis);
		}
	}
		
	@Override
	public int count(String pattern) {
		Jedis jedis = cedis.jedis();
		try {
			int total = 0;
			String cursor = ScanParams.SCAN_POINTER_START;
			ScanParams scanParams = new ScanParams();
			scanParams.match(pattern).count(1000);
			do {
				ScanResult<String> scan = jedis.scan(cursor, scanParams);
				List<String> result = scan.getResult();
				total += result.size();
				// The batch is only needed for its size, so it is emptied before the next round
				// trip.
				result.clear();
				cursor = scan.getCursor();
			} while (!"0".equals(cursor));
			return total;
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public void set(String key, String value) {
		Jedis jedis = cedis.jedis();
		try {
			jedis.set(key, value);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public void set(String key, String value, long seconds) {
		Jedis jedis = cedis.jedis();
		try {
			jedis.setex(key, seconds, value);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public void del(final String... keys) {
		Jedis jedis = cedis.jedis();
		try {
			for (int i=0; i<keys.length; i++) {
				keys[i] = keys[i];
			}
			jedis.del(keys);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public void del(Set<String> keys) {
		Jedis jedis = cedis.jedis();
		try {
			String[] arr = new String[keys.size()];
			int i = 0;
			for (String key : keys) {
				arr[i++] = key;
			}
			jedis.del(arr);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public void dels(String pattern) {
		long cursor = 0;
		int count = 10000;
		Scan<Set<String>> keys = keys(pattern, cursor, count);
		if (Tool.Format.noEmpty(keys.getValue())) {
			del(keys.getValue());
		}
		// A batch is deleted before the next SCAN is issued, so only one batch of keys is held in
		// memory at a time.
		while (keys.getCursor() != 0l) {
			keys = keys(pattern, keys.getCursor(), count);
			if (Tool.Format.noEmpty(keys.getValue())) {
				del(keys.getValue());
			}
		}
	}

	@Override
	public boolean exists(String key) {
		Jedis jedis = cedis.jedis();
		try {
			return jedis.exists(key);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public void expire(String key, long seconds) {
		Jedis jedis = cedis.jedis();
		try {
			jedis.expire(key, seconds);
		} finally {
			cedis.returnResource(jedis);
		}
	}
	
	@Override
	public void expire(String key, Date date) {
		Jedis jedis = cedis.jedis();
		try {
			// EXPIREAT takes a unix timestamp in seconds
			jedis.expireAt(key, date.getTime() / 1000);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public void persist(String key) {
		Jedis jedis = cedis.jedis();
		try {
			jedis.persist(key);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public long incr(String key) {
		Jedis jedis = cedis.jedis();
		try {
			return jedis.incr(key);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public long incr(String key, long increment) {
		Jedis jedis = cedis.jedis();
		try {
			return jedis.incrBy(key, increment);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public Set<String> hkeys(String key) {
		Jedis jedis = cedis.jedis();
		try {
			return jedis.hkeys(key);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public boolean hexists(String key, String field) {
		Jedis jedis = cedis.jedis();
		try {
			return jedis.hexists(key, field);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public Map<String, String> hgetAll(String key) {
		Jedis jedis = cedis.jedis();
		try {
			return jedis.hgetAll(key);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public String hget(String key, String field) {
		Jedis jedis = cedis.jedis();
		try {
			return jedis.hget(key, field);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public Map<String, String> hgets(String key, String... field) {
		Jedis jedis = cedis.jedis();
		try {
			return hgets(jedis, key, field);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public Map<String, String> hgets(String key, Set<String> field) {
		Jedis jedis = cedis.jedis();
		try {
			return hgets(jedis, key, (String[]) Tool.Format.toArray(field));
		} finally {
			cedis.returnResource(jedis);
		}
	}
	
	/**
	 * If no fields are given, the whole hash comes back through HGETALL. Otherwise the helper
	 * sends one HGET per field. Field names and values that Format.isEmpty rejects are left out.
	 * For example, fields ["a", "", "b"], where b is absent from the hash, produce {a=value}. The
	 * caller owns the connection, so this helper never returns it to the pool.
	 */
	private Map<String, String> hgets(Jedis jedis, String key, String... field) {
		if (field.length > 0) {
			Map<String, String> values = new HashMap<>();
			for (String f : field) {
				if (Format.isEmpty(f)) {
					continue;
				}
				String hget = jedis.hget(key, f);
				if (Format.isEmpty(hget)) {
					continue;
				}
				values.put(f, hget);
				// cedis.lastUsedTime is updated after each value that is stored in the map.
				cedis.lastUsedTime = System.currentTimeMillis();
			}
			return values;
		} else {
			return jedis.hgetAll(key);
		}
	}

	@Override
	public Map<String, Map<String, String>> hgets(Set<String> keys, String... field) {
		if (keys == null || keys.size() == 0) return null;
		Jedis jedis = cedis.jedis();
		try {
			Map<String, Map<String, String>> values = new HashMap<>();
			for (String key : keys) {
				Map<String, String> hgets = hgets(jedis, key, field);
				if (hgets.isEmpty()) {
					continue;
				}
				values.put(key, hgets);
			}
			return values;
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public Map<String, Map<String, String>> hgets(Set<String> keys, Set<String> field) {
		if (keys == null || keys.size() == 0) return null;
		Jedis jedis = cedis.jedis();
		try {
			Map<String, Map<String, String>> values = new HashMap<>();
			for (String key : keys) {
				Map<String, String> hgets = hgets(jedis, key, (String[]) Tool.Format.toArray(field));
				if (hgets.isEmpty()) {
					continue;
				}
				values.put(key, hgets);
			}
			return values;
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public void hset(String key, Map<String, String> values) {
		if (values == null || values.isEmpty()) return;
		Jedis jedis = cedis.jedis();
		try {
			jedis.hset(key, values);
		} finally {
			cedis.returnResource(jedis);
		}
	}
	
	@Override
	public <T> T hgetTable(String key) {
		Jedis jedis = cedis.jedis();
		try {
			Map<String, String> values = jedis.hgetAll(key);
			T t = toTable(values);
			return t;
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public <T> T hgetTable(String key, Class<T> clazz) {
		Jedis jedis = cedis.jedis();
		try {
			Map<String, String> values = jedis.hgetAll(key);
			T t = toTable(values, clazz);
			return t;
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public <T> void hset(String key, T table) {
		if (table == null) return;
		Jedis jedis = cedis.jedis();
		try {
			Map<String, String> map = toMap(table);
			map.forEach((name, value) -> jedis.hset(key, name, value));
		} finally {
			cedis.returnResource(jedis);
		}
	}
	
	@Override
	public <T> void hset(T t) {
		String key = getCacheKey(t);
		hset(key, t);
		if (t instanceof CBase) {
			CBase tb = (CBase) t;
			String okey = getCacheOthKey(tb);
			if (okey != null) {
				set(okey, tb.getPK() + "");
			}
		}
		boolean isTree = containsField(t, "parent_id");
		if (isTree && t instanceof CBase) {
			CBase table = (CBase) t;
			String tkey = String.format("%s:%s:%s:children", table.getDSName(), table.getTableName(), table.getValue("parent_id"));
			RSet rset = getRSet(tkey);
			rset.add(table.getPK().toString());
		}
		
	}
	
	@Override
	public void hset(String key, String field, String value) {
		Jedis jedis = cedis.jedis();
		try {
			jedis.hset(key, field, value);
		} finally {
			cedis.returnResource(jedis);
		}
	}
	
	@Override
	public void hset(String key, String... fields_values) {
		java.util.Map<String, String> map = toMap(fields_values);
		hset(key, map);
	}

	@Override
	public void hdel(String key, String... fields) {
		Jedis jedis = cedis.jedis();
		try {
			if (fields.length == 0 || fields[0] == null) return;
			jedis.hdel(key, fields);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public void hdel(String key, Set<String> fields) {
		// Returns before borrowing a connection when there is nothing to delete.
		if (fields == null || fields.isEmpty()) return;
		Jedis jedis = cedis.jedis();
		try {
			jedis.hdel(key, (String[]) Tool.Format.toArray(fields));
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public long hincrBy(String key, String field, long value) {
		Jedis jedis = cedis.jedis();
		try {
			return jedis.hincrBy(key, field, value);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public long hincrBy(String key, String field) {
		Jedis jedis = cedis.jedis();
		try {
			return jedis.hincrBy(key, field, 1l);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public long hlen(String key) {
		Jedis jedis = cedis.jedis();
		try {
			return jedis.hlen(key);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public long llen(String key) {
		Jedis jedis = cedis.jedis();
		try {
			return jedis.llen(key);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public String lpop(String key) {
		Jedis jedis = cedis.jedis();
		try {
			return jedis.lpop(key);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public long lpush(String key, String... val) {
		Jedis jedis = cedis.jedis();
		try {
			return jedis.lpush(key, val);
		} finally {
			cedis.returnResource(jedis);
		}
	}
	
	@Override
	public long lpush(String key, List<String> val) {
		Jedis jedis = cedis.jedis();
		try {
			return jedis.lpush(key, (String[]) Tool.Format.toArray(val));
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public String rpop(String key) {
		Jedis jedis = cedis.jedis();
		try {
			return jedis.rpop(key);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public long rpush(String key, String... val) {
		Jedis jedis = cedis.jedis();
		try {
			return jedis.rpush(key, val);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public long rpush(String key, List<String> val) {
		Jedis jedis = cedis.jedis();
		try {
			return jedis.rpush(key, (String[]) Tool.Format.toArray(val));
		} finally {
			cedis.returnResource(jedis);
		}
	}
	
	@Override
	public void close() {
		cedis.returnResource();
	}

	@Override
	public void flush() {
	}

	@Override
	public int getIndex() {
		return cedis.getIndex();
	}

	/**
	 * Maps a caller key from getKey() to the StackList handed out for it. It is read and written
	 * only inside the synchronized getStack().
	 */
	private Map<String, Stack> stacks = new HashMap<>();

	// Key derived from the outermost stack frame's class
	private String getKey() {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		// The last element is the bottom frame of the current thread. Every call from threads that
		// begin in the same class therefore yields the same key.
		StackTraceElement ste = stack[stack.length - 1];
		String key = ste.getClass().getResource("/") + ste.getClassName().replace(".", "/");
        // The MD5 digest serves both as the map key and as the Redis list key of the resulting
        // StackList.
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
	 * Each method runs one Redis set command on the bound key.
	 */
	private class HashRSet extends SuperRSet {

		private final String key;

		private HashRSet(String key) {
			this.key = key;
		}

		@Override
		public void add(String... value) {
			Jedis jedis = cedis.jedis();
			try {
				jedis.sadd(key, value);
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public void add(Set<String> value) {
			Jedis jedis = cedis.jedis();
			try {
				String[] tmp = new String[value.size()];
				value.toArray(tmp);
				jedis.sadd(key, tmp);
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public void rem(String... value) {
			Jedis jedis = cedis.jedis();
			try {
				jedis.srem(key, value);
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public void rem(Set<String> value) {
			Jedis jedis = cedis.jedis();
			try {
				String[] tmp = new String[value.size()];
				value.toArray(tmp);
				jedis.srem(key, tmp);
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public Set<String> get() {
			Jedis jedis = cedis.jedis();
			try {
				return jedis.smembers(key);
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public Scan<Set<String>> get(long cursor, int count) {
			Jedis jedis = cedis.jedis();
			try {
				ScanParams scanParams = new ScanParams().count(count);
				String cur = String.valueOf(cursor);
				Set<String> elements = new HashSet<>();
				do {
					ScanResult<String> scanResult = jedis.sscan(key, cur, scanParams);
					cur = scanResult.getCursor();
					elements.addAll(scanResult.getResult());
				} while (!cur.equals(ScanParams.SCAN_POINTER_START) && elements.size() < count);
				Scan<Set<String>> scan = new Scan<>();
				scan.setValue(elements);
				scan.setCursor(Long.valueOf(cur));
				return scan;
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public boolean has(String value) {
			Jedis jedis = cedis.jedis();
			try {
				return jedis.sismember(key, value);
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public Set<String> diff(String keyb) {
			Jedis jedis = cedis.jedis();
			try {
				return jedis.sdiff(key, keyb);
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public Set<String> inter(String... keys) {
			Jedis jedis = cedis.jedis();
			try {
				Set<String> rkeys = new HashSet<String>(Tool.Format.arrToSet(keys));
				rkeys.add(key);
				String[] nkeys = new String[rkeys.size()];
				rkeys.toArray(nkeys);
				return jedis.sinter(nkeys);
			} finally {
				cedis.returnResource(jedis);
			}
		}
		
		@Override
		public Set<String> union(String... keys) {
			Jedis jedis = cedis.jedis();
			try {
				Set<String> rkeys = new HashSet<String>(Tool.Format.arrToSet(keys));
				rkeys.add(key);
				String[] nkeys = new String[rkeys.size()];
				rkeys.toArray(nkeys);
				return jedis.sunion(nkeys);
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public Set<String> union(Set<String> rkeys) {
			Jedis jedis = cedis.jedis();
			try {
				rkeys.add(key);
				String[] nkeys = new String[rkeys.size()];
				rkeys.toArray(nkeys);
				return jedis.sunion(nkeys);
			} finally {
				cedis.returnResource(jedis);
			}
		}
		
		@Override
		public String pop() {
			Jedis jedis = cedis.jedis();
			try {
				return jedis.spop(key);
			} finally {
				cedis.returnResource(jedis);
			}
		}
		
		@Override
		public long size() {
			Jedis jedis = cedis.jedis();
			try {
				return jedis.scard(key);
			} finally {
				cedis.returnResource(jedis);
			}
		}
	}

	/**
	 * The lpush and lpop methods work on the head of the list and the rpush and rpop methods on
	 * its tail. The TB variants serialize objects with toStr and rebuild them with toTable.
	 */
	private class StackList extends SuperStack {

		private final String key;

		private StackList(String key) {
			this.key = key;
		}

		@Override
		public void lpush(String... values) {
			Jedis jedis = cedis.jedis();
			try {
				jedis.lpush(key, values);
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public void rpush(String... values) {
			Jedis jedis = cedis.jedis();
			try {
				jedis.rpush(key, values);
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public String lpop() {
			Jedis jedis = cedis.jedis();
			try {
				return jedis.lpop(key);
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public String rpop() {
			Jedis jedis = cedis.jedis();
			try {
				return jedis.rpop(key);
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public long llen() {
			Jedis jedis = cedis.jedis();
			try {
				return jedis.llen(key);
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public List<String> lrange(long start, long end) {
			Jedis jedis = cedis.jedis();
			try {
				return jedis.lrange(key, start, end);
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public long lrem(long count, String value) {
			Jedis jedis = cedis.jedis();
			try {
				return jedis.lrem(key, count, value);
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public List<String> lpop(int count) {
			Jedis jedis = cedis.jedis();
			try {
				List<String> list = new ArrayList<>();
				for (int i=0; i<count; i++) {
					String value = jedis.lpop(key);
					if (value == null) {
						break;
					}
					list.add(value);
				}
				return list;
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public List<String> rpop(int count) {
			Jedis jedis = cedis.jedis();
			try {
				List<String> list = new ArrayList<>();
				for (int i=0; i<count; i++) {
					String value = jedis.rpop(key);
					if (value == null) {
						break;
					}
					list.add(value);
				}
				return list;
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public List<String> lrange(long start) {
			return lrange(start, -1l);
		}

		@Override
		public List<String> lrange() {
			return lrange(0l);
		}

		@Override
		public void ltrim(long start, long end) {
			Jedis jedis = cedis.jedis();
			try {
				jedis.ltrim(key, start, end);
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public String lindex(long index) {
			Jedis jedis = cedis.jedis();
			try {
				return jedis.lindex(key, index);
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public void lset(long index, String value) {
			Jedis jedis = cedis.jedis();
			try {
				jedis.lset(key, index, value);
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public String rpoplpush(String dstkey) {
			Jedis jedis = cedis.jedis();
			try {
				return jedis.rpoplpush(key, dstkey);
			} finally {
				cedis.returnResource(jedis);
			}
		}
		
		@Override
		public <T> void lpush(T table) {
			Jedis jedis = cedis.jedis();
			try {
				jedis.lpush(key, toStr(table));
			} finally {
				cedis.returnResource(jedis);
			}
		}
		
		@Override
		public <T> void lpush(List<T> table) {
			Jedis jedis = cedis.jedis();
			try {
				for (int i=table.size()-1; i>=0; i--) {
					jedis.lpush(key, toStr(table.get(i)));
				}
			} finally {
				cedis.returnResource(jedis);
			}
		}
		
		@Override
		public <T> void rpush(T table) {
			Jedis jedis = cedis.jedis();
			try {
				jedis.rpush(key, toStr(table));
			} finally {
				cedis.returnResource(jedis);
			}
		}
		
		@Override
		public <T> void rpush(List<T> table) {
			Jedis jedis = cedis.jedis();
			try {
				for (T tb : table) {
					jedis.rpush(key, toStr(tb));
				}
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public <T> List<T> lrangeTB(long start, long end) {
			return lrangeTB(start, end, null);
		}

		@Override
		public <T> List<T> lrangeTB(long start, long end, Class<T> clazz) {
			Jedis jedis = cedis.jedis();
			try {
				List<String> list = jedis.lrange(key, start, end);
				List<T> tbs = new ArrayList<>();
				list.forEach(tbstr -> tbs.add(toTable(tbstr, clazz)));
				// The raw strings are not needed once they have been converted.
				list.clear();
				return tbs;
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public <T> List<T> lrangeTB(long start) {
			return lrangeTB(start, null);
		}

		@Override
		public <T> List<T> lrangeTB(long start, Class<T> clazz) {
			return lrangeTB(start, -1l, clazz);
		}

		@Override
		public <T> List<T> lrangeTB() {
			return lrangeTB((Class<T>) null);
		}

		@Override
		public <T> List<T> lrangeTB(Class<T> clazz) {
			return lrangeTB(0l, clazz);
		}

		@Override
		public <T> T lpopTB() {
			return lpopTB(null);
		}

		@Override
		public <T> T lpopTB(Class<T> clazz) {
			// Pops through lpop() and converts the result, so an empty list hands null to toTable.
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

	/**
	 * Sorted-set operations on the bound key, each run as a single command.
	 */
	private class HashZSet extends SuperZSet {
		
		private final String key;

		private HashZSet(String key) {
			this.key = key;
		}

		@Override
		public long add(String member, double score) {
			Jedis jedis = cedis.jedis();
			try {
				return jedis.zadd(key, score, member);
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public long add(Map<String, Double> scoreMembers) {
			Jedis jedis = cedis.jedis();
			try {
				return jedis.zadd(key, scoreMembers);
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public long rem(String... member) {
			Jedis jedis = cedis.jedis();
			try {
				return jedis.zrem(key, member);
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public long rem(Set<String> member) {
			Jedis jedis = cedis.jedis();
			try {
				String[] tmp = new String[member.size()];
				member.toArray(tmp);
				return jedis.zrem(key, tmp);
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public long remRangeByRank(long start, long stop) {
			Jedis jedis = cedis.jedis();
			try {
				return jedis.zremrangeByRank(key, start, stop);
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public long remRangeByScore(double min, double max) {
			Jedis jedis = cedis.jedis();
			try {
				return jedis.zremrangeByScore(key, min, max);
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public double incrby(String member, double increment) {
			Jedis jedis = cedis.jedis();
			try {
				return jedis.zincrby(key, increment, member);
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public long rank(String member) {
			Jedis jedis = cedis.jedis();
			try {
				Long rank = jedis.zrank(key, member);
				return rank == null ? -1L : rank;
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public long revrank(String member) {
			Jedis jedis = cedis.jedis();
			try {
				Long rank = jedis.zrevrank(key, member);
				return rank == null ? -1L : rank;
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public Set<String> range(long start, long stop) {
			Jedis jedis = cedis.jedis();
			try {
				return jedis.zrange(key, start, stop);
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public Map<String, Double> rangeWithScores(long start, long stop) {
			Jedis jedis = cedis.jedis();
			try {
				Set<Tuple> set = jedis.zrangeWithScores(key, start, stop);
				if (Tool.isEmpty(set)) return null;
				Map<String, Double> map = new LinkedHashMap<>();
				for (Tuple t : set) {
					map.put(t.getElement(), t.getScore());
				}
				return map;
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public Set<String> revrange(long start, long stop) {
			Jedis jedis = cedis.jedis();
			try {
				return jedis.zrevrange(key, start, stop);
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public Map<String, Double> revrangeWithScores(long start, long stop) {
			Jedis jedis = cedis.jedis();
			try {
				Set<Tuple> set = jedis.zrevrangeWithScores(key, start, stop);
				if (Tool.isEmpty(set)) return null;
				Map<String, Double> map = new LinkedHashMap<>();
				for (Tuple t : set) {
					map.put(t.getElement(), t.getScore());
				}
				return map;
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public Set<String> rangeByScore(double min, double max) {
			Jedis jedis = cedis.jedis();
			try {
				return jedis.zrangeByScore(key, min, max);
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public Set<String> rangeByScore(double min, double max, int offset, int count) {
			Jedis jedis = cedis.jedis();
			try {
				return jedis.zrangeByScore(key, min, max, offset, count);
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public Map<String, Double> rangeByScoreWithScores(double min, double max) {
			Jedis jedis = cedis.jedis();
			try {
				Set<Tuple> set = jedis.zrangeByScoreWithScores(key, min, max);
				if (Tool.isEmpty(set)) return null;
				Map<String, Double> map = new LinkedHashMap<>();
				for (Tuple t : set) {
					map.put(t.getElement(), t.getScore());
				}
				return map;
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public Map<String, Double> rangeByScoreWithScores(double min, double max, int offset, int count) {
			Jedis jedis = cedis.jedis();
			try {
				Set<Tuple> set = jedis.zrangeByScoreWithScores(key, min, max, offset, count);
				if (Tool.isEmpty(set)) return null;
				Map<String, Double> map = new LinkedHashMap<>();
				for (Tuple t : set) {
					map.put(t.getElement(), t.getScore());
				}
				return map;
			} finally {
				cedis.returnResource(jedis);
			}
		}

		@Override
		public long size() {
			Jedis jedis = cedis.jedis();
			try {
				return jedis.zcard(key);
			} finally {
				cedis.returnResource(jedis);
			}
		}
	}

}
