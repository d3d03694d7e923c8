/*
 * Keeps one static registry of named connection pools, keyed by data-source name. It is filled
 * from a given map, one entry at a time at runtime, or by parsing a YAML or properties
 * configuration whose path comes from the "dbconfig" system property or the meta directory. YAML
 * parsing gathers top-level scalar and array settings under "datasources" as shared defaults, then
 * copies them into each object-valued data source and fills {name} or ${name} placeholders from
 * them. Entries with a "path" setting are built as SQLite pools with fixed settings. Lookups,
 * listings and connection requests all read that same map, and IdleTask walks it when Pools flags
 * a change.
 */
package bee.cloud.engine.db.pool;

import bee.cloud.config.LogicDelete;
import bee.tool.Tool;
import bee.tool.err.BeeException;
import bee.tool.string.Format;
import bee.tool.timer.Task;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <b>
 * 连接池工厂对象
 * </b>
 */
public class ConnectionPoolFactory {
    private static Map<String, Properties> properties;
    /**
     * A HashMap, so a null key is allowed; initSysDB registers its pool under null.
     */
    private static Map<String, ConnectionPool> pools = new HashMap<>();
    /**
     * Read once when the class loads; used to expand a leading META_PATH marker in SQLite paths.
     */
    private static String metaPath = Tool.Path.getMetaPath();

    /**
     * Matches {name} or ${name}, where name is word characters or hyphens, and group 1 holds the
     * name: "${host}:5432" gives "host".
     */
    private static Pattern PTN_PARAM = Pattern.compile("[\\$]?\\{([\\w-]+)\\}");

    /*
     *隐藏对象创建方法
    */
    private ConnectionPoolFactory() {
    }

    /**
     * Empties Pools first, then forgets every registered pool.
     */
    public static void clear() {
        Pools.clear();
        pools.clear();
    }

    /**
     * 是否拥有指定连接池
     * @param dsName
     * @return
     */
    public static boolean has(String dsName) {
        return pools.containsKey(dsName);
    }

    /**
     * 数据库类型
     * @param dsName
     * @return
     */
    public static String getDatabaseType(String dsName) {
        // Returns null for an unknown name, unlike getConnection, which throws.
        if (pools.containsKey(dsName))
            return pools.get(dsName).getDatabaseType();
        return null;
    }

    /**
     * One pool per entry, replacing any pool already under that name; a null map changes nothing.
     */
    public static void init(Map<String, Properties> properties) {
        if (properties != null) {
            for (Map.Entry<String, Properties> entry : properties.entrySet()) {
                pools.put(entry.getKey(), ConnectionPool.instance(entry.getKey(), entry.getValue()));
            }
        }
    }

    /**
     * 动态加载数据源
     * @param dsName
     * @param properties
     * @return
     */
    public static boolean addDataSource(String dsName, Properties properties) {
        // A taken name keeps its existing pool and gives false; updataDataSource replaces instead.
        if (pools.containsKey(dsName)) return false; // 已有存在的
        pools.put(dsName, ConnectionPool.instance(dsName, properties));
        return true;
    }

    public static void updataDataSource(String dsName, Properties properties) {
        pools.put(dsName, ConnectionPool.instance(dsName, properties));
    }

    public static boolean removeDataSource(String dsName) {
        // Pools is cleared even when the name is not registered.
        Pools.clear();
        if (pools.remove(dsName) != null) return true;
        return false;
    }

    /**
     * Order: the "dbconfig" property first; if empty, meta dbconfig.yml when it exists, else meta
     * dbconfig.properties without an existence check. A value starting with "/" or "\" is used as
     * is; any other value is appended straight to the meta path with no separator added.
     */
    private static String initPath() {
        String path = System.getProperty("dbconfig");
        if (Format.isEmpty(path)) {
            String ppath = Tool.Path.getMetaPath() + "/dbconfig.yml";
            File file = new File(ppath);
            if (file.exists()) return ppath;
            ppath = Tool.Path.getMetaPath() + "/dbconfig.properties";
            return ppath;
        }
        if (path.indexOf("/") == 0 || path.indexOf("\\") == 0) {
            return path;
        } else return Tool.Path.getMetaPath() + path;
    }

    /**
     * 读取配置文件并初始化数据库连接池
     */
    private static void init() {
        // 获取配置文件路径
        String dbconfigPath = initPath();
        // Any path not ending in ".properties", whatever its extension, goes to the YAML parser.
        if (dbconfigPath.endsWith(".properties")) {
            initProperties(dbconfigPath);
        } else {
            initYaml(dbconfigPath);
        }
    }

    /**
     * 开启线程，定时关闭空闲
     */
    private static void startIdleTask() {
        IdleTask idleTask = new IdleTask();
        idleTask.start(60);
    }

    /**
     * 解析yml
     * @param path
     */
    private static void initYaml(String path) {
        // The YAML root must be an object, or the cast throws ClassCastException.
        JsonNode jn = Tool.Json.yamlToJson(new File(path));
        initYaml((ObjectNode) jn);
    }

