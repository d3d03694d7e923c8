/*
 * Reads database structure through one pooled JDBC connection for a named data source. Table,
 * view, column, key and index listings come from DatabaseMetaData and are copied into disconnected
 * CachedRowSets, so each ResultSet can be closed at once. Column shapes come from empty queries,
 * and comments and view sources come from SQL text. Metadata lookups parse their table argument
 * with TName, which splits "schema.table" and adds the connection's catalog. All queries reach the
 * connection through getConnection, which fetches a new one whenever it reports closed. Most
 * methods log SQL errors and return null, while getStructure drops the failing table instead.
 */
package bee.cloud.config.db.model;

import bee.cloud.config.db.model.original.OColumn;
import bee.cloud.config.db.model.original.OTable;
import bee.cloud.engine.db.pool.DatabaseSqls;
import bee.cloud.engine.db.pool.Pools;
import bee.tool.Tool;
import bee.tool.string.Format;

import com.sun.rowset.CachedRowSetImpl;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.RowSet;
import javax.sql.rowset.CachedRowSet;

public class DBCfg implements Structure {
    /**
     * Shared by every query; replaced by getConnection when it reports closed, and handed to Pools
     * by recovery.
     */
    private Connection conn;
    private String dsname;
    /**
     * Selects the view-definition SQL and the MySQL handling in getViewTable.
     */
    private String dbtype;
    /**
     * Catalog of the connection at construction, used as the catalog filter for metadata calls and
     * as the dbName placeholder; stays null if getCatalog throws, and JDBC treats a null catalog
     * as no filter.
     */
    private String dbname;

