/*
 * Wraps one pooled Druid data source built from a Properties set, along with its key, description
 * and raw configuration. Pools come only from instance(), which returns null when no "url"
 * property is set. getConnection hands out connections from that data source and logs how long
 * each one took. A concurrent map records which split tables are known to exist for each main
 * table, so different threads can register and look them up.
 */
package bee.cloud.engine.db.pool;

import bee.tool.Tool;
import bee.tool.string.Format;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionPool
{
    /**
     * Stays null until instance() succeeds in creating the data source.
     */
    private DruidDataSource dataSource = null;

    //这是Key
    private final String key;

    //描述，或者数据库名称
    private String discription;

    //数据库配置
    private Properties properties;

    //分表：主表名 -> 已存在的分表名
    private final Map<String, Set<String>> splitTableNames = new ConcurrentHashMap<>();

    /**
     * Private, so instance() is the only way to build a pool.
     */
    private ConnectionPool(String key)
    {
        this.key = key;
    }

    public String getKey()
    {
        return this.key;
    }

    public String getDiscription()
    {
        return this.discription;
    }

    public String getDatabaseType()
    {
        // Falls back to "jdbcUrl" when "url" is absent.
        String url = this.properties.getProperty("url", properties.getProperty("jdbcUrl"));
        if (Format.isEmpty(url)) return null;
        String[] tmp = url.split(":");
        if (tmp.length > 1)
        {
            return tmp[1];
        }
        return null;
    }

    public Properties getProperties()
    {
        return this.properties;
    }

    public String getProperty(String key)
    {
        return this.properties.getProperty(key);
    }

    /**
     * 是否只读数据源（属性 readonly）
     */
    public boolean readonly()
    {
        return Tool.Format.strToBoolean(getProperty("readonly"));
    }

    /**
     * 登记主表的一个分表
     */
    public void addSplitTableName(String mainTableName, String splitTableName)
    {
        // computeIfAbsent creates the concurrent set atomically, so concurrent first registrations
        // for one main table share a single set. Duplicate names are ignored.
        splitTableNames.computeIfAbsent(mainTableName, k -> ConcurrentHashMap.newKeySet()).add(splitTableName);
    }

    /**
     * 分表是否已登记
     */
    public boolean hasSplitTableName(String mainTableName, String splitTableName)
    {
        Set<String> names = splitTableNames.get(mainTableName);
        // An unknown main table counts as not registered.
        return names != null && names.contains(splitTableName);
    }

    protected static ConnectionPool instance(String key, Properties properties)
    {
        ConnectionPool pool = new ConnectionPool(key);
        // The description defaults to the key when "discription" is not set.
        pool.discription = properties.getProperty("discription", key);
        pool.properties = properties;
        try
        {
            // Without "url", no data source is created and the caller gets null.
            if (!pool.properties.containsKey("url"))
            {
                return null;
            }
            pool.dataSource = (DruidDataSource) DruidDataSourceFactory.createDataSource(properties);
            Properties connProperties = new Properties();
            connProperties.setProperty("remarks", "true");
            connProperties.setProperty("useInformationSchema", "true");
            // The existing Druid connect properties are copied in after the two defaults, so any
            // value set there overrides them.
            connProperties.putAll(pool.dataSource.getConnectProperties());
            pool.dataSource.setConnectProperties(connProperties);
        }
        catch (Exception e)
        {
            // On failure the error is only logged, and the pool is still returned.
            Tool.Log.error("获取配置失败", e);
        }
        return pool;
    }

    /**
     * 获取一个数据库连接
     *
     * @return
     */
    public Connection getConnection()
    {
        try
        {
            long stime = System.currentTimeMillis();
            Connection conn = this.dataSource.getConnection();
            long etime = System.currentTimeMillis();
            Tool.Log.info(key + "：获取连接成功！用时：" + (etime - stime));
            return conn;
        }
        catch (SQLException e)
        {
            // On SQLException the error is logged and null is returned, so callers must check for
            // null.
            Tool.Log.error(key + "：获取连接失败！");
            Tool.Log.error(e);
        }
        return null;
    }

    /**
     * 回收连接
     */
    public void recovery()
    {

    }

    /**
     * 获取活动连接数
     *
     * @return
     */
    public int getCount()
    {
        return 0;
    }
}
