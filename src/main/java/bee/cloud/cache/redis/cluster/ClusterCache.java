/*
 * Implements the Cache interface over a Redis cluster through a Jedis JedisCluster client. The
 * constructor turns a string map into a Config, then builds a Cedis that sets up a pool and opens
 * the cluster client, and most methods forward to that one shared client. Table objects are stored
 * as hashes holding their field values plus the metadata fields _dsname, _tablename, _pk and a
 * JSON _type map, which hgetAll uses to rebuild typed values. Stack views wrap one list key, and
 * getStack keeps one per caller in a static map.
 */
package bee.cloud.cache.redis.cluster;

import bee.cloud.cache.Cache;
import bee.cloud.core.db.Holder;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.config.sqlmap.QTool;
import bee.cloud.engine.db.CommTable;
import bee.cloud.engine.db.core.Table;
import bee.tool.Tool;
import bee.tool.err.BeeException;
import bee.tool.log.Log;
import bee.tool.string.Format;
import bee.tool.string.MD5;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPoolConfig;

public class ClusterCache implements Cache {
	private Config config;
	private Cedis cedis;
	private String group;

	public ClusterCache(String group, Map<String, String> pros) {
		// A non-empty group gets a dot appended, so "app" becomes "app."; a null or empty group
		// becomes "".
		this.group = Format.isEmpty(group) ? "" : group + ".";
		this.onInstance(pros);
	}

	/**
	 * Config must exist before Cedis is built, because the Cedis constructor reads the outer
	 * config fields to open the cluster connection.
	 */
	public void onInstance(Map<String, String> params) {
		this.config = new Config(params);
		this.cedis = new Cedis();
	}

	@Override
	public String get(String key) {
		return cedis.cluster.get(key);
	}

	@Override
	public Map<String, String> gets(Set<String> keys) {
		// Keys are fetched with one GET each; empty keys are skipped, and keys that do not exist
		// map to null.
		Map<String, String> map = new HashMap<String, String>();
		for (String key : keys) {
			if (Format.isEmpty(key))
				continue;
			map.put(key, cedis.cluster.get(key));
		}
		return map;
	}

	@Override
	public Set<String> keys(String pattern) {
		return cedis.cluster.keys(pattern);
	}

	@Override
	public void set(String key, String value) {
		cedis.cluster.set(key, value);
	}

	@Override
	public void set(String key, String value, long seconds) {
		// SETEX takes the seconds before the value, so the arguments are reordered from this
		// method's signature.
		cedis.cluster.setex(key, seconds, value);
	}

	@Override
	public void del(String... keys) {
		for (int i = 0; i < keys.length; i++) {
			keys[i] = keys[i];
		}
		cedis.cluster.del(keys);
	}

	@Override
	public boolean exists(String key) {
		return cedis.cluster.exists(key);
	}

	@Override
	public void expire(String key, long seconds) {
		cedis.cluster.expire(key, seconds);
	}

	@Override
	public void expire(String key, Date date) {
		// EXPIREAT takes a unix timestamp in seconds
		cedis.cluster.expireAt(key, date.getTime() / 1000L);
	}

	@Override
	public void persist(String key) {
		cedis.cluster.persist(key);
	}

	@Override
	public long incr(String key) {
		return cedis.cluster.incr(key);
	}

	@Override
	public long incr(String key, long increment) {
		return cedis.cluster.incrBy(key, increment);
	}

	@Override
	public Set<String> hkeys(String key) {
		return cedis.cluster.hkeys(key);
	}

	@Override
	public boolean hexists(String key, String field) {
		return cedis.cluster.hexists(key, field);
	}

	@Override
	public Map<String, String> hgetAll(String key) {
		return cedis.cluster.hgetAll(key);
	}

	@Override
	public String hget(String key, String field) {
		return cedis.cluster.hget(key, field);
	}

	@Override
	public Map<String, String> hgets(String key, String... field) {
		// Issues one HGET per field and skips empty field names; absent fields map to null.
		Map<String, String> values = new HashMap<String, String>();
		for (String f : field) {
			if (Format.isEmpty(f))
				continue;
			values.put(f, cedis.cluster.hget(key, f));
		}
		return values;
	}