    /**
     * Looks up the database type in Pools; a failed catalog read is only printed, leaving dbname
     * null.
     */
    public DBCfg(String dsname) {
        this.dsname = dsname;
        dbtype = Pools.getDSType(dsname);
        this.conn = Pools.getConnection(dsname);
        try {
            this.dbname = conn.getCatalog();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the other constructor, but the database type is supplied by the caller instead of
     * looked up in Pools.
     */
    public DBCfg(String dsname, String dbtype) {
        this.dsname = dsname;
        this.dbtype = dbtype;
        this.conn = Pools.getConnection(dsname);
        try {
            this.dbname = conn.getCatalog();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * If the isClosed check itself throws, the error is logged and the old connection is returned
     * unchanged.
     */
    private Connection getConnection() {
        try {
            if (conn.isClosed()) {
                conn = Pools.getConnection(dsname);
            }
        } catch (SQLException e) {
            Tool.Log.error(e);
        }
        return conn;
    }

    /**
     * Escapes a value that is inserted into a quoted SQL string literal.
     */
    private static String escapeLiteral(String value) {
        // Doubling single quotes keeps the value inside the literal, e.g. O'Brien becomes
        // O''Brien; null becomes the empty string.
        return value == null ? "" : value.replace("'", "''");
    }

    /**
     * Quotes an identifier, folding it the way the database folds unquoted names.
     */
    private static String quoteIdentifier(DatabaseMetaData dbmt, String identifier) throws SQLException {
        // A blank quote string means the driver does not support quoted identifiers, so the
        // trimmed name is used bare. Otherwise case is folded first, because a quoted name is
        // matched exactly: with quote " and upper-case storage, orders becomes "ORDERS", and any
        // embedded quote is doubled.
        String quote = dbmt.getIdentifierQuoteString();
        String name = identifier.trim();
        if (quote == null || quote.trim().isEmpty()) {
            return name;
        }
        if (dbmt.storesUpperCaseIdentifiers()) {
            name = name.toUpperCase();
        } else if (dbmt.storesLowerCaseIdentifiers()) {
            name = name.toLowerCase();
        }
        return quote + name.replace(quote, quote + quote) + quote;
    }

    /**
     * Non-static so it can read dbname. "dbo.users" gives schema dbo and name users, "users" gives
     * a null schema, and an empty name (per Format.isEmpty) gives "%", matching every table. Only
     * the first two dot-separated parts are kept.
     */
    class TName {

        final String catalog;
        final String schema;
        final String name;

        protected TName(String tbName) {
            catalog = dbname;
            if (Format.isEmpty(tbName)) {
                schema = null;
                name = "%";
            } else {
                String[] arr = tbName.split("\\.");
                schema = arr.length == 1 ? null : arr[0];
                name = arr.length == 1 ? arr[0] : arr[1];
            }
        }
    }

    @Override
    public void recovery() {
        // Later calls rely on getConnection to fetch a new connection if this leaves the current
        // one closed.
        Pools.closeConnection(conn);
    }

    @Override
    public RowSet getTable(String tbName) {
        try {
            DatabaseMetaData dbmt = getConnection().getMetaData();
            TName tname = new TName(tbName);
            // Only base tables match; with an empty argument the "%" pattern lists every table in
            // the catalog.
            ResultSet rs = dbmt.getTables(tname.catalog, tname.schema, tname.name, new String[]{"TABLE"});
            // Copying the rows into a CachedRowSet lets the ResultSet be closed here while the
            // caller still reads the data.
            CachedRowSet rowSet = new CachedRowSetImpl();
            rowSet.populate(rs);
            rs.close();
            return rowSet;
        } catch (SQLException e) {
            Tool.Log.error(e.getMessage());
            return null;
        }
    }

    /**
     * Table-level comment from sys.extended_properties: minor_id 0 selects the property of the
     * object itself rather than of a column. table_name and table_schema are text placeholders.
     */
    private static final String GET_TABLE_REMARKS_SQL = "SELECT value FROM sys.extended_properties \r\n"
            + "WHERE major_id = (\r\n"
            + "SELECT a.object_id FROM sys.objects a \r\n"
            + "JOIN sys.schemas b on b.schema_id=a.schema_id\r\n"
            + "WHERE a.name = 'table_name' and b.name='table_schema'\r\n"
            + ") AND minor_id = 0";

    @Override
    public String getTableRemarks(String schema, String tableName) {
        ResultSet resultSet = null;
        Statement statement = null;
        try {
            statement = getConnection().createStatement();
            // Values are quote-escaped before being pasted into the literals; the first row's
            // value is returned, or null if there is no row or the query fails.
            String sql = GET_TABLE_REMARKS_SQL.replace("table_name", escapeLiteral(tableName)).replace("table_schema", escapeLiteral(schema));
            resultSet = statement.executeQuery(sql);
            if (!resultSet.next()) {
                return null;
            }
            String comment = resultSet.getString("value");
            return comment;
        } catch (SQLException e) {
            Tool.Log.error(e.getMessage());
            return null;
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException e) {
                Tool.Log.error(e.getMessage());
            }
        }
    }

    /**
     * Returns no rows, so only the result metadata is fetched for getStructure.
     */
    private static String SQL = "SELECT * FROM TABLENAME WHERE 1=0";

    /**
     * Joins each column in INFORMATION_SCHEMA.COLUMNS to the extended property whose minor_id
     * equals its ordinal position. The placeholders tableName, schemaName and dbName are
     * camelCase, so the case-sensitive replace in getColumnsRemarks leaves ic.table_name and
     * ic.table_schema untouched.
     */
    private static final String GET_COLUMNS_REMARKS = "select\r\n"
            + "ic.table_name,ic.column_name,ic.ordinal_position,ep.value as remarks\r\n"
            + "from INFORMATION_SCHEMA.COLUMNS ic \r\n"
            + "right join sys.extended_properties ep on ep.major_id=(\r\n"
            + "SELECT a.object_id FROM sys.objects a \r\n"
            + "JOIN sys.schemas b on b.schema_id=a.schema_id\r\n"
            + "WHERE a.name = 'tableName' and b.name='schemaName'\r\n"
            + ") and ic.ordinal_position=ep.minor_id\r\n"
            + "where ic.table_catalog='dbName' AND ic.table_schema='schemaName' AND ic.table_name='tableName';";

    @Override
    public Map<String, OTable> getStructure(String tableNamePattern) {
        Map<String, OTable> omap = new HashMap<>();
        // Entries are split on comma or semicolon, e.g. "dbo.orders;items" gives dbo.orders and
        // items. Empty entries (name "%") and schema wildcards ending in % are skipped.
        for (String tbname : tableNamePattern.split(",|;")) {
            TName tname = new TName(tbname);
            if (tname.name.equals("%") || (tname.schema != null && tname.schema.endsWith("%"))) {
                continue;
            }
            // Used only in the error log message.
            String tableName = Tool.noEmpty(tname.schema) ? new StringBuilder(tname.schema).append(".").append(tname.name).toString() : tname.name;
            ResultSet rs = null;
            Statement statement = null;
            try {
                OTable otable = new OTable();
                otable.setName(tname.name);
                otable.setSchem(tname.schema);

                Connection connection = getConnection();
                DatabaseMetaData dbmt = connection.getMetaData();
                // Each part is quoted separately so the dot stays a separator, e.g. dbo.orders
                // becomes "dbo"."orders" when the quote is a double quote and no case folding
                // applies.
                String quotedName = Tool.noEmpty(tname.schema)
                        ? new StringBuilder(quoteIdentifier(dbmt, tname.schema)).append(".").append(quoteIdentifier(dbmt, tname.name)).toString()
                        : quoteIdentifier(dbmt, tname.name);
                String sql = SQL.replace("TABLENAME", quotedName);
                statement = connection.createStatement();
                rs = statement.executeQuery(sql);
                ResultSetMetaData md = rs.getMetaData();//获取元数据
                int columnCount = md.getColumnCount();//获取列的数量
                // JDBC column indexes start at 1.
                for (int col = 1; col <= columnCount; col++) {
                    OColumn oc = new OColumn();
                    int columnDisplaySize = md.getColumnDisplaySize(col);//字段长度
                    oc.setSize(columnDisplaySize);
                    String columnLabel = md.getColumnLabel(col);//字段名
                    oc.setName(columnLabel);
                    String columnTypeName = md.getColumnTypeName(col);//字段类型
                    oc.setType(columnTypeName);
                    int nullable = md.isNullable(col);
                    // 1 is ResultSetMetaData.columnNullable; nullableUnknown (2) is treated as not
                    // nullable.
                    oc.setNul(nullable == 1);
                    otable.addColumn(oc);
                }
                // Keyed by bare table name, so the same name in two schemas keeps only the later
                // one.
                omap.put(tname.name, otable);
            } catch (SQLException e) {
                Tool.Log.error("读取表（{}）信息错误；{}", tableName, e.getMessage());
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    if (statement != null) {
                        statement.close();
                    }
                } catch (SQLException e) {
                    Tool.Log.error(e.getMessage());
                }
            }
        }
        return omap;
    }

    /**
     * Turns getTables rows (tables and views) into maps keyed by lowercased column name, so
     * TABLE_NAME becomes the table_name key used for sorting. A null row set gives an empty list;
     * an SQL error mid-way returns the rows read so far, unsorted.
     */
    public List<Map<String, Object>> getTables1(String tableNamePattern) {
        List<Map<String, Object>> list = new ArrayList<>();
        try {
            RowSet rs = getTables(tableNamePattern);
            while (rs != null && rs.next()) {
                Map<String, Object> map = new HashMap<>();
                ResultSetMetaData md = rs.getMetaData();//获取元数据
                int count = md.getColumnCount();//获取列的数量
                for (int i = 1; i <= count; i++) {
                    String field = md.getColumnName(i);
                    Object value = rs.getObject(field);
                    map.put(field.toLowerCase(), value);
                }
                list.add(map);
            }
            list.sort(new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                    return o1.get("table_name").toString().compareTo(o2.get("table_name").toString());
                }
            });
        } catch (SQLException e) {
            Tool.Log.error(e);
        }
        return list;
    }

