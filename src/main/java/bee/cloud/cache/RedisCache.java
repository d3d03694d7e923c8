/*
 * Implements the Cache interface over Redis through Jedis connection pools. Each operation borrows
 * a connection from the Cedis helper, runs one or more Redis commands on it and gives the
 * connection back in a finally block. Cedis reads the host list from Config: the first host serves
 * writes and a second one, if given, serves reads, while a single host backs both through one
 * pool. Pools are built lazily on the first borrow, and a failed read borrow sends reads to the
 * write pool until a timer rebuilds the read pool. getStack hands out StackList objects, cached in
 * a static map, each keeping its own write connection for list commands on one key.
 */
package bee.cloud.cache;

import bee.tool.log.Log;
import bee.tool.string.Format;
import bee.tool.string.MD5;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisCache implements Cache {

	private Config config;
	private Cedis cedis;

	/**
	 * Delegates to onInstance, so the object is usable once constructed; no connection is opened
	 * until the first command.
	 */
	protected RedisCache(String group, Map<String, String> pros) {
		onInstance(pros);
	}

	/**
	 * Config must be assigned first because the Cedis constructor reads config.host to pick the
	 * write and read hosts.
	 */
	public void onInstance(Map<String, String> params) {
		config = new Config(params);
		cedis = new Cedis();
	}

	@Override
	public String get(String key) {
		// Reads go through getReadJedis, which may hand out a write-pool connection when the read
		// pool has failed.
		Jedis jedis = cedis.getReadJedis();
		try {
			return jedis.get(key);
		} finally {
			cedis.returnResourceR(jedis);
		}
	}

	@Override
	public Map<String, String> gets(Set<String> keys) {
		Jedis jedis = cedis.getReadJedis();
		try {
			// One GET per key on the same connection; null or empty keys are skipped and absent
			// keys map to null, so keys {"a", "", "b"} give a map with entries for a and b only.
			Map<String, String> map = new HashMap<String, String>();
			for (String key : keys) {
				if (Format.isEmpty(key))
					continue;
				map.put(key, jedis.get(key));
			}
			return map;
		} finally {
			cedis.returnResourceR(jedis);
		}
	}

	@Override
	public Set<String> keys(String pattern) {
		Jedis jedis = cedis.getReadJedis();
		try {
			return jedis.keys(pattern);
		} finally {
			cedis.returnResourceR(jedis);
		}
	}

	@Override
	public void set(String key, String value) {
		Jedis jedis = cedis.getWriteJedis();
		try {
			jedis.set(key, value);
		} finally {
			cedis.returnResourceW(jedis);
		}
	}

	@Override
	public void set(String key, String value, int seconds) {
		Jedis jedis = cedis.getWriteJedis();
		try {
			// SETEX sets value and time to live in one command, so the key never exists without
			// its expiry.
			jedis.setex(key, seconds, value);
		} finally {
			cedis.returnResourceW(jedis);
		}
	}

	@Override
	public void del(String... keys) {
		for (int i = 0; i < keys.length; i++) {
			keys[i] = keys[i];
		}
		Jedis jedis = cedis.getWriteJedis();
		try {
			// All keys are removed with a single DEL command on one connection.
			jedis.del(keys);
		} finally {
			cedis.returnResourceW(jedis);
		}
	}

	@Override
	public boolean exists(String key) {
		Jedis jedis = cedis.getWriteJedis();
		try {
			return jedis.exists(key);
		} finally {
			cedis.returnResourceW(jedis);
		}
	}

	@Override
	public void expire(String key, int seconds) {
		Jedis jedis = cedis.getWriteJedis();
		try {
			jedis.expire(key, seconds);
		} finally {
			cedis.returnResourceW(jedis);
		}
	}

	@Override
	public void expire(String key, Date date) {
		Jedis jedis = cedis.getWriteJedis();
		try {
			// EXPIREAT takes a unix timestamp in seconds
			jedis.expireAt(key, date.getTime() / 1000L);
		} finally {
			cedis.returnResourceW(jedis);
		}
	}

	@Override
	public void persist(String key) {
		Jedis jedis = cedis.getWriteJedis();
		try {
			jedis.persist(key);
		} finally {
			cedis.returnResourceW(jedis);
		}
	}

	@Override
	public long incr(String key) {
		Jedis jedis = cedis.getWriteJedis();
		try {
			return jedis.incr(key);
		} finally {
			cedis.returnResourceW(jedis);
		}
	}

	@Override
	public long incr(String key, long increment) {
		Jedis jedis = cedis.getWriteJedis();
		try {
			// INCRBY treats an absent key as 0, so incr("n", 5) on a missing key returns 5.
			return jedis.incrBy(key, increment);
		} finally {
			cedis.returnResourceW(jedis);
		}
	}

	@Override
	public Set<String> hkeys(String key) {
		Jedis jedis = cedis.getReadJedis();
		try {
			return jedis.hkeys(key);
		} finally {
			cedis.returnResourceR(jedis);
		}
	}

	@Override
	public boolean hexists(String key, String field) {
		Jedis jedis = cedis.getReadJedis();
		try {
			return jedis.hexists(key, field);
		} finally {
			cedis.returnResourceR(jedis);
		}
	}

	@Override
	public Map<String, String> hgetAll(String key) {
		Jedis jedis = cedis.getReadJedis();
		try {
			return jedis.hgetAll(key);
		} finally {
			cedis.returnResourceR(jedis);
		}
	}

	@Override
	public String hget(String key, String field) {
		Jedis jedis = cedis.getReadJedis();
		try {
			return jedis.hget(key, field);
		} finally {
			cedis.returnResourceR(jedis);
		}
	}

	@Override
	public Map<String, String> hgets(String key, String... field) {
		Jedis jedis = cedis.getReadJedis();
		try {
			Map<String, String> values = new HashMap<String, String>();
			for (String f : field) {
				if (Format.isEmpty(f))
					continue;
				// Same pattern as gets: empty field names are skipped and each remaining field
				// costs one HGET.
				values.put(f, jedis.hget(key, f));
			}
			return values;
		} finally {
			cedis.returnResourceR(jedis);
		}
	}

	@Override
	public void hset(String key, Map<String, String> values) {
		Jedis jedis = cedis.getWriteJedis();
		try {
			// A null or empty map sends nothing; otherwise one HSET per entry is sent, so the
			// fields are not written as one atomic step.
			if (values != null && !values.isEmpty()) {
				Set<Map.Entry<String, String>> entrys = values.entrySet();
				for (Map.Entry<String, String> entry : entrys) {
					jedis.hset(key, entry.getKey(), entry.getValue());
				}
			}
		} finally {
			cedis.returnResourceW(jedis);
		}
	}

	@Override
	public void hset(String key, String field, String value) {
		Jedis jedis = cedis.getWriteJedis();
		try {
			jedis.hset(key, field, value);
		} finally {
			cedis.returnResourceW(jedis);
		}
	}

	@Override
	public void hdel(String key, String... fields) {
		Jedis jedis = cedis.getWriteJedis();
		try {
			jedis.hdel(key, fields);
		} finally {
			cedis.returnResourceW(jedis);
		}
	}

	@Override
	public long hincrBy(String key, String field, long value) {
		Jedis jedis = cedis.getWriteJedis();
		try {
			return jedis.hincrBy(key, field, value);
		} finally {
			cedis.returnResourceW(jedis);
		}
	}

	@Override
	public long hincrBy(String key, String field) {
		Jedis jedis = cedis.getWriteJedis();
		try {
			return jedis.hincrBy(key, field, 1);
		} finally {
			cedis.returnResourceW(jedis);
		}
	}

	@Override
	public long hlen(String key) {
		Jedis jedis = cedis.getReadJedis();
		try {
			return jedis.hlen(key);
		} finally {
			cedis.returnResourceR(jedis);
		}
	}

	@Override
	public long llen(String key) {
		Jedis jedis = cedis.getReadJedis();
		try {
			return jedis.llen(key);
		} finally {
			// Closing a pooled Jedis hands it back to its pool, the same effect returnResourceR
			// has for a non-null connection.
			jedis.close();
		}
	}

	@Override
	public String lpop(String key) {
		Jedis jedis = cedis.getWriteJedis();
		try {
			return jedis.lpop(key);
		} finally {
			jedis.close();
		}
	}

	@Override
	public long lpush(String key, String... val) {
		Jedis jedis = cedis.getWriteJedis();
		try {
			return jedis.lpush(key, val);
		} finally {
			jedis.close();
		}
	}

	@Override
	public String rpop(String key) {
		Jedis jedis = cedis.getWriteJedis();
		try {
			return jedis.rpop(key);
		} finally {
			jedis.close();
		}
	}

	@Override
	public long rpush(String key, String... val) {
		Jedis jedis = cedis.getWriteJedis();
		try {
			return jedis.rpush(key, val);
		} finally {
			cedis.returnResourceW(jedis);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		config = null;
		cedis = null;
	}

	/**
	 * Stacks are cached per calling program and list key.
	 */
	private static Map<String, Stack> stacks = new HashMap<String, Stack>();

	// Identifies the calling program by the outermost frame of the current thread
	private String getKey() {
		// The last array element is the outermost frame of the current thread, so every call made
		// from one thread yields the same key.
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		StackTraceElement ste = stack[stack.length - 1];
		// Joins the root resource looked up through StackTraceElement's class with the outermost
		// frame's class name written as a path; the MD5 step then gives a fixed-length key
		// whatever the name length.
		String key = ste.getClass().getResource("/") + ste.getClassName().replace(".", "/");
		Log.debug(key);
		key = MD5.encode(key);
		return key;
	}

	@Override
	public synchronized Stack getStack(String key) {
		// The cache key joins the caller hash with the list key, so threads whose outermost frame
		// has the same class share one StackList per list key.
		String visitor = getKey() + ":" + key;
		// A null entry counts as missing and is replaced by a new StackList.
		if (stacks.containsKey(visitor) && stacks.get(visitor) != null) {
			return stacks.get(visitor);
		}
		StackList stack = new StackList(key);
		stacks.put(visitor, stack);
		return stack;
	}

	private static class ManageStack {
		private static Map<String, Item> stacks = new HashMap<String, Item>();

		private class Item {
			long time;
			Jedis jedis;
			Stack stack;
		}
	}

	/**
	 * Wraps one Redis list key with a write connection borrowed at construction and kept across
	 * calls; synchronized methods keep calls on one instance from interleaving on that single
	 * connection.
	 */
	private class StackList implements Stack {

		private Jedis jedis;
		private final String key;
		private long time = 0;

		private StackList(String key) {
			this.key = key;
			reloadJedis();
		}

		private synchronized void reloadJedis() {
			jedis = cedis.getWriteJedis();
		}

		private synchronized void returnJedis() {
			cedis.returnResourceW(jedis);
			// After this, reloadJedis has to run before the next list command, because jedis()
			// returns the field as it is.
			jedis = null;
		}

		/**
		 * Records the time of last use in time on every list command before handing out the
		 * connection.
		 */
		private synchronized Jedis jedis() {
			time = System.currentTimeMillis();
			return jedis;
		}

		@Override
		public synchronized void lpush(String... values) {
			jedis().lpush(key, values);
		}

		@Override
		public synchronized void rpush(String... values) {
			jedis().rpush(key, values);
		}

		@Override
		public synchronized String lpop() {
			return jedis().lpop(key);
		}

		@Override
		public synchronized String rpop() {
			return jedis().rpop(key);
		}

		@Override
		public synchronized long llen() {
			return jedis().llen(key);
		}

		@Override
		public synchronized List<String> lrange(long start, long end) {
			return jedis().lrange(key, start, end);
		}

		@Override
		public synchronized long lrem(long count, String value) {
			return jedis().lrem(key, count, value);
		}

		@Override
		public synchronized List<String> lpop(int count) {
			// Sends count separate LPOPs; once the list is empty each extra LPOP yields null, so
			// popping 3 from [a, b] returns [a, b, null], and count <= 0 returns an empty list.
			List<String> list = new ArrayList<String>();
			Jedis jedis = jedis();
			for (int i = 0; i < count; i++) {
				list.add(jedis.lpop(key));
			}
			return list;
		}

		@Override
		public synchronized List<String> rpop(int count) {
			Jedis jedis = jedis();
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < count; i++) {
				list.add(jedis.rpop(key));
			}
			return list;
		}

		@Override
		public List<String> lrange(long start) {
			// An end index of -1 means the last element in LRANGE, so lrange(2) returns the third
			// element onward and lrange() returns the whole list.
			return lrange(start, -1);
		}

		@Override
		public List<String> lrange() {
			return lrange(0);
		}

	}

	class Cedis {
		private Host hostW = null;
		private Host hostR = null;
		private JedisPool poolW;
		private JedisPool poolR;
		private boolean poolRisError;
		private final JedisPoolConfig jpc = new JedisPoolConfig();

		private Cedis() {
			initHost();
		}

		private void initHost() {
			// Hosts are split on comma or semicolon and the port defaults to 6379; "a:7000;b"
			// gives write host a:7000 and read host b:6379, and the break ignores any third host.
			String[] hosts = config.host.split(",|;");
			for (int i = 0; i < hosts.length; i++) {
				String[] tmp = hosts[i].split(":");
				String host = tmp[0].trim();
				int port = tmp.length > 1 ? Format.strToInt(tmp[1].trim(), 6379) : 6379;
				Host h = new Host(host, port);
				if (hostW != null) {
					hostR = h;
					break;
				}
				hostW = h;
			}
		}

		private synchronized void initPool() {
			// The poolW check makes the setup run once; callers reach it only through the
			// synchronized borrow methods.
			if (poolW != null)
				return;
			jpc.setMaxIdle(config.maxIdle);
			jpc.setMaxWaitMillis(config.maxWait);
			// The pool cap is fixed at 1000 here, while maxIdle and maxWait come from Config.
			jpc.setMaxTotal(1000);
			// Validation on borrow makes an unreachable server throw from getResource, which is
			// what getReadJedis catches to switch to the write pool.
			jpc.setTestOnBorrow(true);
			jpc.setTestOnReturn(true);
			jpc.setTestWhileIdle(true);
			initPoolW();
			initPoolR();
		}

		private void initPoolW() {
			jpc.setTestOnReturn(true);
			jpc.setTestWhileIdle(true);
			poolW = new JedisPool(jpc, hostW.host, hostW.port, config.timeout, config.password);
		}

		private boolean initPoolR() {
			JedisPool old = poolR;
			// With one host the read pool is the write pool; the old read pool is closed only when
			// it is a separate pool, so a rebuild never closes the shared write pool.
			poolR = hostR == null ? poolW : new JedisPool(jpc, hostR.host, hostR.port, config.timeout, config.password);
			poolRisError = false;
			if (old != null && old != poolW)
				old.close();
			return true;
		}

		protected synchronized Jedis getWriteJedis() {
			initPool();
			Jedis jedis = poolW.getResource();
			// SELECT runs on every borrow so each connection uses config.index whatever database
			// it used before.
			jedis.select(config.index);
			return jedis;
		}

		protected synchronized Jedis getReadJedis() {
			initPool();
			// While the flag is set, reads skip the read pool entirely; initPoolR clears it when
			// the timer rebuilds the pool.
			if (poolRisError) {
				Jedis jedis = poolW.getResource();
				jedis.select(config.index);
				return jedis;
			}
			try {
				Jedis jedis = poolR.getResource();
				jedis.select(config.index);
				poolRisError = false;
				return jedis;
			} catch (Exception e) {
				Log.error(e);
				poolRisError = true;
				restorePoolR();
				Jedis jedis = poolW.getResource();
				jedis.select(config.index);
				return jedis;
			}
		}

		protected void returnResourceR(Jedis jedis) {
			if (jedis != null)
				jedis.close();
		}

		protected void returnResourceW(Jedis jedis) {
			if (jedis != null)
				jedis.close();
		}

		/**
		 * Each call starts a new Timer thread; initPoolR always returns true, so the task runs
		 * once, about 1 second later, and then cancels its timer.
		 */
		private void restorePoolR() {
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					boolean b = initPoolR();
					if (b) {
						timer.cancel();
					}
				}
			}, 1000, 5000);
		}
	}

	class Host {
		final String host;
		final int port;

		private Host(String host, int port) {
			this.host = host;
			this.port = port;
		}
	}

	class Config {
		final String host;
		final String password;
		final int timeout;
		final int maxActive;
		final int maxIdle;
		final int maxWait;
		final int index;

		/**
		 * With null params, timeout is 0 and maxIdle 3000; with a map, missing entries fall back
		 * to timeout 5000, maxActive 1000 and maxIdle half of maxActive, so maxActive=200 alone
		 * gives maxIdle 100.
		 */
		private Config(Map<String, String> params) {
			if (params == null) {
				host = "127.0.0.1:6379";
				password = null;
				timeout = 0;
				maxActive = 3000;
				maxIdle = maxActive;
				maxWait = 5000;
				index = 0;
			} else {
				host = params.containsKey("host") ? params.get("host") : "127.0.0.1:6379";
				password = params.get("password");
				timeout = Format.strToInt(params.get("timeout"), 5000);
				maxActive = Format.strToInt(params.get("maxActive"), 1000);
				maxIdle = Format.strToInt(params.get("maxIdle"), maxActive / 2);
				maxWait = Format.strToInt(params.get("maxWait"), 5000);
				index = Format.strToInt(params.get("index"), 0);
			}
		}
	}
}
