/*
 * Tracks open JDBC connections by hashCode and closes any that stay marked in use too long, using
 * a timer task started at class load with a 60-second step. Connections are registered through
 * addConnection and marked in use or idle through used and refresh. They are removed by clear,
 * closeConnection or the periodic go. The remaining static methods delegate to
 * ConnectionPoolFactory or DatabaseSqls. All tracked state lives in the single private instance
 * pools.
 */
package bee.cloud.engine.db.pool;

import bee.tool.Tool;
import bee.tool.timer.Task;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** 数据库连接的跟踪与超时回收
*/
public class Pools extends Task{

    /**
     * Must stay declared before pools: the constructor reads it, and a later declaration would
     * still be 0 when start runs.
     */
    private static int step = 60; // 默认间隔60秒
    /**
     * A ConcurrentHashMap lets go iterate and remove entries while other threads add or remove
     * them.
     */
    private Map<Integer,Conn> conns = new ConcurrentHashMap<>();
    private static Pools pools = new Pools();

    private Pools() {
        this.start(step);
    }

    private static boolean isClear = false;
    protected static boolean isChange = false;

    @Override
    protected void go() {
        if (isClear) return;
        for (Iterator<Conn> it = conns.values().iterator(); it.hasNext();) {
            Conn conn = it.next();
            // Closed connections are purged on every pass, whether or not they were in use.
            if (conn.isClosed()) {
                it.remove();
                continue;
            }
            // Idle connections, those last marked by refresh, are never timed out, and only the
            // time since the last used call counts.
            if (!conn.isUsed) continue;
            long curTime = System.currentTimeMillis();
            // With step 60 the threshold is 60,000 ms, so any connection reaching here has an
            // outTime of at least 1 and is closed by one of the branches below. For example,
            // 150,000 ms elapsed gives an outTime of 2.
            if (curTime - conn.time > (step * 1000)) {
                //出现连接长时间未回收时
                long outTime = (curTime - conn.time) / (1000 * 60);//超时分钟数
                Tool.Log.warn("<<<<<<<<<超过{}分钟未回收的连接>>>>>>>>>>>>>>" , outTime);
                Tool.Log.warn("调用堆栈：");
                boolean isClose = false;
                // conn.stack is the stack captured when the Conn was created, not the current one.
                // Frames are logged until an HttpServlet frame triggers the close, which ends the
                // logging.
                for (StackTraceElement s : conn.stack) {
                    if (s.getClassName().endsWith("http.HttpServlet")) {//http通信超过1分钟，则强制关闭该连接
                        if (outTime >= 1) {
                            Tool.Log.info("客户端请求超过1分钟系统自动回收连接。");
                            // Iterator removal is allowed on ConcurrentHashMap. conn.close then
                            // removes by hashCode again and finds nothing.
                            it.remove();
                            conn.close();
                            isClose = true;
                            break;
                        }
                    }
                    Tool.Log.warn("---{}.{}:{}", s.getClassName() , s.getMethodName() , s.getLineNumber());
                }
                if (!isClose && outTime >= 1) {
                    Tool.Log.info("超过1分钟未关闭连接，系统自动回收连接。");
                    it.remove();
                    conn.close();
                }
            }
        }
    }

    /**
     * 清理已经关闭的数据库连接
     */
    public static void clearClose() {
        // Purges only entries whose connection is already closed and closes nothing.
        for (Iterator<Conn> it = pools.conns.values().iterator(); it.hasNext();) {
            Conn conn = it.next();
            if (conn.isClosed()) {
                it.remove();
            }
        }
    }

    /**
     * 清理数据库连接
     * @param code Connection.hashCode();
     */
    public static void clear(int code) {
        // Removes the entry first, then closes it. Unknown codes are ignored.
        Conn conn = pools.conns.remove(code);
        if (conn == null) return;
        conn.close();
    }

    /**
     * 刷新数据库连接
     * @param code Connection.hashCode();
     */
    public static void refresh(int code) {
        // Resets the timer and marks the connection idle, so go stops timing it.
        Conn conn = pools.conns.get(code);
        if (conn != null) {
            conn.time = System.currentTimeMillis();
            conn.isUsed = false;
        }
    }