    @Override
    public RowSet getTables(String tableNamePattern) {
        // Type 3 falls through to both tables and views.
        return getTables(tableNamePattern, 3);
    }

    @Override
    public RowSet getTables(String tableNamePattern, int type) {
        try {
            // 1 gives TABLE, 2 gives VIEW, and any other value gives both; the string is split
            // back into the types array.
            String stype = type == 1 ? "TABLE" : type == 2 ? "VIEW" : "TABLE,VIEW";
            TName tname = new TName(tableNamePattern);
            DatabaseMetaData dbmt = getConnection().getMetaData();
            ResultSet rs = dbmt.getTables(tname.catalog, tname.schema, tname.name, stype.split(","));
            CachedRowSet rowSet = new CachedRowSetImpl();
            rowSet.populate(rs);
            rs.close();
            return rowSet;
        } catch (SQLException e) {
            Tool.Log.error(e.getMessage());
            return null;
        }
    }

    @Override
    public RowSet getColumns(String tbName) {
        try {
            DatabaseMetaData dbmt = getConnection().getMetaData();
            TName tname = new TName(tbName);
            // A null column pattern returns every column of the matched tables.
            ResultSet rs = dbmt.getColumns(tname.catalog, tname.schema, tname.name, null);
            CachedRowSet rowSet = new CachedRowSetImpl();
            rowSet.populate(rs);
            rs.close();
            return rowSet;
        } catch (SQLException e) {
            Tool.Log.error(e.getMessage());
            return null;
        }
    }

