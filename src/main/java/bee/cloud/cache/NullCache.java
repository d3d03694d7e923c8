/*
 * Stands in for a real cache when no cache server is available, so code holding a Cache reference
 * keeps running. Each data, hash, list, set, scan and messaging call goes through none(), which
 * logs an error and then returns an empty result: null for objects, 0 for numbers and false for
 * booleans. Writes, deletes, expiry changes, publishing and subscribing are dropped, so nothing
 * stored here can be read back. Callers must therefore handle null from getters such as get,
 * hgetAll or getStack.
 */
package bee.cloud.cache;

import bee.cloud.cache.redis.SuperCache;
import bee.tool.Tool;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 占位缓存
 * 
 */
public class NullCache extends SuperCache implements Cache {

    /**
     * Builds no connection, because there is no server behind this cache.
     */
    public NullCache() {
        // Only the parent's no-argument constructor runs; nothing else is set up here.
        super();
    }

    /**
     * Called by every cache operation below, so each attempt to use the cache leaves one error log
     * line; nothing counts or throttles these calls, so heavy use repeats the message.
     */
    private void none() {
        Tool.Log.error("No cache server!");
    }

    @Override
    public String get(String key) {
        none();
        return null;
    }

    @Override
    public Set<String> keys(String pattern) {
        none();
        // Returns null, not an empty set, so iterating the result without a null check throws a
        // NullPointerException.
        return null;
    }

    /**
     * No server, so never connected.
     */
    @Override
    public boolean connected() {
        // Unlike the data operations, this does not call none(), so polling it writes no error
        // log.
        return false;
    }

    @Override
    public Scan<Set<String>> keys(String pattern, long cursor, int count) {
        none();
        // Scan results are null as well, so a cursor loop gets no next cursor to follow and must
        // stop on null.
        return null;
    }

    @Override
    public Scan<Map<String, String>> hgets(String key, long cursor, int count) {
        none();
        return null;
    }

    @Override
    public String type(String key) {
        none();
        return null;
    }

    @Override
    public long ttl(String key) {
        none();
        // Numeric results are 0, so TTLs, counts and lengths all read as zero rather than failing.
        return 0;
    }

    @Override
    public int count(String pattern) {
        none();
        return 0;
    }

    @Override
    public void set(String key, String value) {
        none();
    }

    @Override
    public void set(String key, String value, long seconds) {
        none();
    }

    @Override
    public void del(String... keys) {
        none();
    }

    @Override
    public void del(Set<String> keys) {
        none();
    }

    @Override
    public void dels(String pattern) {
        none();
    }

    @Override
    public boolean exists(String key) {
        none();
        return false;
    }

    @Override
    public void expire(String key, long seconds) {
        none();
    }

    @Override
    public void expire(String key, Date date) {
        none();
    }

    @Override
    public void persist(String key) {
        none();
    }

    @Override
    public long incr(String key) {
        none();
        // Nothing is stored, so repeated calls keep returning 0; code that uses the counter as an
        // id or version sees 0 every time.
        return 0;
    }

    @Override
    public long incr(String key, long increment) {
        none();
        return 0;
    }

    @Override
    public Set<String> hkeys(String key) {
        none();
        return null;
    }

    @Override
    public boolean hexists(String key, String field) {
        none();
        return false;
    }

    @Override
    public Map<String, String> hgetAll(String key) {
        none();
        return null;
    }

    @Override
    public String hget(String key, String field) {
        none();
        return null;
    }

    @Override
    public Map<String, String> hgets(String key, String... field) {
        none();
        return null;
    }

    @Override
    public Map<String, String> hgets(String key, Set<String> field) {
        none();
        return null;
    }

    @Override
    public void hset(String key, Map<String, String> values) {
        none();
    }

    @Override
    public void hset(String key, String... fields_values) {
        none();
    }

    @Override
    public void hset(String key, String field, String value) {
        none();
    }

    @Override
    public void hdel(String key, String... fields) {
        none();
    }

    @Override
    public void hdel(String key, Set<String> fields) {
        none();
    }

    @Override
    public <T> T hgetTable(String key) {
        none();
        return null;
    }

    @Override
    public <T> T hgetTable(String key, Class<T> clazz) {
        none();
        return null;
    }

    @Override
    public <T> void hset(String key, T table) {
        none();
    }

    @Override
    public <T> void hset(T table) {
        none();
    }

    @Override
    public long hincrBy(String key, String field, long value) {
        none();
        return 0;
    }

    @Override
    public long hincrBy(String key, String field) {
        none();
        return 0;
    }

    @Override
    public long hlen(String key) {
        none();
        return 0;
    }

    @Override
    public synchronized RSet getRSet(String key) {
        none();
        // Structure getters return null instead of a wrapper object, so calling any method on the
        // result throws a NullPointerException.
        return null;
    }

    @Override
    public ZSet getZSet(String key) {
        none();
        return null;
    }

    @Override
    public Stack getStack(String key) {
        none();
        return null;
    }

    @Override
    public long llen(String key) {
        none();
        return 0;
    }

    @Override
    public String lpop(String key) {
        none();
        return null;
    }

    @Override
    public long lpush(String key, String... val) {
        none();
        return 0;
    }

    @Override
    public long lpush(String key, List<String> val) {
        none();
        return 0;
    }

    @Override
    public String rpop(String key) {
        none();
        return null;
    }

    @Override
    public long rpush(String key, String... val) {
        none();
        return 0;
    }

    @Override
    public long rpush(String key, List<String> val) {
        none();
        return 0;
    }

    @Override
    public Map<String, String> gets(Set<String> keys) {
        none();
        return null;
    }

    @Override
    public Map<String, Map<String, String>> hgets(Set<String> key, String... field) {
        none();
        return null;
    }

    @Override
    public Map<String, Map<String, String>> hgets(Set<String> key, Set<String> field) {
        none();
        return null;
    }

    /**
     * No server to publish to.
     */
    @Override
    public void publish(MsgData message) {
        none();
    }

    @Override
    public void subscriber(RMessageListener listener, String... channels) {
        // The listener is never registered, so it receives no messages on any of the channels.
        none();
    }

    @Override
    public Stack getStack() {
        none();
        return null;
    }

    /**
     * There is nothing to release, so close and flush below are silent no-ops that do not log.
     */
    @Override
    public void close() {

    }

    @Override
    public int getIndex() {
        // Reports index 0 even though no connection exists.
        return 0;
    }

    @Override
    public void flush() {

    }
}
