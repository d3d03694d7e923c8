/*
 * Keeps one BusinessManage per thread id, each owning a Work that holds that thread's Sql engine,
 * opened caches and request data. inst() creates the manager for the calling thread on demand,
 * while getBusinessManage() only looks one up. Another thread can call doProxy() on an owner's
 * manager so that lookups from it resolve to the owner's manager and share its Work. A
 * ThreadMonitor listener registered once at class load commits a finished thread's resources
 * through clear(long) or rolls them back through error(long). Both cascade to the threads recorded
 * by doProxy.
 */
package bee.cloud.core.db;

import bee.cloud.cache.Cache;
import bee.cloud.cache.CacheManage;
import bee.cloud.core.Bee;
import bee.cloud.core.db.work.BeeService;
import bee.cloud.core.db.work.Sql;
import bee.cloud.engine.db.SqlMap;
import bee.tool.Tool;
import bee.tool.task.ThreadMonitor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>Title: 事务管理器</p>
 */
public final class BusinessManage implements BeeService {

    /**
     * Owner thread id to its manager. Entries are added only by inst() and removed by delProxy,
     * clear and error.
     */
    private final static Map<Long, BusinessManage> bms = new ConcurrentHashMap<>();

    /**
     * Maps a worker thread id to the owning thread id. It is a ConcurrentHashMap, because it is
     * written from both static and instance synchronized methods.
     */
    private final static Map<Long, Long> proxy = new ConcurrentHashMap<>();

    private Object lock = new Object();

    /**
     * Per-thread resources. Any thread bound to this manager through proxy shares this same
     * object.
     */
    private Work work = new Work();

    private long threadId;

    /**
     * Threads that called doProxy on this manager. clear(long) and error(long) recurse over them.
     * It is a plain HashSet, so it is modified only inside this instance's synchronized doProxy.
     */
    private Set<Long> subThreadIds = new HashSet<>();

    /**
     * When false, each getSql variant logs a warning that the connection must be recovered by
     * hand.
     */
    private boolean isRequest = false;

    /**
     * One completion/error listener for all instances, so a thread's resources are committed
     * or rolled back when ThreadMonitor reports it finished.
     */
    static {
        errorMonitor();
    }

    private BusinessManage(long threadId) {
        this.threadId = threadId;
    }

    public boolean isRequest() {
        return isRequest;
    }

    public void setRequest(boolean isRequest) {
        this.isRequest = isRequest;
    }

    /**
     * 获取事务管理器
     *
     * @return
     */
    public static final BusinessManage getBusinessManage() {
        // A thread's own entry wins over a proxy binding. The method returns null rather than
        // creating a manager, and it takes no lock.
        long curId = Thread.currentThread().getId();
        if (bms.containsKey(curId)) {
            return bms.get(curId);
        } else if (proxy.containsKey(curId)) {
            // Returns null if the owner's entry has already been removed by clear or error.
            return bms.get(proxy.get(curId));
        } else {
            return null;
        }
    }

    /**
     * 获取事务管理器
     *
     * @return
     */
    public static final synchronized BusinessManage inst() {
        // Static synchronized, so two concurrent first calls cannot register two managers for the
        // same thread.
        long curId = Thread.currentThread().getId();
        if (bms.containsKey(curId)) {
            return bms.get(curId);
        } else if (proxy.containsKey(curId)) {
            return bms.get(proxy.get(curId));
        } else {
            BusinessManage bm = new BusinessManage(curId);
            bms.put(curId, bm);
            return bm;
        }
    }

    /**
     * 对当前线程建立绑定代理，使用同一个BusinessManage对象
     */
    public final synchronized void doProxy() {
        // Meant to be called on the owner's manager from a worker thread, after which proxy maps
        // that worker to the owner.
        long tid = Thread.currentThread().getId();
        // The owner thread calling on itself is a no-op, so it never proxies to itself.
        if (tid == threadId) {
            return;
        }
        subThreadIds.add(tid);
        // A worker with its own manager keeps resolving to it, because lookups check bms before
        // proxy. So only the request data is copied in; its own Sql and caches stay separate.
        if (bms.containsKey(tid)) {
            Work work = bms.get(tid).work;
            work.param = this.work.param;
            work.resreq = this.work.resreq;
        }
        proxy.put(tid, threadId);
    }