	@Override
	public Map<String, Map<String, String>> hgets(Set<String> keys, String... field) {
		// A null or empty key set returns null rather than an empty map.
		if (keys == null || keys.size() == 0)
			return null;

		Map<String, Map<String, String>> values = new HashMap<String, Map<String, String>>();

		for (String key : keys) {
			values.put(key, hgets(key, field));
		}
		return values;
	}

	@Override
	public void hset(String key, Map<String, String> values) {
		if (values == null || values.isEmpty())
			return;
		for (Map.Entry<String, String> entry : values.entrySet()) {
			this.cedis.cluster.hset(key, entry.getKey(), entry.getValue());
		}
	}

	@Override
	public <T extends Table> T hgetAll(String key, Class<T> clazz) {
		try {
			Map<String, String> values = cedis.cluster.hgetAll(key);
			if (values == null || values.size() == 0)
				return null;
			// The metadata fields are removed from the map as they are read, so only real column
			// values are left for the copy loop below.
			@SuppressWarnings("unchecked")
			Map<String, String> types = Tool.Json.readValue(values.remove("_type"), Map.class);

			T table = Holder.newInstance(clazz);
			table.setDSName(values.remove("_dsname"));

			if (table instanceof CommTable)
				Tool.setField(table, "name", values.remove("_tablename"));

			String pktp = types.remove("_pk");
			Object pkv = values.remove("_pk");
			// The primary key is converted with its recorded type name when one was stored;
			// otherwise the raw string is kept.
			table.setPK(pktp != null ? QTool.toValue(pkv, QEnum.QType.nameOf(pktp)) : pkv);

			// Each remaining field is converted by the type name stored for it in _type and is set
			// as a plain string when it has no entry.
			values.forEach((name, value) -> {
				String tp = types != null ? types.remove(name) : null;
				Object o = tp != null ? QTool.toValue(value, QEnum.QType.nameOf(tp)) : value;
				table.setValue(name, o);
			});
			values.clear();
			return table;
		} catch (Exception e) {
			// Any failure while rebuilding is logged, and the method then returns null.
			Tool.Log.error(e);
		}
		return null;
	}

	@Override
	public <T extends Table> void hset(String key, T table) {
		if (table == null)
			return;

		// Field values are written one HSET at a time, and each value's runtime class name is
		// recorded so hgetAll can convert it back.
		Map<String, String> types = new HashMap<String, String>();
		Set<String> fields = table.getFields();

		fields.forEach((name) -> {
			Object v = table.getValue(name);
			// Empty values are skipped, so they are neither written nor typed, and after a round
			// trip they come back absent.
			if (Format.isEmpty(v))
				return;
			QEnum.QType type = QEnum.QType.nameOf(v.getClass().getSimpleName());
			types.put(name, type.name());
			this.cedis.cluster.hset(key, name, v.toString());
		});

		cedis.cluster.hset(key, "_dsname", table.getDSName());
		cedis.cluster.hset(key, "_tablename", table.getTableName());

		Object pkv = table.getPK();
		if (pkv != null) {
			cedis.cluster.hset(key, "_pk", pkv.toString());
			// The primary key's type is stored as the raw simple class name, for example "Long",
			// and hgetAll resolves it through QType.nameOf.
			types.put("_pk", pkv.getClass().getSimpleName());
		}

		// The type map is written last, after every field it describes has been stored.
		String stype = Tool.Json.objToJsonString(types).toString();
		this.cedis.cluster.hset(key, "_type", stype);
	}

	@Override
	public <T extends Table> void hset(T table) {
		if (Format.isEmpty(table.getDSName())) {
			throw new BeeException("数据源不存在!");
		}
		if (Format.isEmpty(table.getTableName())) {
			throw new BeeException("表名不存在!");
		}
		if (Format.isEmpty(table.getPK())) {
			throw new BeeException("主键不能为空!");
		}
		// For data source "main", table "user" and primary key 42, the key is "main:user:42".
		String key = String.format("%s:%s:%s", table.getDSName(), table.getTableName(), table.getPK());
		hset(key, table);
	}