    public Map<String, String> getColumnsRemarks(String schema, String tableName) {
        ResultSet resultSet = null;
        Statement statement = null;
        try {
            Map<String, String> map = new HashMap<>();
            statement = getConnection().createStatement();
            String sql = GET_COLUMNS_REMARKS.replace("tableName", escapeLiteral(tableName))
                    .replace("schemaName", escapeLiteral(schema))
                    .replace("dbName", escapeLiteral(dbname));
            resultSet = statement.executeQuery(sql);
            while (resultSet.next()) {
                String columnName = resultSet.getString("column_name");
                String remarks = resultSet.getString("remarks");
                map.put(columnName, remarks);
            }
            return map;
        } catch (SQLException e) {
            Tool.Log.error(e.getMessage());
            return null;
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException e) {
                Tool.Log.error(e.getMessage());
            }
        }
    }

    @Override
    public RowSet getPrimaryKeys(String tbName) {
        try {
            DatabaseMetaData dbmt = getConnection().getMetaData();
            TName tname = new TName(tbName);
            // Unlike getTables, this call takes an exact schema rather than a pattern, so a "%"
            // schema becomes null, which means no schema filter.
            ResultSet rs = dbmt.getPrimaryKeys(tname.catalog, "%".equals(tname.schema) ? null : tname.schema, tname.name);
            CachedRowSet rowSet = new CachedRowSetImpl();
            rowSet.populate(rs);
            rs.close();
            return rowSet;
        } catch (SQLException e) {
            Tool.Log.error(e.getMessage());
            return null;
        }
    }

    @Override
    public RowSet getUniques(String tbName) {
        try {
            DatabaseMetaData dbmt = getConnection().getMetaData();
            TName tname = new TName(tbName);
            // unique = true keeps only unique indexes; approximate = false asks for exact
            // statistics.
            ResultSet rs = dbmt.getIndexInfo(tname.catalog, "%".equals(tname.schema) ? null : tname.schema, tname.name, true, false);
            CachedRowSet rowSet = new CachedRowSetImpl();
            rowSet.populate(rs);
            rs.close();
            return rowSet;
        } catch (SQLException e) {
            Tool.Log.error(e.getMessage());
            return null;
        }
    }

    @Override
    public RowSet getIndexs(String tbName) {
        try {
            DatabaseMetaData dbmt = getConnection().getMetaData();
            TName tname = new TName(tbName);
            // unique = false returns all indexes, unique or not.
            ResultSet rs = dbmt.getIndexInfo(tname.catalog, "%".equals(tname.schema) ? null : tname.schema, tname.name, false, false);
            CachedRowSet rowSet = new CachedRowSetImpl();
            rowSet.populate(rs);
            rs.close();
            return rowSet;
        } catch (SQLException e) {
            Tool.Log.error(e.getMessage());
            return null;
        }
    }

    @Override
    public RowSet getFK(String tbName) {
        try {
            DatabaseMetaData dbmt = getConnection().getMetaData();
            TName tname = new TName(tbName);
            // Imported keys are the foreign keys this table holds, each pointing at another
            // table's primary key.
            ResultSet rs = dbmt.getImportedKeys(tname.catalog, "%".equals(tname.schema) ? null : tname.schema, tname.name);
            CachedRowSet rowSet = new CachedRowSetImpl();
            rowSet.populate(rs);
            rs.close();
            return rowSet;
        } catch (SQLException e) {
            Tool.Log.error(e.getMessage());
            return null;
        }
    }

    /**
     * Takes the word after FROM or JOIN, allowing optional double quotes, dots for schema
     * prefixes, hyphens and CJK characters, as a table the view reads from.
     */
    // 表名前可有括号：PostgreSQL的视图定义写作 FROM (a JOIN b …)
    private static Pattern PTN_VIEW_TABLE_NAME = Pattern.compile("\\s+(from|join)\\s+\\(*\"?([\\w\\u4E00-\\u9FA5\\.-]+)\"?", Pattern.CASE_INSENSITIVE);

    @Override
    public Set<String> getViewTable(String schema, String viewName) {
        ResultSet resultSet = null;
        Statement statement = null;
        try {
            Set<String> set = new HashSet<>();
            statement = getConnection().createStatement();
            // DatabaseSqls.View supplies the definition query for this database type; #schemaname#
            // and #viewname# are filled with quote-escaped values, and only the code column of the
            // first row is read.
            String sql = DatabaseSqls.View.getSQL(dbtype);
            resultSet = statement.executeQuery(sql.replace("#schemaname#", escapeLiteral(schema)).replace("#viewname#", escapeLiteral(viewName)));
            if (resultSet != null && resultSet.next()) {
                String code = resultSet.getString("code");
                // MySQL/MariaDB的视图定义写作 `库`.`表`：去掉反引号与库名
                boolean isMysql = "mysql".equalsIgnoreCase(dbtype);
                if (Tool.noEmpty(code)) {
                    if (isMysql) {
                        // Backticks are removed before matching, since the pattern only allows
                        // optional double quotes: select * from `shop`.`orders` becomes select *
                        // from shop.orders.
                        code = code.replace("`", "");
                    }
                    Matcher m = PTN_VIEW_TABLE_NAME.matcher(code);
                    while (m.find()) {
                        String tbName = m.group(2);
                        // A derived table such as FROM (SELECT … matches with the word select,
                        // which is not a table.
                        if ("select".equalsIgnoreCase(tbName)) {
                            continue;
                        }
                        // For MySQL, shop.orders is cut at its last dot to orders; the set drops
                        // tables that are read more than once.
                        set.add(isMysql ? tbName.substring(tbName.lastIndexOf('.') + 1) : tbName);
                    }
                }
            }
            // Empty when no row or no code came back; null only on an SQL error.
            return set;
        } catch (SQLException e) {
            Tool.Log.error(e.getMessage());
            return null;
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException e) {
                Tool.Log.error(e.getMessage());
            }
        }
    }

}