    private static void initYaml(ObjectNode jn) {
        properties = new HashMap<>();
        String key;
        JsonNode item;
        JsonNode dsJn = Tool.Json.findChildren(jn, "datasources");
        Iterator<String> items = dsJn.fieldNames();
        // Shared defaults grow in document order, and each object data source copies them when it
        // is reached. So a default declared after "ds1" is neither inherited by ds1 nor used for
        // ds1's placeholders.
        Properties pub = new Properties();

        while (items.hasNext()) {
            key = items.next();
            item = dsJn.get(key);
            // A top-level logic_delete goes to LogicDelete with no data-source name and is not
            // kept as a property.
            if ("logic_delete".equals(key)) {
                LogicDelete.init(null, item);
                continue;
            }
            if (item.isArray()) {
                // Flattens an array to a comma list: ["a","b"] loses its quotes to give [a,b],
                // then its brackets to give "a,b".
                String str = item.toString().replace("\"", "");
                pub.setProperty(key, str.substring(1, str.length() - 1).trim());
                continue;
            }
            if (item.isObject()) {
                Properties pitem = new Properties();
                pitem.putAll(pub);
                Iterator<String> dss = item.fieldNames();
                while (dss.hasNext()) {
                    String dkey = dss.next();
                    JsonNode ditem = item.get(dkey);
                    if ("logic_delete".equals(dkey)) {
                        // A data source's own logic_delete goes to LogicDelete under that source's
                        // name.
                        LogicDelete.init(key, ditem);
                        continue;
                    }
                    String str;
                    if (ditem.isArray()) {
                        str = ditem.toString().replace("\"", "");
                        // Flattened like the shared arrays; trimming waits until after placeholder
                        // substitution.
                        str = str.substring(1, str.length() - 1);
                    } else {
                        str = ditem.asText();
                    }
                    StringBuffer sb = new StringBuffer(); // 替换的内容赋值给此容器
                    Matcher m = PTN_PARAM.matcher(str); // 正则表达式匹配对象
                    while (m.find()) { // 循环匹配替换
                        String pkey = m.group(1); // 取被正则选中的正则组合中的第二项
                        // A name missing from the defaults becomes empty text, so "${port}" with
                        // no port default yields "".
                        String str1 = pub.getProperty(pkey, "");
                        // 替换标签列表中匹配的第一个$..以内容替换
                        m.appendReplacement(sb, Matcher.quoteReplacement(str1));
                    }
                    m.appendTail(sb);
                    pitem.put(dkey, sb.toString().trim());
                }
                properties.put(key, pitem);
                continue;
            }
            if (item.isTextual()) {
                pub.setProperty(key, item.textValue());
                continue;
            }
            // Other scalars such as numbers or booleans are stored as their text, so 10 becomes
            // "10".
            pub.setProperty(key, item.asText());
        }

        // 初始连接池
        for (Map.Entry<String, Properties> entry : properties.entrySet()) {
            Properties pro = entry.getValue();
            // A non-empty path routes to initSqlite, which sets the driver and url itself.
            if (Format.noEmpty(pro.get("path"))) {
                // 如果是sqlite类型的数据源
                initSqlite(entry.getKey(), pro);
                continue;
            }
            ConnectionPool pool = ConnectionPool.instance(entry.getKey(), pro);
            // A null pool is skipped, so the name stays unregistered and getConnection will throw
            // for it.
            if (pool == null) continue;
            pools.put(entry.getKey(), pool);
        }
        // jn.get returns null when there is no "sharder" key, so Sharder.init may receive null.
        Sharder.init(jn.get("sharder"));
    }

    /**
     * 解析properties
     * @param path
     */
    private static void initProperties(String path) {
        try {
            properties = Tool.Property.parse(path);
            // 初始连接池
            for (Map.Entry<String, Properties> entry : properties.entrySet()) {
                Properties pro = entry.getValue();
                if (Format.noEmpty(pro.get("path"))) {
                    // 如果是sqlite类型的数据源
                    initSqlite(entry.getKey(), pro);
                    continue;
                }
                ConnectionPool pool = ConnectionPool.instance(entry.getKey(), pro);
                if (pool == null) continue;
                pools.put(entry.getKey(), pool);
            }
        } catch (IOException e) {
            // A read failure is only logged; properties keeps its earlier value and no pools are
            // added.
            Tool.Log.error("获取配置文件失败", e);
        }
    }

