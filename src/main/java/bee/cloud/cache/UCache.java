/*
 * Keeps per-user session values in a cache hash named by the token, with a sliding expiry of 45*60
 * = 2700 seconds by default. instence returns one shared UCache per token; get and getToken call
 * refresh, which extends the expiry only if the hash already exists. Static helpers also map an
 * account to its token and store plain values with their own lifetimes.
 */
package bee.cloud.cache;

import java.util.HashMap;
import java.util.Map;

public class UCache {

	/** 缓存处理：用户缓存分组（Cache.USERCACHE），未配置时用默认分组 */
	private static Cache cache = CacheManage.getCache(CacheManage.hasCache(Cache.USERCACHE) ? Cache.USERCACHE : null);

	private static Map<String, UCache>  ucaches = new HashMap<>(); 
	private static int timeout = 45 * 60;
	
	private final String token;
	
	private UCache(String token) {
		this.token = token;
		this.refresh();
	}

	/**
	 * Static fields initialise in textual order, so cache is already set here; isInit is false
	 * when no Cache could be obtained.
	 */
	private static boolean isInit = cache != null;

	public static boolean isInit() {
		return isInit;
	}

	public static boolean exists(String token) {
		return cache.exists(token);
	}

	public static void setTimeout(int time) {
		timeout = time;
	}

	// account:标识
	public static void setToken(String account, String token) {
		cache.set(account, token, timeout);
	}

	public static void setV(String key, String value, int seconds) {
		cache.set(key, value, seconds);
	}

	public static String getV(String key) {
		return cache.get(key);
	}

	/**
	 * Reading an account's token also slides its expiry when the key exists.
	 */
	public static String getToken(String account) {
		if (cache.exists(account)) {
			cache.expire(account, timeout);
		}
		return cache.get(account);
	}

	public static void remove(String token) {
		cache.del(token);
	}
	
	public static synchronized UCache instence(String token) {
		if(!ucaches.containsKey(token)) {
			UCache uCache = new UCache(token);
			ucaches.put(token, uCache);
		}
		return ucaches.get(token);
	}
	
	public void refresh() {
		if (cache.exists(this.token)) {
			cache.expire(this.token, timeout);
		}
	}

	public String getToken() {
		this.refresh();
		return this.token;
	}

	/**
	 * Writes do not call refresh; the expiry is extended on the next read.
	 */
	public UCache set(String key, String value) {
		cache.hset(this.token, key, value);
		return this;
	}

	public UCache set(Map<String, String> values) {
		cache.hset(this.token, values);
		return this;
	}

	public String get(String key) {
		this.refresh();
		return cache.hget(this.token, key);
	}

	public Map<String, String> get() {
		this.refresh();
		return cache.hgetAll(this.token);
	}

}