	@Override
	public void hset(String key, String field, String value) {
		this.cedis.cluster.hset(key, field, value);
	}

	@Override
	public void hdel(String key, String... fields) {
		// With no fields, or a null first field, the whole key is deleted instead of single hash
		// fields.
		if (fields.length == 0 || fields[0] == null) {
			this.cedis.cluster.del(key);
		} else {
			this.cedis.cluster.hdel(key, fields);
		}
	}

	@Override
	public long hincrBy(String key, String field, long value) {
		return this.cedis.cluster.hincrBy(key, field, value);
	}

	@Override
	public long hincrBy(String key, String field) {
		return this.cedis.cluster.hincrBy(key, field, 1L);
	}

	@Override
	public long hlen(String key) {
		return this.cedis.cluster.hlen(key);
	}

	@Override
	public long llen(String key) {
		return this.cedis.cluster.llen(key);
	}

	@Override
	public String lpop(String key) {
		return this.cedis.cluster.lpop(key);
	}

	@Override
	public long lpush(String key, String... val) {
		return this.cedis.cluster.lpush(key, val);
	}

	@Override
	public String rpop(String key) {
		return this.cedis.cluster.rpop(key);
	}

	@Override
	public long rpush(String key, String... val) {
		return this.cedis.cluster.rpush(key, val);
	}

	@Override
	public void close() {

	}

	@Override
	public void flush() {
	}

	@Override
	public int getIndex() {
		return 0;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		this.config = null;
		this.cedis = null;
	}

	/**
	 * Configures the pool before opening the cluster client, because the JedisCluster constructor
	 * takes the already configured jpc.
	 */
	class Cedis {
		private final JedisPoolConfig jpc = new JedisPoolConfig();
		private JedisCluster cluster;

		private Cedis() {
			this.init();
			this.initHost();
		}

		private void initHost() {
			// Hosts are split on commas or semicolons, and each entry is host or host:port, so
			// "a:7000;b" gives node a on 7000 and node b on 6379.
			String[] hosts = config.host.split(",|;");
			Set<HostAndPort> nodes = new HashSet<HostAndPort>();
			for (int i = 0; i < hosts.length; i++) {
				String[] tmp = hosts[i].split(":");
				String host = tmp[0].trim();
				int port = tmp.length > 1 ? Format.strToInt(tmp[1].trim(), 6379) : 6379;
				nodes.add(new HostAndPort(host, port));
			}
			// The arguments are the connect timeout, the socket timeout, the retry count, the
			// password and the pool settings.
			cluster = new JedisCluster(nodes, ClusterCache.this.config.connectionTimeout, config.timeout,
					config.maxAttempts, config.password, jpc);
		}

		private synchronized void init() {
			jpc.setMaxIdle(config.maxIdle);
			jpc.setMaxWaitMillis(config.maxWait);
			// The pool total is fixed at 1000 here and does not come from config.maxActive.
			jpc.setMaxTotal(1000);
			jpc.setTestOnBorrow(true);
			jpc.setTestOnReturn(true);// 向连接池“归还”链接时，是否检测“链接”对象的有效性，默认为false
			jpc.setTestWhileIdle(true);
			jpc.setTestOnReturn(true);
			jpc.setTestWhileIdle(true);
		}

		protected synchronized JedisCluster getJedisCluster() {
			return this.cluster;
		}
	}

	class Config {
		final String host;
		final String password;
		final int timeout;
		final int maxActive;
		final int maxIdle;
		final int maxWait;// 默认5000
		final int maxAttempts;
		final int connectionTimeout;

