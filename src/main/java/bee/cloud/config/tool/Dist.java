/*
 * Rebuilds data dictionaries by reading group and item hashes from a cache group and writing each
 * dictionary back as one JSON string. `init` must run first: it sets the scan patterns and the
 * shared static cache, then creates a `Task` with 0 and one hour in milliseconds. Each `load` pass
 * fills the static `dists` map from group hashes, attaches items whose code matches a group, saves
 * every entry, flushes the cache and empties the map again.
 */
package bee.cloud.config.tool;

import bee.cloud.cache.Cache;
import bee.cloud.cache.CacheManage;
import bee.cloud.config.BConfig;
import bee.tool.Tool;
import bee.tool.err.BeeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 字典对象
 */
public class Dist {

    public static final String CACHE_SIGN = "$";
    private static Map<String, Dist> dists = new HashMap<>();

    private static String CACHE_KEY = null;
    private static Cache cache = null;

    private String code;// 编码
    private String name;// 名称
    private String ename;//英文名称
    private boolean single = true;// 单选框或者下拉框
    private String key;

    private List<Item> items;// 内容集合

    public Dist(String code, String name) {
        // The prefix is read as "group;template". `CACHE_KEY` keeps the template after the first
        // semicolon and is computed once for all instances. For example, "g;dist:{code}" with code
        // "sex" gives key "dist:sex". A prefix without a semicolon makes `substring` throw.
        if (CACHE_KEY == null) {
            String prefix = BConfig.CachePrefix.getPrefix(CACHE_SIGN);
            String group = prefix.substring(0, prefix.indexOf(";"));
            CACHE_KEY = prefix.substring(group.length() + 1);
        }
        this.key = CACHE_KEY.replace("{code}", code);

        this.code = code;
        this.name = name;
        this.items = new ArrayList<>();
    }

    public void addItem(Dist.Item item) {
        this.items.add(item);
    }

    /**
     * Null fields are stored as null, and items become a list of string maps for the JSON form.
     */
    private Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("code", this.code);
        map.put("name", this.name);// 名称
        map.put("ename", this.ename);// 英文名称
        map.put("single", this.single);// 单选框或者下拉框

        List<Map<String, String>> list = new ArrayList<>();// 内容集合
        this.items.forEach((item) -> {
            list.add(item.toMap());
        });
        map.put("items", list);
        return map;
    }

    public void save() {
        // Uses the static cache, so `init` must have set it before any save.
        this.cache.set(key, Tool.Json.objToJsonString(this.toMap()));
    }

    public static class Item {
        private String code;// 编码
        private String name;// 名称
        private String ename;// 英文名称
        private String value;// 值
        private String remark;// 备注

        private Map<String, String> toMap() {
            Map<String, String> map = new HashMap<>();
            map.put("code", this.code);
            map.put("name", this.name);
            map.put("ename", this.ename);
            map.put("value", this.value);
            map.put("remark", this.remark);
            return map;
        }
    }

    private static boolean isRun = false;
    private static Task task = null;
    private static String groupKey, itemKey;

    public static void init(String groupUri, String itemUri) {
        // A second call only logs, so at most one task is created.
        if (isRun || task != null) {
            Tool.Log.info("数据字典初始化任务已经启动。");
            return;
        }
        // Slashes and dots become colons and ":*" is appended, so "/dict/group" becomes
        // ":dict:group:*".
        groupKey = groupUri.replaceAll("[/\\.]", ":") + ":*";
        itemKey = itemUri.replaceAll("[/\\.]", ":") + ":*";

        //初始化缓存对象
        String prefix = BConfig.CachePrefix.getPrefix(CACHE_SIGN);
        String group = prefix.substring(0, prefix.indexOf(";"));
        // An already assigned cache is kept; only a missing cache group makes `init` fail.
        if (cache == null) {
            cache = CacheManage.getCache(group);
        }
        if (cache == null) {
            throw new BeeException("缓存分组【{}】不存在。", group);
        }
        // 启动间隔为1小时的任务
        task = new Task(0, 60 * 60 * 1000L);
    }

    /**
     * The isRun check outside the lock lets an overlapping run return instead of waiting; isRun is
     * reset even if a step throws.
     */
    private static void load() {
        if (isRun) return;
        synchronized (Dist.class) {
            isRun = true;
            try {
                loadGroup();
                loadItem();
                saveAll();
            } catch (RuntimeException e) {
                // The partly built map is dropped so the next pass starts empty. Dictionaries
                // already saved by `saveAll` stay in the cache.
                dists.clear();
                Tool.Log.error(e);
            } finally {
                isRun = false;
            }
        }
    }

    private static void loadGroup() {
        Set<String> keys = cache.keys(groupKey);
        keys.forEach((key) -> {
            Dist dist = loadGroup(key);
            // Groups sharing a code overwrite each other, and the key scanned last wins.
            dists.put(dist.code, dist);
        });
    }

    private static Dist loadGroup(String key) {
        Map<String, String> pmap = cache.hgetAll(key);

        String code = pmap.get("code");
        String name = pmap.get("name");
        String ename = pmap.get("ename");
        // The second argument makes `true` the fallback when "single" is absent.
        boolean single = Tool.Format.strToBoolean(pmap.get("single"), true);

        Dist dist = new Dist(code, name);
        dist.ename = ename;
        dist.single = single;
        return dist;
    }

    private static void loadItem() {
        Set<String> keys = cache.keys(itemKey);
        keys.forEach((key) -> {
            Item item = loadItem(key);
            // The item's `code` names its group. Items with no loaded group are silently dropped,
            // so groups must load first.
            if (dists.containsKey(item.code)) {
                Dist dist = dists.get(item.code);
                dist.addItem(item);
            }
        });
    }

    private static Item loadItem(String key) {
        Item item = new Item();
        Map<String, String> pmap = cache.hgetAll(key);

        // Missing hash fields become null.
        item.code = pmap.get("code");
        item.name = pmap.get("name");
        item.ename = pmap.get("ename");
        item.value = pmap.get("value");
        item.remark = pmap.get("remark");
        return item;
    }

    public static void saveAll() {
        dists.forEach((code, dist) -> {
            dist.save();
        });
        cache.flush();
        // Clearing makes each pass rebuild from the cache instead of accumulating stale entries.
        dists.clear();
    }

    static class Task extends Tool.Interval {

        public Task(int time, long period) {
            super(time, period);
        }

        @Override
        protected void go() {
            // Every timer tick runs one full load, save and flush pass.
            load();
        }
    }
}
