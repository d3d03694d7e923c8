/*
 * Keeps process-wide registries: group configs under their group name, with empty names stored as
 * null, and Jedis pools and cluster clients under the Host key of a config's first address. The
 * init methods fill only the config registry; getJedisPool and getJedisCluster build a pool or
 * cluster on first request and reuse it afterwards, so groups with the same first address share
 * one pool.
 */
package bee.cloud.cache.redis;

import bee.cloud.engine.util.Const;
import bee.tool.Tool;
import bee.tool.err.BeeException;
import bee.tool.string.Format;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * 设计原则： 基于同一POOL创建多个DB的Jedis实例
 * 
 */
public class Pools {
	private static final Map<String, JedisPool> pools = new HashMap<String, JedisPool>();
	private static final Map<String, Config> configs = new HashMap<String, Config>();
	private static final Map<String, JedisCluster> clusters = new HashMap<String, JedisCluster>();

	private Pools() {
	}

	public static int length() {
		return configs.size();
	}

	public static void init(Map<String, Properties> maps) {
		Iterator<String> it = maps.keySet().iterator();
		while (it != null && it.hasNext()) {
			String key = it.next();
			if("default".equalsIgnoreCase(key)) {
				throw new BeeException("缓存分组名称[{}]已经被系统占用，请换其他名称。", key);
			}
			Properties properties = maps.get(key);
			Config config;
			Properties prop = new Properties();
			// A linked group copies the linked group's raw properties from the same input map and
			// keeps only its own index; other keys it sets are ignored.
			if (properties.containsKey("link")) {
				// 复用关联分组的配置，仅覆盖index
				prop.putAll(maps.get(properties.getProperty("link")));
				if (properties.containsKey("index")) {
					prop.put("index", properties.getProperty("index"));
				}
				config = new Config(key, prop);
			} else if (!properties.containsKey("host")) {
				// Without a host, the properties stored under the null key serve as the base, so
				// that entry must be present; only index is overridden.
				prop.putAll(maps.get(null));
				if (properties.containsKey("index")) {
					prop.put("index", properties.getProperty("index"));
				}
				config = new Config(key, prop);
			} else {
				prop.putAll(maps.get(key));
				config = new Config(key, prop);
			}
			// 清空 prop配置项
			prop.clear();
			Tool.Log.info("初始化缓存：group:{}，host：{}，index：{}",key,config.host,config.index);
			configs.put(key, config);
		}
	}

	public static void init(String group,Map<String,String> params){
		if (Tool.isEmpty(group)) group = null;
		Config config;
		if(params.containsKey(Const.LINK)) {
			String link = params.get(Const.LINK);
			// The linked group must have been registered by an earlier call.
			if(!configs.containsKey(link)) throw new BeeException("关联缓存分组【"+link+"】不存在！");
			Map<String,String> lparam = new HashMap<>(configs.get(link).params);
			// Given entries override the linked ones, e.g. linked host=h1,index=0 with given
			// index=2 yields host h1 and index 2.
			params.forEach((k,v)->lparam.put(k, v));
			lparam.remove(Const.LINK);			
			config = new Config(group,lparam);
		}else{
			config = new Config(group,params);
		}
		configs.put(group, config);
	}
	
	public static void initPool(Config config) {
		Config.Host host = config.getHost();
		// A second group with the same first host reuses this pool, so its own timeout, user,
		// password and pool limits are not applied.
		if (pools.containsKey(host.key()))
			return;
		JedisPoolConfig jpc = initJedisPoolConfig(config);
		JedisPool pool = new JedisPool(jpc, host.host, host.port, config.timeout, config.user, config.password);
		pools.put(host.key(), pool);
	}

	public static void initCluster(Config config) {
		Config.Host chost = config.getHost();
		if (clusters.containsKey(chost.key()))
			return;
		JedisPoolConfig jpc = initJedisPoolConfig(config);
		String[] hosts = config.host.split(",|;");
		Set<HostAndPort> nodes = new HashSet<HostAndPort>();
		// Every listed node is added, but the registry key still comes from the first one.
		for (int i = 0; i < hosts.length; i++) {
			String[] tmp = hosts[i].split(":");
			String host = tmp[0].trim();
			int port = tmp.length > 1 ? Format.strToInt(tmp[1].trim(), 6379) : 6379;
			nodes.add(new HostAndPort(host, port));
		}

		JedisCluster cluster = new JedisCluster(nodes, config.connectionTimeout, config.timeout, config.maxAttempts,
				config.password, jpc);
		clusters.put(chost.key(), cluster);
	}

	private static JedisPoolConfig initJedisPoolConfig(Config config) {
		JedisPoolConfig jpc = new JedisPoolConfig();
		jpc.setMaxIdle(config.maxIdle);
		// 在池中等待连接的最大等待时间(毫秒)
		jpc.setMaxWaitMillis(config.maxWait);
		jpc.setMaxTotal(config.maxTotal);
		jpc.setTestOnBorrow(config.testOnBorrow);
		jpc.setTestOnReturn(config.testOnReturn);
		jpc.setTestWhileIdle(config.testWhileIdle);
		return jpc;
	}

	public static boolean containsGroup(String group) {
		if (Tool.isEmpty(group))
			group = null;
		return configs.containsKey(group);
	}

	public static boolean isCluster(String group) {
		if (Tool.isEmpty(group))
			group = null;
		if (!containsGroup(group))
			return false;
		Config config = getConfig(group);
		return config.isCluster;
	}

	public static Config getConfig(String group) {
		if (Tool.isEmpty(group))
			group = null;
		return configs.get(group);
	}

	/**
	 * Returns the map's live key view, so groups registered later appear in it.
	 */
	public static Set<String> getGroups() {
		return configs.keySet();
	}

	public static JedisCluster getJedisCluster(Config config) {
		Config.Host host = config.getHost();
		if (!clusters.containsKey(host.key()))
			initCluster(config);
		return clusters.get(host.key());
	}

	public static JedisPool getJedisPool(Config config) {
		Config.Host host = config.getHost();
		if (!pools.containsKey(host.key()))
			initPool(config);
		
		return pools.get(host.key());
	}
}
