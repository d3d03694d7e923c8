/*
 * Wraps one Redis cache group described by a Config. Connections come from the pool Pools keeps
 * for the group's host and are switched to the group's database, and a multi-host group also holds
 * the shared cluster client. Each accessor stamps lastUsedTime, and go releases a pipeline
 * connection left unused for more than idleTime seconds.
 */
package bee.cloud.cache.redis;

import bee.cloud.cache.Cache;
import bee.cloud.cache.CacheManage;
import bee.cloud.config.BConfig;
import bee.cloud.core.Bee;
import bee.cloud.core.db.BusinessManage;
import bee.tool.Tool;
import bee.tool.timer.Task;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Pipeline;

/**
 * 定时任务，检测使用完后未关闭的缓存资源。
 *
 */
public class Cedis extends Task{
	private long threadId;
	private Config cfgRedis;
	private Jedis jedis;
	private Pipeline pipeline;
	private JedisCluster cluster;
	protected long lastUsedTime = 0;
	private Tool.Caller caller;
	protected final boolean isCluster;
	/**
	 * Seconds of inactivity before go releases the held connection; read once from
	 * cache.idle_time, 60 when unset.
	 */
	private static int idleTime = BConfig.asInt("cache.idle_time", 60);

	public Cedis(Config config) {
		cfgRedis = config;
		threadId = Thread.currentThread().getId();
		initCluster();
		// Set only after initCluster, because it just records whether a cluster client was
		// obtained.
		isCluster = cluster!=null;
		// The recorded caller only feeds log messages; when it is BusinessManage or Bee it is
		// replaced by a further lookup.
		caller = Tool.getCaller(CacheManage.class);
		if(caller.equals(BusinessManage.class.getName())) caller = Tool.getCaller(3);
		if(caller.equals(Bee.class.getName())) caller = Tool.getCaller(4);
		start(idleTime);
	}

	protected void initCluster() {
		// A host list such as h1:7000;h2:7000 splits into two entries and gets a cluster client; a
		// single host leaves cluster null.
		String[] hosts = cfgRedis.host.split(",|;");
		if(hosts.length == 1) return;
		// The cluster client is the one kept in Pools for these nodes, shared by every instance.
		cluster = Pools.getJedisCluster(cfgRedis);
	}

	/**
	 * Each call borrows a new pooled connection that is not stored in the field, so the caller
	 * must hand it back via returnResource(Jedis).
	 */
	public synchronized Jedis jedis() {
		return jedis(true);
	}

	protected synchronized Jedis jedisNew() {
		return newJedis();
	}
	
	private synchronized Jedis newJedis() {
		JedisPool jedisPool = Pools.getJedisPool(cfgRedis);
		try {
			Jedis jedis = jedisPool.getResource();
			// Pools are keyed by host only, so groups sharing a host share one pool and every
			// borrowed connection must be switched to this group's index.
			jedis.select(cfgRedis.index);
			return jedis;
		}catch(Exception e) {
			Tool.Log.info("【{}-{}】连接池中Active连接数：{}",cfgRedis.group,cfgRedis.getHost().key(),jedisPool.getNumActive());
			Tool.Log.info("config:{}",Tool.Json.objToJsonString(cfgRedis));
			throw e;
		}
	}
	
	private synchronized Jedis jedis(boolean first) {
		lastUsedTime = System.currentTimeMillis();
		return newJedis();
	}

	public synchronized Pipeline pipeline() {
		synchronized (Cache.class) {
			// One connection and pipeline are opened lazily and reused by later calls until
			// returnResource() clears both fields; the Cache.class lock also serializes this
			// across all instances.
			if (this.pipeline == null) {
				this.jedis = jedis();
				this.pipeline = this.jedis.pipelined();
			}
			lastUsedTime = System.currentTimeMillis();
			return this.pipeline;
		}
	}
	
	public synchronized JedisCluster cluster() {
		if(cluster==null) initCluster();		
		lastUsedTime = System.currentTimeMillis();
		return cluster;
	}
	
	public void returnResource(Pipeline pipeline) {
		try {
			if (pipeline != null)
				pipeline.close();
		} catch (Exception e) {
		}finally {
			pipeline = null;
		}
	}

	public void returnResource(Jedis jedis) {
		try {
			if (jedis != null)
				jedis.close();
		} catch (Exception e) {
		}finally {
			jedis = null;
		}
	}

	public void returnResource(JedisCluster cluster) {
		try {
			if (cluster != null)
				cluster.close();
		} catch (Exception e) {
		}finally {
			cluster = null;
		}
	}

	protected synchronized void returnResource() {
		returnResource(pipeline);
		returnResource(jedis);
		pipeline = null;
		jedis = null;
	}

	protected void returnResource1() {
		try {
			Tool.Log.info("【{}-{}】缓存资源回收，调用者【{}:{}L】",cfgRedis.group,cfgRedis.getHost().key(),caller.getClassName(),caller.getLineNumber());
			if (pipeline != null) { returnResource(pipeline);}
			if (jedis != null)    { jedis.flushAll(); returnResource(jedis); }
			if (cluster != null)  { returnResource(cluster); }
		}catch (Exception e) {
		}finally {
			pipeline = null;
			jedis = null;
			cluster = null;			
			Tool.Log.info("【{}-{}】当前正在使用的连接数【{}】，最大连接数【{}】",cfgRedis.group,cfgRedis.getHost().key(),Pools.getJedisPool(cfgRedis).getNumActive(), cfgRedis.maxTotal);
		}
	}
	
	public int getIndex() {
		return cfgRedis.index;
	}

	@Override
	protected void go() {
		Thread.currentThread().setName("cache" + Thread.currentThread().getId());
		// With idleTime 60 the limit is 60000 ms, so a connection last stamped 61000 ms ago is
		// released; connections handed out by jedis() are not tracked here.
		if(System.currentTimeMillis() - lastUsedTime > idleTime*1000 && jedis != null ) {
			Tool.Log.warn("调用者【{}:{}L】使用完后未关闭缓存资源【{}】！系统强制关闭缓存通道",caller.getClassName(), caller.getLineNumber(), cfgRedis.group);
			returnResource();
		}
	}
	
}
