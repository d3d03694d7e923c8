/*
 * Keeps one process-wide configuration tree and serves typed lookups from it. Each typed lookup
 * remembers its result per key in cacheValues until the next init. init swaps in a new root,
 * clears that memo, adds db.keys to DatabaseSqls.KEYS, and rebuilds the cache-prefix and BCache
 * tables from "cache.cache_key". It then reruns the registered Refresh callbacks. asText also
 * turns "$...=" values into their decrypted form. OutConst reads output settings and memoizes, per
 * primary-key name, whether that key is encrypted.
 */
package bee.cloud.config;

import bee.cloud.config.tool.SignCache;
import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.db.pool.DatabaseSqls;
import bee.tool.Tool;
import bee.tool.string.Format;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BConfig {
    /**
     * The single instance whose data and bcaches fields back every static method.
     */
    private final static BConfig config = new BConfig();
    private RequestParam data = new RequestParam();
    private Map<String, BCache> bcaches = new HashMap<>();

    private BConfig() {
    }

    protected final static void init(ObjectNode jn) {
        // The memo is cleared before the root is replaced, so typed getters re-read from the new
        // tree instead of returning values from the old one.
        cacheValues.clear();
        config.data.clear();
        config.data.setRoot(jn);
        // Keys are only added to DatabaseSqls.KEYS, so keys from earlier loads stay after a
        // reload.
        if (config.data.has("db.keys"))
            DatabaseSqls.KEYS.addAll(Tool.Format.strToSet(config.data.asText("db.keys")));
        // This reads "cache.cache_key". When it is absent, CachePrefix.init is skipped and the
        // previous prefix and BCache tables are kept.
        JsonNode node = getNode(CachePrefix.KEY);
        if (node != null)
            CachePrefix.init(node);
        // Registered refreshers run again on a new root, those bound by RefreshKey only when
        // their key is present.
        synchronized (refreshs) {
            for (Refresh r : refreshs) {
                RefreshKey rkey = r.getClass().getAnnotation(RefreshKey.class);
                if (rkey == null || config.data.has(rkey.value()))
                    r.go();
            }
        }
    }

    public final static RequestParam getRequestParam() {
        return config.data;
    }

    /**
     * 获取配置项的子节点，不存在时返回null
     */
    public final static RequestParam getRequestParam(final String key) {
        return config.data.getRequestParam(key);
    }

    /**
     * 配置重新加载时的刷新处理
     */
    public interface Refresh {
        void go();
    }

    /**
     * 刷新处理关联的配置项
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface RefreshKey {
        String value();
    }

    private final static List<Refresh> refreshs = new ArrayList<>();

    /**
     * 注册刷新处理，配置重新加载（init）时执行
     */
    public final static void addRefresh(final Refresh refresh) {
        synchronized (refreshs) {
            refreshs.add(refresh);
        }
    }

    public final static BCache getBCache(final String sign) {
        // Returns null for an unknown sign. Entries exist only for object elements of
        // "cache.cache_key".
        return config.bcaches.get(sign);
    }

    public final static JsonNode getNode(final String key) {
        return config.data.getNode(key);
    }

    public final static void addNode(final JsonNode node) {
        // Merges into the current root without clearing cacheValues, so keys already read through
        // a typed getter keep their earlier result.
        config.data.putAll(node);
    }

    /**
     * One memo shared by all typed getters, keyed only by config key. The first call decides the
     * stored value, including its default. Example: with "a" missing, asInt("a", 5) stores 5 and
     * asInt("a", 7) then also returns 5. A key must be read through one getter type, because a
     * value cached by another type fails the cast in getValue.
     */
    private final static Map<String, Object> cacheValues = new HashMap<>();
    @SuppressWarnings("unchecked")
    private final static <T> T getValue(final String key) {
        return (T) cacheValues.get(key);
    }

    private final static boolean has(final String key) {
        return cacheValues.containsKey(key);
    }

    public final static Set<String> asSet(final String key) {
        return Tool.Format.listToSet(asList(key));
    }

    /**
     * Only an array node yields elements, so a missing key, or a single string, gives an empty
     * list. The result is not memoized.
     */
    public final static List<String> asList(final String key) {
        List<String> list = new ArrayList<>();
        JsonNode node = getNode(key);
        if (node != null && node.isArray()) {
            node.forEach(nd -> list.add(nd.asText()));
        }
        return list;
    }

    public final static String get(final String key) {
        // Unlike asText, this reads the raw text without caching it, so a "$...=" value is
        // returned still encrypted unless asText has already cached it.
        if (!has(key))
            return config.data.asText(key);
        return getValue(key);
    }

    public final static boolean asBoolean(final String key) {
        return asBoolean(key, false);
    }

    public final static boolean asBoolean(final String key, boolean value) {
        if (!has(key))
            cacheValues.put(key, config.data.asBoolean(key, value));
        // The Boolean stored above is unboxed here. The numeric getters below work the same way
        // with their own types.
        return getValue(key);
    }

    public final static double asDouble(final String key) {
        return asDouble(key, 0.0d);
    }

    public final static double asDouble(final String key, double value) {
        if (!has(key))
            cacheValues.put(key, config.data.asDouble(key, value));
        return getValue(key);
    }

    public final static int asInt(final String key) {
        return asInt(key, 0);
    }

    public final static int asInt(final String key, int value) {
        if (!has(key))
            cacheValues.put(key, config.data.asInt(key, value));
        return getValue(key);
    }

    public final static long asLong(final String key) {
        return asLong(key, 0);
    }

    public final static long asLong(final String key, long value) {
        if (!has(key))
            cacheValues.put(key, config.data.asLong(key, value));
        return getValue(key);
    }

    public final static String asText(final String key) {
        return asText(key, null);
    }

    /**
     * A missing key caches null rather than the default, so the default is applied on every call.
     * Example: asText("x", "a") gives "a", and a later asText("x", "b") gives "b".
     */
    public final static String asText(final String key, final String defValue) {
        if (!has(key)) {
            String value = toValue(config.data.asText(key));
            cacheValues.put(key, value);
        }
        String value = getValue(key);
        return value == null ? defValue : value;
    }

    // Values of the form "$...=" are encrypted; keep the raw value if decryption yields nothing
    private static String toValue(String value) {
        if (Tool.Format.noEmpty(value) && value.startsWith("$") && value.endsWith("=")) {
            String tmp = value;
            // Only the leading "$" is removed, so the trailing "=" is still part of the text
            // passed to decrypt.
            tmp = tmp.substring(1);
            tmp = Tool.Encrypt.decrypt(tmp);
            value = Tool.Format.noEmpty(tmp) ? tmp : value;
        }
        return value;
    }

    /**
     * Cache settings for one sign. The field initializers are the values used when the config
     * entry leaves them out.
     */
    public static class BCache {
        private String SIGN = "@";
        private String PRIFEX = "auth;user:{token}";
        private String GROUP = "auth";
        private String CACHE_KEY = "user:{token}";

        public String getSign() {
            return SIGN;
        }

        public String getPrifex() {
            return PRIFEX;
        }

        public String getGroup() {
            return GROUP;
        }

        public String getCacheKey() {
            return CACHE_KEY;
        }

        /**
         * Order matters: prifex is split into group and key first, and explicit "group" and "key"
         * fields then override that. Example: prifex "auth;user:{token}" gives group "auth" and
         * key "user:{token}". A prifex without exactly one ";", such as "a;b;c", leaves the
         * defaults. String.split drops trailing empty parts, so "auth;" has length 1 and changes
         * nothing.
         */
        private static BCache init(JsonNode jn) {
            BCache bcache = new BCache();
            if (jn.has("sign")) {
                bcache.SIGN = jn.get("sign").asText(bcache.SIGN);
            }
            if (jn.has("prifex")) {
                bcache.PRIFEX = jn.get("prifex").asText(bcache.PRIFEX);
            }
            String[] tmp = bcache.PRIFEX.split(";");
            if (tmp.length == 2) {
                bcache.GROUP = tmp[0];
                bcache.CACHE_KEY = tmp[1];
            }
            if (jn.has("group")) {
                bcache.GROUP = jn.get("group").asText(bcache.GROUP);
            }
            if (jn.has("key")) {
                bcache.CACHE_KEY = jn.get("key").asText(bcache.CACHE_KEY);
            }
            return bcache;
        }
    }

    public static class CachePrefix {
        private static String KEY = "cache.cache_key";
        private static Map<String, String> prefixs = new HashMap<>();

        /**
         * Iterates the node's elements, or the field values of an object. Every entry needs "sign"
         * and "prifex", because asText is called directly on what get returns. A later duplicate
         * sign overwrites an earlier one in both maps.
         */
        private static void init(JsonNode jn) {
            if (jn == null)
                return;
            prefixs.clear();
            config.bcaches.clear();
            jn.forEach(node -> {
                prefixs.put(node.get("sign").asText(), node.get("prifex").asText());
                if (node.isObject()) {
                    BCache bcache = BCache.init(node);
                    config.bcaches.put(bcache.SIGN, bcache);
                }
            });
        }

        public static boolean hasSign(final String sign) {
            return prefixs.containsKey(sign);
        }

        /**
         * 获取缓存前缀标识
         *
         * @param sign
         * @return
         */
        public static String getPrefix(String sign) {
            return prefixs.get(sign);
        }

        /**
         * 获取缓存键值
         *
         * @param name
         * @return
         */
        public static String getValue(String name) {
            // Delegates to SignCache and does not consult prefixs.
            return SignCache.getValue(name);
        }
    }

    public static class OutConst {
        public static final String DATEFORMAT = "out.dateformat";
        public static final String ENCRYPT_PK = "out.encrypt_pk";
        public static final String NO_ENCRYPT_PK = "out.no_encrypt_pk";
        public static final String NULL_PROPERTY = "out.null_property";

        /**
         * Memo shared across calls: true means the name is excluded from encryption, false means
         * it is encrypted. That is why the lookups return its negation. Entries are not cleared by
         * BConfig.init.
         */
        private static final Map<String, Boolean> noEncryptPKs = new HashMap<>();

        public static final String getDateformat() {
            return BConfig.asText(DATEFORMAT);
        }

        public static final boolean isEncryptPK() {
            // Encryption is on unless "out.encrypt_pk" says otherwise.
            return BConfig.asBoolean(ENCRYPT_PK, true);
        }

        public static final boolean isEncryptPK(String pkName) {
            boolean asBoolean = isEncryptPK();
            if (!asBoolean)
                return false;
            if (Format.noEmpty(pkName)) {
                if (noEncryptPKs.containsKey(pkName))
                    return !noEncryptPKs.get(pkName);
                // Reached only on a memo miss. Each miss reloads the exclusion list, as either an
                // array or a delimited string, into the memo.
                JsonNode node = BConfig.getNode(NO_ENCRYPT_PK);
                if (node == null)
                    return true;
                if (node.isArray()) {
                    ArrayNode an = (ArrayNode) node;
                    an.forEach(anode -> noEncryptPKs.put(anode.asText(), true));
                } else if (node.isTextual()) {
                    Set<String> pks = Format.strToSet(node.asText());
                    pks.forEach(pk -> noEncryptPKs.put(pk, true));
                }
                if (noEncryptPKs.containsKey(pkName)) {
                    return !noEncryptPKs.get(pkName);
                }
                // Keys may use "*" as a leading or trailing wildcard
                for (String key : noEncryptPKs.keySet()) {
                    if (!noEncryptPKs.get(key))
                        continue;
                    // The exact match ignores case after removing every "*", but the prefix and
                    // suffix tests are case-sensitive. Example: key "*_id" and pkName "user_id"
                    // match by suffix, so "user_id" is cached as excluded and false is returned.
                    if (pkName.equalsIgnoreCase(key.replace("*", ""))) {
                        noEncryptPKs.put(pkName, true);
                        return false;
                    }
                    if (key.startsWith("*")) {
                        if (pkName.endsWith(key.replace("*", ""))) {
                            noEncryptPKs.put(pkName, true);
                            return false;
                        }
                    }
                    if (key.endsWith("*")) {
                        if (pkName.startsWith(key.replace("*", ""))) {
                            noEncryptPKs.put(pkName, true);
                            return false;
                        }
                    }
                }
                // No rule matched, so the name is remembered as encrypted and the next call
                // answers from the memo.
                noEncryptPKs.put(pkName, false);
                return asBoolean;
            }
            // A null or empty name falls back to the global setting.
            return asBoolean;
        }

        public static final boolean isNullProperty() {
            return BConfig.asBoolean(NULL_PROPERTY);
        }
    }

    public static final class Const {
        public static final String CACHE_CACHE_KEY_USER_PRIFEX = "cache.cache_key.user.prifex";
        public static final String CACHE_CACHE_KEY_USER_SIGN = "cache.cache_key.user.sign";
        public static final String CACHE_CACHE_KEY_USER_TIMEOUT = "cache.cache_key.user.timeout";
        /**
         * mq.massege.host
         */
        public static final String MQ_MASSEGE_HOST = "mq.massege.host";
        /**
         * sql.query.defnum
         * 默认查询最大记录数
         */
        public static final String SQL_QUERY_DEFNUM = "sql.query.defnum";
        public static final String API_ISPUB_KEY = "api.ispub";
        public static final String API_USER_ROOT_KEY = "api.user.{username}";
        public static final String DEVTOKEN = "devtoken";
    }
}