    private static void initSqlite(String dsName, Properties property) {
        // 如果是sqlite类型的数据源
        String dbpath = property.getProperty("path").trim();
        // Only a leading marker triggers the replacement, but replace swaps every occurrence in
        // the string.
        if (dbpath.startsWith("META_PATH")) {
            dbpath = dbpath.replace("META_PATH", metaPath);
        }
        Tool.Log.debug(dsName + ":" + dbpath);
        // Any driver or url from the configuration is overwritten; other keys such as path stay.
        property.setProperty("driverClassName", "org.sqlite.JDBC");
        property.setProperty("url", "jdbc:sqlite:" + dbpath);
        property.setProperty("initialSize", "2");
        property.setProperty("maxActive", "300");
        property.setProperty("maxWait", "60000");
        property.setProperty("timeBetweenEvictionRunsMillis", "60000");
        property.setProperty("minEvictableIdleTimeMillis", "300000");
        property.setProperty("poolPreparedStatements", "false");
        property.setProperty("maxPoolPreparedStatementPerConnectionSize", "200");
        property.setProperty("destroyTime", "6000");
        pools.put(dsName, ConnectionPool.instance(dsName, property));
    }

    private static void initSysDB() {
        Tool.Log.info("initSysDB");
        // No separator is inserted between the meta path and "config.db"; the "configdb" system
        // property overrides this default.
        String dbconfigPath = Tool.Path.getMetaPath() + "config.db";
        dbconfigPath = System.getProperty("configdb", dbconfigPath);
        File dbfile = new File(dbconfigPath);
        if (!dbfile.exists()) {
            dbconfigPath = "E:\\workspace\\bee.tool-2.0\\docs\\config.db";
        }
        Tool.Log.debug("SysDB:" + dbconfigPath);
        Properties property = new Properties();
        property.setProperty("driverClassName", "org.sqlite.JDBC");
        property.setProperty("url", "jdbc:sqlite:" + dbconfigPath);
        property.setProperty("initialSize", "2");
        property.setProperty("maxActive", "300");
        property.setProperty("maxWait", "60000");
        property.setProperty("timeBetweenEvictionRunsMillis", "60000");
        property.setProperty("minEvictableIdleTimeMillis", "300000");
        property.setProperty("poolPreparedStatements", "false");
        property.setProperty("maxPoolPreparedStatementPerConnectionSize", "200");
        property.setProperty("destroyTime", "6000");

        // Registered under the null key, so getConnection(null) is served from this SQLite file.
        pools.put(null, ConnectionPool.instance(null, property));
    }

    /**
     * 获取指定数据源的连接
     * @param dsName
     * @return
     */
    public static Connection getConnection(String dsName) {
        // Looks up by key rather than by value, so an unknown name raises BeeException rather than
        // a NullPointerException.
        if (!pools.containsKey(dsName)) {
            throw new BeeException("数据源【" + dsName + "】不存在");
        }
        ConnectionPool pool = pools.get(dsName);
        return pool.getConnection();
    }

    public static Collection<ConnectionPool> getPools() {
        // A live view of the map: later additions show up, and removing through it drops the pool.
        return pools.values();
    }

    /**
     * 获取指定名字的连接池对象
     * @param dsname
     * @return
     */
    public static ConnectionPool getPool(String dsname) {
        return pools.get(dsname);
    }

    /**
     * 判断是否存在某数据源
     * @param dsName
     * @return
     */
    public static boolean hasDatasource(String dsName) {
        return pools.containsKey(dsName);
    }

    protected static Set<String> getDSName() {
        // Live key view, with the same sharing as getPools.
        return pools.keySet();
    }

    protected static Map<String, String> getDSofWrite() {
        // TreeMap returns the names in sorted order; read-only pools are left out.
        Map<String, String> map = new TreeMap<>();
        for (Map.Entry<String, ConnectionPool> e : pools.entrySet()) {
            if (e.getValue().readonly()) continue;
            map.put(e.getKey(), e.getValue().getDatabaseType());
        }
        return map;
    }

    protected static Map<String, String> getDS() {
        Map<String, String> map = new TreeMap<>();
        for (Map.Entry<String, ConnectionPool> e : pools.entrySet()) {
            map.put(e.getKey(), e.getValue().getDatabaseType());
        }
        return map;
    }

    /**
     * Sums the counts of every registered pool.
     */
    public int getCount() {
        int count = 0;
        for (Map.Entry<String, ConnectionPool> entry : pools.entrySet()) {
            count += entry.getValue().getCount();
        }
        return count;
    }

    public static class IdleTask extends Task {
        @Override
        protected void go() {
            // The flag is reset before the walk, so a change flagged during this run is handled on
            // the next one.
            if (!Pools.isChange) {
                return; // 如果未有数据源的切换。无需作处理
            }
            Pools.isChange = false;
            pools.forEach((k, v) -> {
                // Only pools whose type is "postgresql", in any letter case, are touched.
                if (!("postgresql".equalsIgnoreCase(v.getDatabaseType()))) return;
                Connection conn = v.getConnection();
                if (conn == null) return;// 可能连接不上
                try {
                    // Runs on a connection from that same pool; an SQLException ends work for this
                    // pool only, and finally hands the connection to Pools.closeConnection either
                    // way.
                    PreparedStatement stmt = conn.prepareStatement("SELECT pg_terminate_backend(pid) FROM pg_stat_activity WHERE state='idle';");
                    stmt.executeQuery();
                } catch (SQLException e) {
                    return;
                } finally {
                    Pools.closeConnection(conn);
                }
            });
        }
    }
}
