/*
 * Picks a database-specific date formatting implementation for a data source and caches it per
 * database type. getDateFunc asks ConnectionPoolFactory for the source's type string and returns
 * the cached instance if there is one. Otherwise it creates one of the four built-in
 * implementations or looks up a bean registered under that type name, and it throws when neither
 * applies.
 */
package bee.cloud.engine.db.pool;

import bee.cloud.core.Bee;
import bee.cloud.engine.db.DBType;
import bee.cloud.engine.db.pool.func.MssqlDateFunc;
import bee.cloud.engine.db.pool.func.MysqlDateFunc;
import bee.cloud.engine.db.pool.func.OracleDateFunc;
import bee.cloud.engine.db.pool.func.PostgreDateFunc;
import bee.tool.err.BeeException;

import java.util.HashMap;
import java.util.Map;

/**  数据库的日期格式化函数
 */
public interface DateFunc {

    /**
     * Shared, unsynchronized cache, keyed by database type.
     */
    Map<String,DateFunc> funcs = new HashMap<>();

    /**
     * 根据当前连接判断数据库类型，获取对应数据库实现类
     * @param dsName  数据库名称
     */
    public static DateFunc getDateFunc(String dsName) {
        String databaseType = ConnectionPoolFactory.getDatabaseType(dsName);
        // The cache key is the type string exactly as returned, while matching against DBType
        // below ignores case, so differently cased strings get separate cache entries.
        if (funcs.containsKey(databaseType)) return funcs.get(databaseType);
        if (DBType.MYSQL.name().equalsIgnoreCase(databaseType)) {
            funcs.put(databaseType, new MysqlDateFunc());
        }
        else if (DBType.POSTGRESQL.name().equalsIgnoreCase(databaseType)) {
            funcs.put(databaseType, new PostgreDateFunc());
        }
        else if (DBType.ORACLE.name().equalsIgnoreCase(databaseType)) {
            funcs.put(databaseType, new OracleDateFunc());
        }
        else if (DBType.SQLSERVER.name().equalsIgnoreCase(databaseType)) {
            funcs.put(databaseType, new MssqlDateFunc());
        }
        else {
            // A null bean result is not cached, so the lookup is retried on the next call.
            DateFunc func = Bee.getBean(databaseType, DateFunc.class);
            if (func != null) {
                funcs.put(databaseType, func);
            }
        }
        DateFunc func = funcs.get(databaseType);
        if (func == null)
            throw new BeeException("暂时不支持该数据库【{}】。请先实现接口[{}]后再通过@Service(数据库名称)注入。", databaseType , DateFunc.class.getName());
        else
            return func;
    }

    /**
     * 根据提供字符串，返回数据库的日期格式化字符串
     */
    public String dateFormat(String fieldName , String format);
}