		/**
		 * A null map and a map missing keys yield different defaults: timeout is 0 versus 5000,
		 * and maxIdle is 3000 versus half of maxActive (500 when maxActive defaults to 1000).
		 */
		private Config(Map<String, String> params) {
			if (params == null) {
				this.host = "127.0.0.1:6379";
				this.password = null;
				this.timeout = 0;
				this.maxActive = 3000;
				this.maxIdle = this.maxActive;
				this.maxWait = 5000;
				this.maxAttempts = 3;
				this.connectionTimeout = 10000;
			} else {
				// Host falls back to the local default only when the key is absent; a present but
				// empty value is kept as is.
				this.host = params.containsKey("host") ? params.get("host") : "127.0.0.1:6379";
				this.password = params.get("password");
				this.timeout = Format.strToInt(params.get("timeout"), 5000);
				this.maxActive = Format.strToInt(params.get("maxActive"), 1000);
				this.maxIdle = Format.strToInt(params.get("maxIdle"), this.maxActive / 2);
				this.maxWait = Format.strToInt(params.get("maxWait"), 5000);
				this.maxAttempts = Format.strToInt(params.get("maxAttempts"), 3);
				this.connectionTimeout = Format.strToInt(params.get("connectionTimeout"), 10000);
			}
		}
	}

	/**
	 * Shared by every ClusterCache instance and keyed by the MD5 caller identity from getKey.
	 */
	private static Map<String, Stack> stacks = new HashMap<>();

	/**
	 * Uses the bottom frame of the current thread's stack, that is the thread's entry point,
	 * joining the resource root found through StackTraceElement's class with that frame's class
	 * name in slash form. Callers whose threads start in the same class therefore get the same
	 * hash.
	 */
	private String getKey() {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		StackTraceElement ste = stack[stack.length - 1];
		String key = ste.getClass().getResource("/") + ste.getClassName().replace(".", "/");
		Log.debug(key);
		return MD5.encode(key);
	}

	@Override
	public synchronized Stack getStack() {
		String visitor = this.getKey();
		// Returns the stored stack for this caller identity, creating and remembering one on the
		// first call.
		if (stacks.containsKey(visitor) && stacks.get(visitor) != null) {
			return stacks.get(visitor);
		}
		Stack stack = new StackList(visitor);
		stacks.put(visitor, stack);
		return stack;
	}

	@Override
	public synchronized Stack getStack(String key) {
		// A new wrapper is made on each call and is not cached, but wrappers built with the same
		// key all work on the same Redis list.
		Stack stack = new StackList(key);
		return stack;
	}

	/**
	 * Binds every list operation to one fixed key through the outer cluster client.
	 */
	private class StackList implements Stack {
		private final String key;

		private StackList(String key) {
			this.key = key;
		}

		@Override
		public void lpush(String... values) {
			cedis.cluster.lpush(key, values);
		}

		@Override
		public void rpush(String... values) {
			cedis.cluster.rpush(key, values);
		}

		@Override
		public String lpop() {
			return cedis.cluster.lpop(key);
		}

		@Override
		public String rpop() {
			return cedis.cluster.rpop(key);
		}

		@Override
		public long llen() {
			return cedis.cluster.llen(key);
		}

		@Override
		public List<String> lrange(long start, long end) {
			return cedis.cluster.lrange(key, start, end);
		}

		@Override
		public long lrem(long count, String value) {
			return cedis.cluster.lrem(key, count, value);
		}

		@Override
		public List<String> lpop(int count) {
			// Makes count separate LPOP calls, which is not atomic; once the list is empty each
			// further entry is null, so count 3 on [a,b] gives [a,b,null].
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < count; i++) {
				list.add(cedis.cluster.lpop(key));
			}
			return list;
		}

		@Override
		public List<String> rpop(int count) {
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < count; i++) {
				list.add(cedis.cluster.rpop(key));
			}
			return list;
		}

		@Override
		public List<String> lrange(long start) {
			// In Redis LRANGE an end of -1 means the last element, so this returns everything from
			// start onward.
			return lrange(start, -1);
		}

		@Override
		public List<String> lrange() {
			return lrange(0);
		}

		@Override
		public void ltrim(long start, long end) {
			cedis.cluster.ltrim(key, start, end);
		}

		@Override
		public String lindex(long index) {
			return cedis.cluster.lindex(key, index);
		}

		@Override
		public void lset(long index, String value) {
			cedis.cluster.lset(key, index, value);
		}

		@Override
		public String rpoplpush(String dstkey) {
			// Pops from the tail of this list and pushes that element onto the head of dstkey.
			return cedis.cluster.rpoplpush(key, dstkey);
		}

	}
}
