/*
 * Implements the Cache interface on one Redis server through Jedis. Every operation borrows a
 * connection from the inner Cedis holder, runs Redis commands, and hands the connection back in a
 * finally block so it is released even when a command throws. Config, built from the property map,
 * decides the host, pool limits, database index and recoveryTime. With recoveryTime 0 each call
 * gets its own pooled connection, which returnResource closes; otherwise one shared connection
 * stays open until Cedis.go closes it after it has been idle. Table objects are stored as hashes,
 * with metadata fields that hgetAll(key, clazz) reads to rebuild them, and getStack hands out
 * StackList objects that bind list commands to one key.
 */
package bee.cloud.cache.redis.signle;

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
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class SignleCache implements Cache{
    private Config config;
    private Cedis cedis;
    private String group;
    private Map<String, String> pros;

    /**
     * The group gets a trailing dot, so "user" becomes "user." and a null or empty group becomes
     * "". onInstance must run before anything touches cedis, because it builds the Config that
     * Cedis reads.
     */
    public SignleCache(String group, Map<String, String> pros){
        this.group = (Format.isEmpty(group) ? "" : (group + "."));
        this.onInstance(pros);
        this.pros = pros;
    }

    public String getGroup(){
        return this.group;
    }

    public Map<String, String> getPros(){
        return this.pros;
    }

    /**
     * Config has to be assigned before Cedis is built: the Cedis constructor reads
     * config.recoveryTime, host, pool sizes and index.
     */
    public void onInstance(Map<String, String> params){
        this.config = new Config(params);
        this.cedis = new Cedis();
    }

    /**
     * Builds a separate instance with its own Config, connection pool and Cedis from the same
     * property map, so the two instances share no connections.
     */
    public Cache onInstance(){
        SignleCache cache = new SignleCache(this.group, this.pros);
        return cache;
    }

    @Override
    public String get(String key){
        Jedis jedis = this.cedis.getJedis();
        try {
            return jedis.get(key);
        } finally {
            this.cedis.returnResource(jedis);
        }
    }

    @Override
    public Map<String, String> gets(Set<String> keys){
        Jedis jedis = this.cedis.getJedis();
        try {
            Map<String, String> map = new HashMap<>();
            for (String key : keys) {
                if ( Format.isEmpty(key) )
                    continue;
                map.put(key, jedis.get(key));
            }
            return map;
        } finally {
            this.cedis.returnResource(jedis);
        }
    }

    @Override
    public Set<String> keys(String pattern){
        Jedis jedis = this.cedis.getJedis();
        try {
            return jedis.keys(pattern);
        } finally {
            this.cedis.returnResource(jedis);
        }
    }

    @Override
    public void set(String key, String value){
        Jedis jedis = this.cedis.getJedis();
        try {
            jedis.set(key, value);
        } finally {
            this.cedis.returnResource(jedis);
        }
    }

    @Override
    public void set(String key, String value, long seconds){
        Jedis jedis = this.cedis.getJedis();
        try {
            jedis.setex(key, seconds, value);
        } finally {
            this.cedis.returnResource(jedis);
        }
    }

    @Override
    public void del(String... keys){
        for (int i = 0; i < keys.length; ++i)
            keys[i] = keys[i];

        Jedis jedis = this.cedis.getJedis();
        try {
            // All keys are removed with a single DEL round trip.
            jedis.del(keys);
        } finally {
            this.cedis.returnResource(jedis);
        }
    }

    @Override
    public boolean exists(String key){
        Jedis jedis = this.cedis.getJedis();
        try {
            return jedis.exists(key);
        } finally {
            this.cedis.returnResource(jedis);
        }
    }

    @Override
    public void expire(String key, long seconds){
        Jedis jedis = this.cedis.getJedis();
        try {
            jedis.expire(key, seconds);
        } finally {
            this.cedis.returnResource(jedis);
        }
    }

    @Override
    public void expire(String key, Date date) {
        Jedis jedis = this.cedis.getJedis();
        try {
            // EXPIREAT expects a unix timestamp in seconds
            jedis.expireAt(key, date.getTime() / 1000);
        } finally {
            this.cedis.returnResource(jedis);
        }
    }

    @Override
    public void persist(String key){
        Jedis jedis = this.cedis.getJedis();
        try {
            jedis.persist(key);
        } finally {
            this.cedis.returnResource(jedis);
        }
    }

    @Override
    public long incr(String key){
        Jedis jedis = this.cedis.getJedis();
        try {
            return jedis.incr(key);
        } finally {
            this.cedis.returnResource(jedis);
        }
    }

    @Override
    public long incr(String key, long increment){
        Jedis jedis = this.cedis.getJedis();
        try {
            return jedis.incrBy(key, increment);
        } finally {
            this.cedis.returnResource(jedis);
        }
    }

    @Override
    public Set<String> hkeys(String key){
        Jedis jedis = this.cedis.getJedis();
        try {
            return jedis.hkeys(key);
        } finally {
            this.cedis.returnResource(jedis);
        }
    }
    @Override
    public boolean hexists(String key, String field){
        Jedis jedis = this.cedis.getJedis();
        try {
            return jedis.hexists(key, field);
        } finally {
            this.cedis.returnResource(jedis);
        }
    }

    @Override
    public Map<String, String> hgetAll(String key){
        Jedis jedis = this.cedis.getJedis();
        try {
            return jedis.hgetAll(key);
        } finally {
            this.cedis.returnResource(jedis);
        }
    }

    @Override
    public String hget(String key, String field){
        Jedis jedis = this.cedis.getJedis();
        try {
            return jedis.hget(key, field);
        } finally {
            this.cedis.returnResource(jedis);
        }
    }

    @Override
    public Map<String, String> hgets(String key, String... field){
        Jedis jedis = this.cedis.getJedis();
        try{
            if ( field.length > 0 ){
                Map<String, String> values = new HashMap<>();
                for(String f : field) {
                    if ( Format.isEmpty(f) )
                        continue;
                    values.put(f, jedis.hget(key, f));
                }
                return values;
            }else{
                return jedis.hgetAll(key);
            }
        } finally {
            this.cedis.returnResource(jedis);
        }
    }

    @Override
    public Map<String, Map<String, String>> hgets(Set<String> keys, String... field){
        // A null or empty key set yields null, not an empty map.
        if ( keys == null || keys.size() == 0 )
            return null;

        Map<String, Map<String, String>> values = new HashMap<>();
        for( String key : keys ){
            // Each key goes through hgets, which borrows and returns its own connection.
            values.put(key, this.hgets(key, field));
        }

        return values;
    }

    @Override
    public void hset(String key, Map<String, String> values){
        Jedis jedis = this.cedis.getJedis();
        try {
            if (values == null || values.isEmpty())
                return;

            for (Map.Entry<String, String> entry : values.entrySet()) {
                jedis.hset(key, entry.getKey(), entry.getValue());
            }
        } finally {
            this.cedis.returnResource(jedis);
        }
    }

    @Override
    public<T extends Table> T hgetAll(String key, Class<T> clazz){
        Jedis jedis = this.cedis.getJedis();
        try {
            Map<String, String> values = jedis.hgetAll(key);
            if ( values == null || values.size() == 0 )
                return null;

            Map<String, String> types = Tool.Json.readValue(values.remove("_type"), Map.class);
            T table = Holder.newInstance(clazz);
            table.setDSName(values.remove("_dsname"));
            // Only a CommTable gets its table name back, written by reflection into its "name"
            // field.
            if (table instanceof CommTable) Tool.setField(table, "name", values.remove("_tablename"));

            // The _pk type entry is the PK's simple class name, not a QType name; QType.nameOf
            // resolves it the same way as on the write side.
            String pktp = types.remove("_pk");
            Object pkv = values.remove("_pk");
            table.setPK(pktp != null ? QTool.toValue(pkv, QEnum.QType.nameOf(pktp)) : pkv);

            values.forEach((name, value) -> {
                String tp = types != null ? types.get(name) : null;
                Object o = tp != null ? QTool.toValue(value, QEnum.QType.nameOf(tp)) : value;
                table.setValue(name, o);
            });

            values.clear();

            return table;

        }catch(Exception e){
            Tool.Log.error(e);
            return null;
        }finally {
            this.cedis.returnResource(jedis);
        }
    }

    @Override
    public<T extends Table> void hset(String key, T table) {
        if ( table == null )
            return;

        Jedis jedis = this.cedis.getJedis();
        try {
            Map<String, String> types = new HashMap<>();
            Set<String> fields = table.getFields();
            // Empty values get neither a field nor a type entry (an earlier field is removed), so
            // they read back as unset.
            fields.forEach(name -> {
                Object v = table.getValue(name);
                if ( Format.isEmpty(v)) {
                    jedis.hdel(key, name);
                    return;
                }
                // The recorded type is the QType name resolved from the value's runtime class, and
                // hgetAll converts with QType.nameOf on that same name.
                QEnum.QType type = QEnum.QType.nameOf(v.getClass().getSimpleName());
                types.put(name, type.name());

                jedis.hset(key, name, v.toString());
            });

            jedis.hset(key, "_dsname", table.getDSName());
            jedis.hset(key, "_tablename", table.getTableName());
            Object pkv = table.getPK();
            if ( pkv != null ) {
                jedis.hset(key, "_pk", pkv.toString());
                types.put("_pk", pkv.getClass().getSimpleName());
            }

            // The type map is written last, as one JSON string under _type, after all fields and
            // the PK are known.
            String stype = Tool.Json.objToJsonString(types).toString();
            jedis.hset(key, "_type", stype);
        } finally {
            this.cedis.returnResource(jedis);
        }
    }

    @Override
    public<T extends Table> void hset(T table){
        if ( Format.isEmpty(table.getDSName()) )
            throw new BeeException("数据源不存在!");

        if ( Format.isEmpty(table.getTableName()) )
            throw new BeeException("表名不存在!");

        if ( Format.isEmpty((Object) table.getPK()) )
            throw new BeeException("主键不能为空!");

        String key = String.format("%s:%s:%s", table.getDSName(), table.getTableName(), table.getPK());
        this.hset(key, table);
    }

    @Override
    public void hset(String key, String field, String value){
        Jedis jedis = this.cedis.getJedis();
        try {
            jedis.hset(key, field, value);
        } finally {
            this.cedis.returnResource(jedis);
        }
    }

    @Override
    public void hdel(String key, String... fields){
        Jedis jedis = this.cedis.getJedis();
        try {
            if (fields.length == 0 || fields[0] == null)
                jedis.del(key);
            else
                jedis.hdel(key, fields);
        } finally {
            this.cedis.returnResource(jedis);
        }
    }

    @Override
    public long hincrBy(String key, String field, long value){
        Jedis jedis = this.cedis.getJedis();
        try {
            return jedis.hincrBy(key, field, value);
        } finally {
            this.cedis.returnResource(jedis);
        }
    }

    @Override
    public long hincrBy(String key, String field){
        Jedis jedis = this.cedis.getJedis();
        try {
            return jedis.hincrBy(key, field, 1);
        } finally {
            this.cedis.returnResource(jedis);
        }
    }

    @Override
    public long hlen(String key){
        Jedis jedis = this.cedis.getJedis();
        try {
            return jedis.hlen(key);
        } finally {
            this.cedis.returnResource(jedis);
        }
    }

    @Override
    public long llen(String key){
        Jedis jedis = this.cedis.getJedis();
        try {
            return jedis.llen(key);
        } finally {
            this.cedis.returnResource(jedis);
        }
    }

    @Override
    public String lpop(String key){
        Jedis jedis = this.cedis.getJedis();
        try {
            return jedis.lpop(key);
        } finally {
            this.cedis.returnResource(jedis);
        }
    }

    @Override
    public long lpush(String key, String... val){
        Jedis jedis = this.cedis.getJedis();
        try {
            return jedis.lpush(key, val);
        } finally {
            this.cedis.returnResource(jedis);
        }
    }

    @Override
    public String rpop(String key){
        Jedis jedis = this.cedis.getJedis();
        try {
            return jedis.rpop(key);
        } finally {
            this.cedis.returnResource(jedis);
        }
    }

    @Override
    public long rpush(String key, String... val){
        Jedis jedis = this.cedis.getJedis();
        try {
            return jedis.rpush(key, val);
        } finally {
            this.cedis.returnResource(jedis);
        }
    }

    @Override
    public void close(){
        this.cedis.close();
    }

    @Override
    public void flush(){
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        this.config = null;
        this.cedis = null;
    }

    /**
     * Static, so it is shared by every instance of this class and keyed by the MD5 value from
     * getKey.
     */
    private static Map<String, Stack> stacks = new java.util.HashMap<>();
    private String getKey(){
        // The last element of the stack trace is the bottom frame of the current thread. The key
        // combines a resource location string with that frame's class name, dots turned into
        // slashes, and is hashed with MD5.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        StackTraceElement ste = stack[stack.length - 1];
        String key = ste.getClass().getResource("/") + ste.getClassName().replace(".", "/");
        Log.debug(key);
        return MD5.encode(key);
    }

    @Override
    public synchronized Stack getStack(){
        String visitor = getKey();
        if ( stacks.containsKey(visitor) && stacks.get(visitor) != null ){
            return stacks.get(visitor);
        }

        Stack stack = new StackList(visitor);
        stacks.put(visitor, stack);
        return stack;
    }

    /**
     * Unlike the static map, this map belongs to one instance and is keyed by the Redis list key.
     */
    private final Map<String, Stack> keyStacks = new HashMap<>();

    /**
     * One StackList per key of this instance, so a key called again borrows no new connection.
     */
    @Override
    public synchronized Stack getStack(String key){
        return keyStacks.computeIfAbsent(key, k -> new StackList(k));
    }
    
    /**
     * A list bound to one key. It holds the connection it borrowed when it was built (with a
     * shared connection it takes the current one on each call), and every call goes through
     * jedis() to update the last-use time.
     */
    private class StackList implements Stack {
        private Jedis jedis;
        private final String key;
        private long time = 0;

        private StackList(String key){
            this.key = key;
            reloadJedis();
        }

        private synchronized void reloadJedis(){
            this.jedis = cedis.getJedis();
        }

        private synchronized void returnJedis(){
            cedis.returnResource(jedis);
            jedis = null;
        }

        /**
         * Every list command goes through here, so the use time updates before each call and, in
         * shared mode, the current shared connection is fetched again.
         */
        private synchronized Jedis jedis(){
            this.time = System.currentTimeMillis();
            if ( config.recoveryTime > 0 )
                reloadJedis();
            return this.jedis;
        }

        @Override
        public void lpush(String... values){
            jedis().lpush(key, values);
        }

        @Override
        public void rpush(String... values){
            jedis().rpush(key, values);
        }

        @Override
        public String lpop(){
            return jedis().lpop(key);
        }

        @Override
        public String rpop(){
            return jedis().rpop(key);
        }

        @Override
        public long llen(){
            return jedis().llen(key);
        }

        @Override
        public List<String> lrange(long start, long end){
            return jedis().lrange(key, start, end);
        }

        @Override
        public long lrem(long count, String value){
            return jedis().lrem(key, count, value);
        }

        /**
         * Runs one LPOP per item on a single connection. A count of 0 or less gives an empty list.
         * When the list is shorter than count, the missing items come back as null: count 3 on [a]
         * gives [a, null, null].
         */
        @Override
        public List<String> lpop(int count){
            List<String> list = new ArrayList<>();
            Jedis jedis = jedis();
            for(int i = 0; i < count; ++i)
                list.add(jedis.lpop(key));
            return list;
        }

        /**
         * Same as lpop(count) but pops from the tail.
         */
        @Override
        public List<String> rpop(int count){
            Jedis jedis = jedis();
            List<String> list = new ArrayList<>();
            for(int i = 0; i < count; ++i)
                list.add(jedis.rpop(key));
            return list;
        }

        @Override
        public List<String> lrange(long start){
            return lrange(start, -1);
        }

        @Override
        public List<String> lrange(){
            return lrange(0);
        }

        @Override
        public void ltrim(long start, long end){
            jedis().ltrim(key, start, end);
        }

        @Override
        public String lindex(long index){
            return jedis().lindex(key, index);
        }

        @Override
        public void lset(long index, String value){
            jedis().lset(key, index, value);
        }

        @Override
        public String rpoplpush(String dstkey){
            return jedis().rpoplpush(key, dstkey);
        }
    }

    private static class ManageStack {
        private static Map<String, Item> stacks = new HashMap<>();

        private class Item{
            long time;
            Jedis jedis;
            Stack stack;
        }


    }

    /**
     * Hands the Tool.Interval superclass 0 and a period of recoveryTime, or STEP_TIME when
     * recoveryTime is 0. go() closes the shared connection once more than STEP_TIME ms have passed
     * since getJedis last handed it out.
     */
    class Cedis extends Tool.Interval {
        private Host host = null;
        private JedisPool pool;
        private Jedis jedis = null;
        private final JedisPoolConfig jpc = new JedisPoolConfig();
        /**
         * Time of the last shared-mode getJedis, read by go() to judge idleness.
         */
        private long curTime;
        private final static int STEP_TIME = 5000;

        protected Cedis(){
            super(0, config.recoveryTime > 0 ? config.recoveryTime : STEP_TIME);
            this.initHost();
            this.init();
        }

        /**
         * Hosts may be separated by comma or semicolon, and only the first entry is used. The port
         * falls back to 6379 when it is absent or unparsable: "redis-a:7000;redis-b" gives host
         * "redis-a" and port 7000.
         */
        private void initHost(){
            String []hosts = config.host.split(",|;");
            String[] tmp = hosts[0].split(":");
            String host = tmp[0].trim();
            int port = tmp.length > 1 ? Format.strToInt(tmp[1].trim(), 6379) : 6379;
            Host h = new Host(host, port);
            this.host = h;
        }

        /**
         * Builds the pool only once. Connections are tested on borrow, on return and while idle,
         * and the total cap is set to 1000.
         */
        private synchronized void init(){
             if ( this.pool != null ){
                return;
            }

            jpc.setMaxIdle(config.maxIdle);
            jpc.setMaxWaitMillis(config.maxWait);
            jpc.setMaxTotal(1000);
            jpc.setTestOnBorrow(true);
            jpc.setTestOnReturn(true);
            jpc.setTestWhileIdle(true);
            this.initPool();
        }

        /**
         * Also used by getJedis to rebuild the pool after it has been closed, with the timeout and
         * password from Config.
         */
        private void initPool(){
            jpc.setTestOnReturn(true);
            jpc.setTestWhileIdle(true);
            this.pool = new JedisPool(jpc, this.host.host, this.host.port,
                    config.timeout, config.password);
        }

        protected synchronized Jedis getJedis(){
            // Locks both this holder and the outer cache, the same monitor that returnResource and
            // close take, so hand-out, return and idle close do not interleave.
            synchronized(SignleCache.this){
                // recoveryTime == 0: a fresh pooled connection per call; otherwise one shared connection
                if ( config.recoveryTime == 0 ){
                    if ( pool.isClosed() )
                        initPool();
                    Jedis jedis = pool.getResource();
                    // Selecting the database is needed on every fetched connection, because a
                    // pooled connection may still point at a different database.
                    jedis.select(config.index);
                    return jedis;
                }

                // Stamps the use time so go() does not close a connection that has just been
                // handed out. A shared connection that is not broken is reused, and reconnected
                // with the database re-selected if its socket dropped. Otherwise a new one is
                // borrowed from the pool.
                this.curTime = System.currentTimeMillis();
                if ( this.jedis != null && !this.jedis.isBroken() ){
                    if ( !this.jedis.isConnected() ){
                        this.jedis.connect();
                        this.jedis.select(config.index);
                    }
                }else {
                    if (pool.isClosed())
                        initPool();
                    this.jedis = pool.getResource();
                    this.jedis.select(config.index);
                }

                // Logs the selected database and four levels of callers each time the shared
                // connection is handed out.
                Tool.Log.info("数据库索引：{},{},{},{},{}",
                        this.jedis.getDB(),
                        Tool.getCaller(),
                        Tool.getCaller(1),
                        Tool.getCaller(2),
                        Tool.getCaller(3)
                        );
                return this.jedis;
            }
        }


        /**
         * Only per-call mode closes the connection, which for a pooled Jedis returns it to the
         * pool. In shared mode nothing happens and the connection stays open for the next call.
         */
        protected void returnResource(Jedis jedis){
            synchronized(SignleCache.this){
                if ( jedis != null && jedis.isConnected() && config.recoveryTime == 0 ){
                    jedis.close();
                    jedis = null;
                }
            }
        }

        /**
         * After this, the shared field is null, so the next getJedis borrows a fresh connection
         * from the pool. The log line names the group.
         */
        private void close(){
            synchronized(SignleCache.this){
                if ( this.jedis != null && this.jedis.isConnected() ){
                    this.jedis.close();
                    this.jedis = null;
                    Tool.Log.info("回收{}资源", group);
                }
            }
        }

        /**
         * Idle check: with curTime 10000 and now 15001, the gap of 5001 exceeds 5000 and the
         * connection is closed. In per-call mode the shared field stays null, so close does
         * nothing.
         */
        protected void go(){
            if ( System.currentTimeMillis() - curTime > STEP_TIME ){
                this.close();
            }
        }
    }

    class Host {
        final String host;
        final int port;
        private Host(String host, int port){
            this.host = host;
            this.port = port;
        }
    }

    /**
     * Defaults differ by case. A null map gives timeout 0, maxActive 3000 and maxIdle 3000. A map
     * without those keys gives timeout 5000, maxActive 1000 and maxIdle 1000 / 2 = 500. Both give
     * recoveryTime 0, meaning per-call connections, and database index 0.
     */
    class Config{
        final String host;
        final String password;
        final int timeout;
        final int maxActive;
        final int maxIdle;
        final int maxWait;
        final int recoveryTime;
        final int index;

        private Config(Map<String, String> params){
            if ( params == null ){
                this.host = "127.0.0.1:6379";
                this.password = null;
                this.timeout = 0;
                this.maxActive = 3000;
                this.maxIdle = maxActive;
                this.maxWait = 5000;
                this.recoveryTime = 0;
                this.index = 0;
            }else {
                this.host = params.containsKey("host") ? params.get("host") : "127.0.0.1:6379";
                this.password = params.get("password");
                this.timeout = Format.strToInt(params.get("timeout"), 5000);
                this.maxActive = Format.strToInt(params.get("maxActive"), 1000);
                this.maxIdle = Format.strToInt(params.get("maxIdle"), maxActive / 2);
                this.maxWait = Format.strToInt(params.get("maxWait"), 5000);
                this.recoveryTime = Format.strToInt(params.get("recoveryTime"), 0); //默认不回收资源
                this.index = Format.strToInt(params.get("index"), 0);
            }
        }
    }

    @Override
    public int getIndex(){
        return this.config.index;
    }
}
