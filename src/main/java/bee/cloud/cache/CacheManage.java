/*
 * Loads cache group settings when the class is first used, registers each group with Pools, and
 * builds a Cache object for a group on request. The static block resolves the settings file path
 * with initPath, parses it into a map from group name to Properties, and passes it to initCache.
 * initCache registers groups that have no "link" entry before those that do. getCache and
 * getPipCache choose a cluster or single-node implementation from the group's settings and switch
 * to a LocalCache when the server cannot be reached, unless the bee.cache.servercache system
 * property is true.
 */
package bee.cloud.cache;

import bee.cloud.cache.redis.ClusterCache;
import bee.cloud.cache.redis.Config;
import bee.cloud.cache.redis.Pools;
import bee.cloud.cache.redis.RedisCache;
import bee.cloud.cache.redis.SignleCache;
import bee.tool.Tool;
import bee.tool.string.Format;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * <B>缓存管理类<B>
 *
 **/
public final class CacheManage {
    private static String CACHE_PATH = null;
    private static boolean isServerCache = false;

    static {
        CACHE_PATH = initPath();
        if (Format.noEmpty(CACHE_PATH)) {
            try {
                Map<String, Properties> maps = Tool.Property.parse(CACHE_PATH);
                initCache(maps);
                // Read only after parsing succeeds, so with no path or an IOException
                // isServerCache stays false and unreachable servers fall back to local memory.
                isServerCache = Tool.Format.strToBoolean(System.getProperty("bee.cache.servercache"));
            } catch (IOException e) {
                Tool.Log.error(e);
            }
        }
    }

    private CacheManage() {
    }

    /**
     * Without a "cache" system property the file is cache.properties under the meta path; a value
     * starting with "/" or "\" is used as given. Any other value is appended with no separator, so
     * "x.properties" becomes the meta path followed directly by "x.properties".
     */
    private static String initPath() {
        String cpath = System.getProperty("cache");
        if (Format.isEmpty(cpath)) {
            return Tool.Path.getMetaPath() + "/cache.properties";
        }
        if (cpath.indexOf("/") == 0 || cpath.indexOf("\\") == 0) {
            return cpath;
        } else {
            return Tool.Path.getMetaPath() + cpath;
        }
    }

    public static final void initCache(final ObjectNode root) {
        Map<String, Properties> map = new HashMap<>();
        Properties mp;
        mp = new Properties();
        // The null key holds the default group that getCache() looks up; scalar fields that come
        // before any object field land here.
        map.put(null, mp);
        Iterator<String> iters = root.fieldNames();
        while (iters.hasNext()) {
            String key = iters.next();
            JsonNode node = root.get(key);
            // Example: {"host":"a","user":{"port":"1"},"db":"2"} gives null→{host=a} and
            // user→{port=1, db=2}.
            if (node.isObject()) {
                // 之后的非对象字段归入最近一个分组
                mp = new Properties();
                map.put(key, mp);
                Iterator<String> subiters = node.fieldNames();
                while (subiters.hasNext()) {
                    String k = subiters.next();
                    mp.put(k, node.get(k).asText());
                }
            } else {
                mp.put(key, node.asText());
            }
        }
        initCache(map);
    }

    public static final void initCache(Map<String, Properties> maps) {
        Tool.Log.info("开始初始化缓存：");
        long time = System.currentTimeMillis();
        Map<String, Map<String, String>> links = new HashMap<>();
        Iterator<String> it = maps.keySet().iterator();
        while (it != null && it.hasNext()) {
            String key = it.next();
            Tool.Log.info("正在初始化缓存：" + (key == null ? "公共缓存" : key));
            Properties properties = maps.get(key);
            Enumeration<?> names = properties.propertyNames();
            Map<String, String> pros = new HashMap<>();
            while (names != null && names.hasMoreElements()) {
                String name = (String) names.nextElement();
                String value = properties.getProperty(name);
                pros.put(name, value);
            }
            // Groups with a "link" entry are held back, so Pools.init runs for them only after
            // every group without one in this map.
            if (pros.containsKey("link")) {
                links.put(key, pros);
            } else {
                Pools.init(key, pros);
            }
        }

        links.forEach((key, pros) -> {
            Pools.init(key, pros);
        });
        links.clear();
        links = null;
        // Empties the caller's map, so callers must not reuse it after this call.
        maps.clear();
        maps = null;
        Tool.Log.info("缓存初始化完成，用时：" + (System.currentTimeMillis() - time));
    }

    /**
     * 获取默认的缓存
     *
     * @return 默认的缓存
     */
    public static final Cache getCache() {
        return getCache(null);
    }

    /**
     * 获取公共缓存
     *
     * @return 公共缓存
     */
    public static final Cache getPubCache() {
        return getCache(Cache.PUBLICCACHE);
    }

    /**
     * 根据group获得对应的缓存
     *
     * @param group 缓存组
     * @return 对应的缓存分组的缓存类
     */
    public static final Cache getCache(String group) {
        // Returns null for an unknown group, so callers must check the result before use.
        if (!Pools.containsGroup(group)) {
            Tool.Log.error("缓存分组【{}】不存在!", new Object[]{group});
            return null;
        }
        Config config = Pools.getConfig(group);
        Cache cache;
        // The choice here comes from the group's Config, while getPipCache asks Pools.isCluster
        // and builds a RedisCache for non-cluster groups.
        if (config.isCluster) {
            cache = new ClusterCache(group);
        } else {
            cache = new SignleCache(group);
        }
        // A new Cache is built on every call. Connectivity is tested once per call, and LocalCache
        // replaces the server cache only when isServerCache is false.
        if (!isServerCache && !cache.connected()) {
            Tool.Log.warn("缓存服务器【{}:{}】连接失败，使用本地内存做为缓存", new Object[]{group, config.host});
            cache = new LocalCache(group);
        }
        return cache;
    }

    /**
     * 根据group获得对应的缓存
     *
     * @param group 缓存组
     * @return 对应的缓存分组的缓存类
     */
    public static final Cache getPipCache(String group) {
        if (!Pools.containsGroup(group)) {
            Tool.Log.error("缓存分组【{}】不存在!", new Object[]{group});
            return null;
        }
        Config config = Pools.getConfig(group);
        Cache cache;
        if (Pools.isCluster(group)) {
            cache = new ClusterCache(group);
        } else {
            cache = new RedisCache(group);
        }
        if (!isServerCache && !cache.connected()) {
            Tool.Log.warn("缓存服务器【{}:{}】连接失败，使用本地内存做为缓存", new Object[]{group, config.host});
            cache = new LocalCache(group);
        }
        return cache;
    }

    public static final boolean hasCache(String group) {
        return Pools.containsGroup(group);
    }

    private static String getStackTrace() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // Index 2 is the frame of the method that called this method's caller; any text from "$"
        // on is removed, so nested classes report their outer class.
        StackTraceElement ste = stack[2];
        String classpath = ste.getClassName();
        if (classpath.indexOf("$") > 0) {
            classpath = classpath.substring(0, classpath.indexOf("$"));
        }
        return classpath;
    }
}