    /**
     * 取消请求绑定
     */
    public final synchronized void delProxy() {
        // Undoes doProxy for the calling worker and also removes any manager the worker owns,
        // committing and releasing it through Work.clear.
        long tid = Thread.currentThread().getId();
        if (tid == threadId) {
            return;
        }
        proxy.remove(tid);
        BusinessManage own = bms.remove(tid);
        if (own != null) {
            own.work.clear();
        }
    }

    /**
     * 设置请求内容
     *
     * @param param
     */
    public final synchronized void setRequestParam(RequestParam param) {
        work.param = param;
    }

    /**
     * 设置请求内容
     *
     * @param resreq
     */
    public final synchronized void setResponse(Bee.Resreq resreq) {
        // The param is taken from resreq, matching Work.getRequestParam, which prefers resreq over
        // param anyway.
        work.resreq = resreq;
        work.param = resreq.getRequestParam();
    }

    @Override
    public final synchronized Bee.Resreq getResponse() {
        return work.resreq;
    }

    /**
     * 获取SQL引擎
     *
     * @return
     */
    @Override
    public final synchronized Sql getSql() {
        // The Sql is created lazily through a reflective call of SqlMap.initialize and reused for
        // the rest of this Work's life.
        if (work.sql == null) {
            work.sql = (Sql) Tool.callMethod(SqlMap.class, "initialize");
        }
        // These flags are reset on every call. Auto-commit is on only when no request param is
        // bound, so inside a request the statements wait for clear (commit) or error (rollback).
        work.sql.setCache(true);
        work.sql.setAutoCommit(work.getRequestParam() == null);
        if (!isRequest) {
            Tool.Log.warn("您获取了一个不安全的SQL引擎，需要手动回收连接资源！");
        }
        return work.sql;
    }

    /**
     * 获取数据库引擎 ，只有为null是才创建新的
     *
     * @return
     */
    @Override
    public final synchronized Sql getSql(boolean isCreate) {
        // Unlike getSql(), an existing engine is returned with its flags untouched. With isCreate
        // false and no engine yet, it returns null.
        if (work.sql != null) {
            return work.sql;
        }
        if (!isCreate) {
            return work.sql;
        }
        work.sql = (Sql) Tool.callMethod(SqlMap.class, "initialize");
        if (!isRequest) {
            Tool.Log.warn("您获取了一个不安全的SQL引擎，需要手动回收连接资源！");
        }
        work.sql.setCache(true);
        work.sql.setAutoCommit(work.getRequestParam() == null);
        return work.sql;
    }

    /**
     * 获取SQL引擎
     *
     * @return
     */
    @Override
    public final synchronized Sql getSqlNoCache() {
        if (!isRequest) {
            Tool.Log.warn("您获取了一个不安全的SQL引擎，需要手动回收连接资源！");
        }
        // This is the same shared engine getSql() returns, so turning cache off and auto-commit on
        // also affects other holders of it until the next getSql() call resets them.
        Sql sql = getSql();
        sql.setCache(false);
        sql.setAutoCommit(true);
        return sql;
    }

    /**
     * 获取请求参数
     *
     * @return
     */
    @Override
    public final synchronized RequestParam getRequestParam() {
        return work.getRequestParam();
    }

    /**
     * 获取缓存对象
     *
     * @return
     */
    @Override
    public final synchronized Cache getCache(String group) {
        // Caches are memoized per group for this Work. A null from CacheManage is not stored, so
        // the lookup is retried on the next call.
        if (!work.caches.containsKey(group)) {
            Cache cache = CacheManage.getCache(group);
            if (cache != null) {
                work.caches.put(group, cache);
            }
        }
        return work.caches.get(group);
    }

    /**
     * 获取Pip缓存对象
     * @param group
     * @return
     */
    @Override
    public final synchronized Cache getPipCache(String group) {
        // The "pip_" prefix keeps pip caches apart from plain caches of the same group in the one
        // map. For example, group "user" is stored under "pip_user".
        String key = new StringBuilder("pip_").append(group).toString();
        if (!work.caches.containsKey(key)) {
            Cache cache = CacheManage.getPipCache(group);
            if (cache != null) {
                work.caches.put(key, cache);
            }
        }
        return work.caches.get(key);
    }