    /** 设置数据的连接对象为使用中
     */
    public static void used(int code) {
        // Starts the in-use timer that go compares against step.
        Conn conn = pools.conns.get(code);
        if (conn != null) {
            conn.time = System.currentTimeMillis();
            conn.isUsed = true;
        }
    }

    protected static void clear() {
        // Removes every entry and closes those still open.
        for (Iterator<Conn> it = pools.conns.values().iterator(); it.hasNext();) {
            Conn conn = it.next();
            it.remove();
            if (!conn.isClosed()) {
                conn.close();
            }
        }
    }

    /**
     * 添加一个数据库连接
     */
    protected static void addConnection(Connection connection) {
        // Keyed by connection.hashCode(), so a later connection with an equal hashCode replaces
        // the earlier entry.
        Conn conn = new Conn(connection);
        pools.conns.put(conn.code, conn);
        isChange = true;
    }

    /**
     * 关闭数据库连接
     */
    public static void closeConnection(Connection conn) {
        // The map entry is removed only while the connection is still open, and errors from
        // isClosed or close are swallowed. An already closed connection stays tracked until
        // clearClose or go purges it.
        if (conn == null) return;
        try {
            if (!conn.isClosed()) {
                pools.conns.remove(conn.hashCode());
                conn.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 获取活跃连接数
     */
    public static int getActive() {
        // Counts tracked entries, which can include connections that are closed but not yet
        // purged.
        return pools.conns.size();
    }

    /** 获取一个数据库连接
     */
    public static Connection getConnection(String dsName) {
        return ConnectionPoolFactory.getConnection(dsName);
    }

    /** 获取数据库名称列表
     */
    public static Set<String> getDSName() {
        return ConnectionPoolFactory.getDSName();
    }

    public static String getDSType(String dsname) {
        return ConnectionPoolFactory.getDatabaseType(dsname);
    }

    /** 获取数据库列表信息
     *  @return Map(数据库名称 , 数据库描述)
     */
    public static Map<String, String> getDS() {
        return ConnectionPoolFactory.getDS();
    }

    /** 获取写权限访问的数据库名称
     */
    public static Map<String, String> getDSofWrite() {
        return ConnectionPoolFactory.getDSofWrite();
    }

    /** 根据数据库名称获取数据库连接池对象
     *
     * @param dsname 数据库名称
     */
    public static ConnectionPool getPool(String dsname) {
        return ConnectionPoolFactory.getPool(dsname);
    }

    /** 判断目标表名称是否存在
     */
    public static boolean hasSplitTableName(String dsname , String mainTableName , String splitTableName) {
        // Returns false when dsname has no pool.
        ConnectionPool pool = ConnectionPoolFactory.getPool(dsname);
        if (pool != null) {
            if (pool.hasSplitTableName(mainTableName , splitTableName))
                return true;
            else
                return false;
        }
        return false;
    }

    /**
     * @param type 数据库类型
     * @param method Func.[code]
     */
    public static String getSql(String type , String method) {
        return DatabaseSqls.getSql(type, method);
    }

    /**
     * 事务回滚
     */
    public static void rollback(Connection conn) {
        try {
            // A SQLException is logged, not rethrown.
            conn.rollback();
        } catch (SQLException e) {
            Tool.Log.error(e);
        }
    }

    /**
     * 数据库连接实体类
     */
    public static class Conn{
        private Connection connection;
        /**
         * Updated by used and refresh, and go measures elapsed time from it.
         */
        private long time = System.currentTimeMillis();//get a last time
        private boolean isUsed = false;//true:正在使用 false:未使用

        /**
         * Captured on the constructing thread, so it shows the call chain that registered the
         * connection.
         */
        private StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        private final int code;

        protected Conn(Connection connection) {
            this.connection = connection;
            this.code = this.connection.hashCode();
        }

        private void close() {
            Pools.closeConnection(connection);
        }

        private boolean isClosed(){
            // A null connection or any exception from isClosed both count as closed, so go and
            // clearClose purge such entries.
            try {
                if (connection == null || connection.isClosed())
                    return true;
                else
                    return false;
            } catch (Exception e) {
                return true;
            }
        }
    }
}
