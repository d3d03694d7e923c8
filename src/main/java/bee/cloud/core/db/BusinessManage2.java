/*
 * Keeps one Work per thread in a singleton, keyed by thread id, holding that thread's Sql, cache
 * groups, request parameter and response. Every accessor goes through getWork, so the first call
 * from a thread creates its Work and registers a ThreadMonitor listener for that thread. When the
 * thread ends, its Work is removed. A normal finish commits the Sql and a failure rolls it back,
 * and both close the cached groups.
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
import java.util.Map;

/**
 * Keeps the Sql, caches, request parameters and response of each thread.
 */
public final class BusinessManage2 implements BeeService {

    /**
     * Thread id to Work. It is read and changed only while holding the lock on bsm, which is the
     * same object getWork synchronizes on.
     */
    private final static Map<Long,Work> services = new HashMap<>();
    private static BusinessManage2 bsm = new BusinessManage2();
    private BusinessManage2(){}

    public final static BusinessManage2 inst () { return bsm; }

    public final void setRequestParam(RequestParam param) {
        Tool.Log.test("threadId:" + Thread.currentThread().getId());
        Work work = getWork();
        work.param = param;
    }

    public final void setResponse(Bee.Resreq response) {
        Work work = getWork();
        work.response = response;
    }

    @Override
    public Bee.Resreq getResponse() {
        Work work = getWork();
        return work.response;
    }

    @Override
    public final Sql getSql() {
        Work work = getWork();
        if(work.sql == null) {
            // Created once per Work through a reflective call to SqlMap.initialize; later calls on
            // the same thread reuse it.
            work.sql = (Sql) Tool.callMethod(SqlMap.class, "initialize");
        }
        // The flags are reset on every call, so a Sql earlier switched by getSqlNoCache goes back
        // to cached, non-auto-commit mode.
        work.sql.setCache(true);
        work.sql.setAutoCommit(false);
        return work.sql;
    }

    @Override
    public Sql getSql(boolean isCreate) {
        Work work = getWork();
        // An existing Sql is returned without resetting its flags; with isCreate false and no Sql
        // yet, the result is null.
        if(work.sql!=null)return work.sql;
        if(!isCreate)return work.sql;
        work.sql = (Sql) Tool.callMethod(SqlMap.class, "initialize");
        work.sql.setCache(true);
        work.sql.setAutoCommit(false);
        return work.sql;
    }

    @Override
    public Sql getSqlNoCache() {
        // Uses the same Sql object as getSql and flips its flags; they stay flipped until the next
        // getSql call on this thread.
        Sql sql = getSql();
        sql.setCache(false);
        sql.setAutoCommit(true);
        return sql;
    }

    @Override
    public RequestParam getRequestParam() {
        Tool.Log.test("threadId:"+Thread.currentThread().getId());
        Work work = getWork();
        return work.param;
    }

    @Override
    public Cache getCache(String group) {
        Work work = getWork();
        // Only a non-null cache is stored, so a group that CacheManage does not return is looked
        // up again on each call.
        if(!work.caches.containsKey(group)){
            Cache cache = CacheManage.getCache(group);
            if(cache!=null)work.caches.put(group,cache);
        }
        return work.caches.get(group);
    }

    public final void clear()
    {
        clear(Thread.currentThread().getId());
    }

    private final static void clear(long tid)
    {
        Work work;
        // Removal happens under the lock, and the cleanup runs outside it. After this, a later
        // getWork from the same thread id starts with a fresh Work.
        synchronized (bsm) { work = services.remove(tid); }
        if(work != null) work.clear();
    }

    private final static void error(long tid)
    {
        Work work;
        synchronized (bsm) { work = services.remove(tid); }
        if(work != null) work.error();
    }

    /**
     * Returns the work of the current thread, creating it on first use.
     */
    public final synchronized Work getWork()
    {
        long curId = Thread.currentThread().getId();
        Tool.Log.test("threadId:" + curId);
        if(!services.containsKey(curId))
        {
            // Work is an inner class, so it is built through this instance.
            Work work = this.new Work();
            services.put(curId,work);

            // release the work when the thread finishes or fails
            ThreadMonitor.monitor(new ThreadMonitor.Listener() {
                public void done(Thread thread) {
                    clear(thread.getId());
                }
                public void error(Thread thread) {
                    BusinessManage2.error(thread.getId());
                }
            });
        }

        return services.get(curId);
    }

    public class Work
    {
        private Sql sql;
        private Map<String,Cache> caches = new HashMap<>();
        private RequestParam param;
        private Bee.Resreq response;

        private boolean isOut = false;

        public boolean isOut() {
            return isOut;
        }

        public void setOut(boolean isOut) {
            this.isOut = isOut;
        }

        private void error()
        {
            if(sql != null){
                // Failure path: pending changes are rolled back before the Sql is recovered and
                // dropped, so the next getSql creates a new one.
                sql.rollback();
                sql.recovery();
                sql = null;
            }
            if(Tool.Format.noEmpty(caches)) caches.values().forEach(cache -> { cache.close(); }); caches.clear();
            param=null;
            isOut=false;
        }

        private void clear()
        {
            if(sql != null){
                // Normal finish: unlike error, pending changes are committed before recovery.
                sql.commit();
                sql.recovery();
                sql = null;
            }
            if(Tool.Format.noEmpty(caches)) caches.values().forEach(cache -> { cache.close(); }); caches.clear();
            param=null;
            isOut=false;
        }
    }
}