    /**
     * 清场
     */
    public final synchronized void clear() {
        // Uses the calling thread's id, not threadId. Called from a bound worker, it only unbinds
        // that worker and clears any manager the worker owns itself.
        clear(Thread.currentThread().getId());
    }

    /**
     * API错误时清场
     *
     * @param tid
     */
    private static final synchronized void error(long tid) {
        // Rolls back and releases. While some other thread is still proxied to tid and tid has a
        // manager, it returns without releasing anything.
        proxy.remove(tid);
        if (proxy.containsValue(tid) && bms.containsKey(tid)) {
            return;
        }
        BusinessManage bm = bms.remove(tid);
        if (bm != null) {
            bm.work.error();
            // Drops every worker binding that still points at this owner.
            proxy.values().removeIf(v -> v == tid);
            // Each sub-thread's own manager, if it has one, is removed and rolled back.
            bm.subThreadIds.forEach(sid -> error(sid));
        }
    }

    /**
     * 清场
     */
    private static final synchronized void clear(long tid) {
        // Same flow as error(long) but commits. The finally block makes sure bindings are dropped
        // and sub-threads cleared even if the commit throws.
        proxy.remove(tid);
        if (proxy.containsValue(tid) && bms.containsKey(tid)) {
            return;
        }
        BusinessManage bm = bms.remove(tid);
        if (bm != null) {
            try {
                bm.work.clear();
            } finally {
                proxy.values().removeIf(v -> v == tid);
                bm.subThreadIds.forEach(sid -> clear(sid));
            }
        }
    }

    /**
     * 错误监听
     */
    private static void errorMonitor() {
        // done maps to a commit-style clear and error maps to a rollback.
        ThreadMonitor.monitor(new ThreadMonitor.Listener() {

            @Override
            public void done(Thread thread) {
                BusinessManage.clear(thread.getId());
            }

            @Override
            public void error(Thread thread) {
                BusinessManage.error(thread.getId());
            }
        });
    }

    /**
     * 业务管理启动/服务状态
     *
     * @return
     */
    public final Work getWork() {
        // Returns the live Work object, not a copy.
        return work;
    }

    /**
     * 业务器<br>
     * 每个工作一个工作器，在状态始终是切换关系，保持一致性。
     */
    public class Work {

        /**
         * Created lazily by getSql and set back to null after commit or rollback, so the next
         * getSql opens a new engine.
         */
        private Sql sql;
        /**
         * Keyed by group name, or by "pip_" plus the group for pip caches.
         */
        private Map<String, Cache> caches = new HashMap<>();
        private Bee.Resreq resreq;
        private RequestParam param;
        /**
         * Set from outside through setOut and reset to false by both clear and error.
         */
        private boolean isOut = false;

        public boolean isOut() {
            return isOut;
        }

        public void setOut(boolean isOut) {
            this.isOut = isOut;
        }

        public void setRequestParam(RequestParam param) {
            this.param = param;
        }

        public RequestParam getRequestParam() {
            // A bound resreq takes precedence over a directly set param.
            return resreq != null ? resreq.getRequestParam() : param;
        }

        /**
         * 清场
         */
        private void error() {
            // Rollback runs before recovery. Each cache is closed before the map is emptied.
            if (sql != null) {
                sql.rollback();
                sql.recovery();
                sql = null;
            }
            if (Tool.Format.noEmpty(caches)) {
                caches.values().forEach(cache -> cache.close());
                caches.clear();
            }
            isOut = false;
        }

        /**
         * 清场
         */
        private void clear() {
            // The commit sits inside try so the engine is still recovered and the caches closed if
            // it throws. The exception then propagates to clear(long).
            try {
                if (sql != null) {
                    sql.commit();
                }
            } finally {
                if (sql != null) {
                    sql.recovery();
                    sql = null;
                }
                if (Tool.Format.noEmpty(caches)) {
                    caches.values().forEach(cache -> cache.close());
                    caches.clear();
                }
                isOut = false;
            }
        }
    }
}
