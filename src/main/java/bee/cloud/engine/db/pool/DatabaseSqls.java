/*
 * Loads SQL templates, SQL keywords, dbcopy and system-view statements from the bundled sql.yml,
 * with BConfig values applied on top, and loads column-type mappings from typeinfo.yml, keeping
 * all of them in static maps. SQL templates are grouped by database type into Sql objects, and the
 * null key holds the shared "comm" set. getSql falls back to that shared set when a type or a
 * single statement is missing. Copy and View each keep one statement per database type and are
 * filled by the same one-time init. FieldType merges shared and per-database column types and is
 * reloaded whenever the db.datatype configuration is refreshed through RefreshDataTypeConfig.
 */
package bee.cloud.engine.db.pool;

import bee.cloud.config.BConfig;
import bee.cloud.config.db.model.sup.DType;
import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.db.DBType;
import bee.tool.Tool;
import bee.tool.string.Format;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.dom4j.Element;

/** 通过{@link ConnectionPool}接口实现类进行增删改查的SQL处理类
 */
public class DatabaseSqls {

    /**
     * The constants mirror the lowercase statement keys that Sql switches on, and Sql also
     * recognises count.
     */
    public enum Func {
        insert,update,delete,select,query,group,link,aggregate,join
    }

    /**
     * Keyed by lowercase database type. The null key holds the shared "comm" statements that every
     * lookup falls back to.
     */
    private static Map<String,Sql> sqls = new HashMap<>();
    /**
     * SQL keywords from sqlkeys in sql.yml plus the db.sqlkeys config list, filled when the class
     * loads.
     */
    public static final Set<String> KEYS = new HashSet<>();

    private static boolean isInit = false;

    static {
        init();
    }

    private synchronized static void init() {
        // isInit is set before anything is loaded, so the static initialisers of Copy and View,
        // which call back into init while it runs, return at once instead of loading twice. The
        // synchronized lock is reentrant, so that nested call on the same thread does not block.
        if (isInit) return;
        isInit = true;

        // sql.yml is resolved relative to this class's package on the classpath.
        InputStream is = DatabaseSqls.class.getResourceAsStream("sql.yml");
        StringBuffer readFile = Tool.FileOperate.readFile(is);
        RequestParam data = RequestParam.from(Tool.Json.yamlToJson(readFile.toString()));

        initSqlKeys(data);
        initSqlStatement(data);

        // This runs only after sqls and KEYS are filled. Touching Copy here starts its class
        // initialisation, and its call back into init returns because isInit is already true.
        Copy.init(data);
        View.init(data);
    }

    /**
     * For each item, replaces the whole statement set of the item's type attribute with one built
     * from the item's child elements, so statements loaded from sql.yml for that type are dropped
     * rather than merged.
     */
    public static void init(Element e) {
        for(Iterator<Element> i = e.elementIterator("item");i.hasNext();) {
            Element item = i.next();
            String type = item.attributeValue("type");

            Sql sql = initSql(item);
            sqls.put(type,sql);
        }
    }

    private static void initSqlKeys(RequestParam data) {
        // Whitespace is stripped before splitting, so "a, b,\n c" yields a, b and c.
        KEYS.addAll(Tool.Format.arrToSet(data.asText("sqlkeys","").replaceAll("\\s+", "").split(",")));
        List<String> dbkeys = BConfig.asList("db.sqlkeys");
        if (dbkeys != null) {
            KEYS.addAll(dbkeys);
        }
    }

    /**
     * The null call fills the shared comm set stored under the null key. Each typed call stores
     * its own set under the lowercase enum name.
     */
    private static void initSqlStatement(RequestParam data) {
        initSqlStatement(data , null);
        initSqlStatement(data , DBType.MYSQL.name().toLowerCase());
        initSqlStatement(data , DBType.POSTGRESQL.name().toLowerCase());
        initSqlStatement(data , DBType.SQLSERVER.name().toLowerCase());
        initSqlStatement(data , DBType.ORACLE.name().toLowerCase());
    }

    private static void initSqlStatement(RequestParam data , String type) {
        Sql sql = new Sql();
        String stype = Tool.isEmpty(type) ? "comm" : type;
        // sql.yml statements are set first and config entries under db.sqlstatement.<type> second,
        // so config overrides the file for the same key, and file statements without an override
        // are kept.
        RequestParam sqlscript = data.getRequestParam("sqlstatement." + stype);
        if (sqlscript != null) {
            sqlscript.forEachString((k,v) -> sql.setSql(k, v));
        }
        sqlscript = BConfig.getRequestParam("db.sqlstatement." + stype);
        if (sqlscript != null) {
            sqlscript.forEachString((k,v) -> sql.setSql(k, v));
        }
        // A Sql is stored even when neither source has entries, so containsKey in getSql is true
        // for all five built-in keys, and the fallback then happens per statement.
        sqls.put(type, sql);
    }

    public static String getInsert(String type) {
        return getSql(type,"insert");
    }

    public static String getUpdate(String type) {
        return getSql(type,"update");
    }

    public static String getDelete(String type) {
        return getSql(type,"delete");
    }

    public static String getSelete(String type) {
        return getSql(type,"select");
    }

    public static String getQuery(String type) {
        return getSql(type,"query");
    }

    public static String getJoin(String type) {
        return getSql(type,"join");
    }

    /**
     * @param type 数据库类型
     * @param method Func.[code]
     */
    public static String getSql(String type , String method) {
        // Both arguments are lowercased, so lookups ignore case. An unknown or null type selects
        // the shared set.
        method = method.toLowerCase();
        if (type != null)
            type = type.toLowerCase();
        Sql sql = sqls.containsKey(type) ? sqls.get(type) : sqls.get(null);
        String str = sql.getSql(method);
        // An empty or missing statement falls back to the shared set. For example,
        // getSql("MySQL","select") returns the mysql select if one is configured, otherwise the
        // comm select.
        if (Format.isEmpty(str)) {
            sql = sqls.get(null);
            str = sql.getSql(method);
        }
        return str;
    }

    /**
     * Each child element's tag name becomes the statement key and its trimmed text the SQL. A
     * repeated tag overwrites the earlier one.
     */
    private static Sql initSql(Element e) {
        Sql sql = new Sql();
        for(Iterator<Element> i = e.elementIterator();i.hasNext();) {
            final Element el = i.next();
            String crud = el.getName();
            String data = el.getTextTrim();
            sql.setSql(crud, data);
        }
        return sql;
    }

    static class Sql {
        String insert;
        String update;
        String delete;
        String select;
        String query;
        String count;
        String group;
        String link;
        String aggregate;
        String join;
        /**
         * Holds any statement key outside the fixed fields.
         */
        Map<String,String> other = new HashMap<>();

        /**
         * Matching lowercases the key, but the default branch stores the key exactly as given.
         */
        private void setSql(String method , String script) {
            switch(method.toLowerCase()) {
                case "insert" : insert = script;return;
                case "update" : update = script;return;
                case "delete" : delete = script;return;
                case "select" : select = script;return;
                case "query" : query = script;return;
                case "count" : count = script;return;
                case "group" : group = script;return;
                case "aggregate" : aggregate = script;return;
                case "link" : link = script;return;
                case "join" : join = script;return;
                default : other.put(method, script);
            }
        }

        /**
         * No lowercasing happens here, so callers must pass an already lowercased key, as getSql
         * does.
         */
        private String getSql(String method) {
            switch(method) {
                case "insert" : return insert;
                case "update" : return update;
                case "delete" : return delete;
                case "select" : return select;
                case "query" : return query;
                case "count" : return count;
                case "group" : return group;
                case "aggregate" : return aggregate;
                case "link" : return link;
                case "join" : return join;
                default : return other.get(method);
            }
        }
    }

    /** 各数据库的dbcopy SQL语句
     */
    public static class Copy {
        /**
         * Declared before the static block, so the map already exists when DatabaseSqls.init calls
         * Copy.init during Copy's class initialisation.
         */
        private static Map<String,String> sqls = new HashMap<>();

        static {
            // Makes sure sql.yml has been read when Copy is used first. It does nothing if
            // DatabaseSqls has already initialised.
            DatabaseSqls.init();
        }

        protected static void init(RequestParam data) {
            // The BConfig value db.dbcopy.<type> wins, and the sql.yml entry dbcopy.<type> is only
            // the default.
            sqls.put(null, BConfig.asText("db.dbcopy.comm",data.asText("dbcopy.comm")));
            sqls.put(DBType.MYSQL.name().toLowerCase(), BConfig.asText("db.dbcopy.mysql",data.asText("dbcopy.mysql")));
            sqls.put(DBType.POSTGRESQL.name().toLowerCase(), BConfig.asText("db.dbcopy.postgresql",data.asText("dbcopy.postgresql")));
            sqls.put(DBType.ORACLE.name().toLowerCase(), BConfig.asText("db.dbcopy.oracle",data.asText("dbcopy.oracle")));
            sqls.put(DBType.SQLSERVER.name().toLowerCase(), BConfig.asText("db.dbcopy.sqlserver",data.asText("dbcopy.sqlserver")));
        }

        public static String getSQL(String type) {
            // type must not be null because it is lowercased first. Unknown types get the comm
            // entry stored under null.
            type = type.toLowerCase();
            return sqls.containsKey(type) ? sqls.get(type) : sqls.get(null);
        }
    }

    /** 获取系统视图公用的SQL语句
    */
    public static class View {
        private static Map<String,String> sqls = new HashMap<>();

        static {
            DatabaseSqls.init();
        }

        protected static void init(RequestParam data) {
            // Same precedence as Copy: config db.getview.<type> over sql.yml getview.<type>.
            sqls.put(null, BConfig.asText("db.getview.comm",data.asText("getview.comm")));
            sqls.put(DBType.MYSQL.name().toLowerCase(), BConfig.asText("db.getview.mysql",data.asText("getview.mysql")));
            sqls.put(DBType.POSTGRESQL.name().toLowerCase(), BConfig.asText("db.getview.postgresql",data.asText("getview.postgresql")));
            sqls.put(DBType.ORACLE.name().toLowerCase(), BConfig.asText("db.getview.oracle",data.asText("getview.oracle")));
            sqls.put(DBType.SQLSERVER.name().toLowerCase(), BConfig.asText("db.getview.sqlserver",data.asText("getview.sqlserver")));
        }

        public static String getSQL(String type) {
            type = type.toLowerCase();
            return sqls.containsKey(type) ? sqls.get(type) : sqls.get(null);
        }
    }

    /** 刷新数据库字段类型的配置文件数据
     */
    @BConfig.RefreshKey("db.datatype")
    public static class RefreshDataTypeConfig implements BConfig.Refresh {

        @Override
        public void go() {
            RequestParam data = BConfig.getRequestParam("db.datatype");
            if (data == null || data.isEmpty()) {
                return;
            }
            FieldType.init(data);
        }
    }

    /** 数据库设置的字段数据类型
     */
    public static class FieldType {
        /**
         * Maps database type (with "comm" for shared types) to field key to item.
         */
        private static Map<String,Map<String,FieldItem>> fields = new HashMap<>();

        static {
            // typeinfo.yml is loaded first. The refresh then runs once so that config db.datatype
            // overrides it, and is finally registered with BConfig for later changes.
            InputStream is = DatabaseSqls.class.getResourceAsStream("typeinfo.yml");
            StringBuffer readFile = Tool.FileOperate.readFile(is);
            RequestParam data = RequestParam.from(Tool.Json.yamlToJson(readFile.toString()));
            FieldType.init(data);
            BConfig.Refresh r = new RefreshDataTypeConfig();
            r.go();
            BConfig.addRefresh(r);
        }

        private static void init(RequestParam data) {
            if (data == null || data.isEmpty()) {
                return;
            }
            // For each database type k, builds a fresh map and swaps it in whole, so types absent
            // from data keep their previous map. name defaults to the field key k1.
            data.forEachRequestParam((k, v) -> {
                Map<String,FieldItem> items = new HashMap<>();
                v.forEachRequestParam((k1, v1) -> {
                    FieldItem item = new FieldItem(k1,v1.asText("desc"),v1.asInt("sort"));
                    item.setLength(v1.asInt("length"));
                    item.setName(v1.asText("name", k1));
                    items.put(k1, item);
                });
                fields.put(k, items);
            } );
        }

        public static Map<String,List<FieldItem>> getFields() {
            // The lists are new, but the FieldItem objects are the cached ones, so changing them
            // changes the cache.
            Map<String,List<FieldItem>> list = new HashMap<>();
            fields.forEach((k,v) -> {
                List<FieldItem> item = new ArrayList<>();
                item.addAll(v.values());
                list.put(k, item);
            });
            return list;
        }

        /**
         * 返回字段对应关系
         * @param dbtype 数据库类型
         */
        public static List<FieldItem> getFields(String dbtype) {
            // Returns every comm field, renamed to the database's own name where dbtype defines
            // the same key, followed by the fields only dbtype defines. Example: comm has keys A
            // and B, and dbtype has A named x plus C; the result holds a copy of A named x, B
            // unchanged, and C. The order follows HashMap iteration, not sort.
            List<FieldItem> list = new ArrayList<>();
            //公共字段对应数据库默认的字段名称
            Map<String,FieldItem> commMap = new HashMap<>();
            // These are working copies, so setValue and remove below do not touch the cached maps.
            commMap.putAll(fields.get("comm"));
            //获取对应数据库的字段
            Map<String,FieldItem> priMap = new HashMap<>(fields.get(dbtype));

            for (Map.Entry<String, FieldItem> e : commMap.entrySet()) {
                //注意：这里的key不是返回数据的字段名称，而是公共字段key
                FieldItem priFI = priMap.get(e.getValue().getKey());
                if (priFI == null) {
                    continue;
                }
                //复制公共字段，避免修改缓存中的公共配置
                FieldItem commFI = new FieldItem(e.getValue().getKey(), e.getValue().getDesc(), e.getValue().getSort());
                commFI.setLength(e.getValue().getLength());
                e.setValue(commFI);
                //使用具体数据库的数据类型字段名称配置
                commFI.setName(priFI.getName());
                //从哈希表中删除，避免重复获取到数据类型
                priMap.remove(priFI.getKey());
            }

            list.addAll(commMap.values());
            list.addAll(priMap.values());
            return list;
        }

        public static FieldItem getFieldItem(String dbtype , String fieldTypeName) {
            // An unknown dbtype gives null without trying comm. The dbtype map is searched with
            // the uppercased name, and the comm fallback with the name as passed.
            if (!fields.containsKey(dbtype))
                return null;
            FieldItem fi = fields.get(dbtype).get(fieldTypeName.toUpperCase());
            if (fi == null) {//未找到对应数据库字段
                return fields.get("comm").get(fieldTypeName);
            }
            else {
                return fi;
            }
        }
    }

    /**
     * Lombok generates getters, setters for length and name, and equals, hashCode and toString
     * over all five fields.
     */
    @Data
    @EqualsAndHashCode
    public static class FieldItem {
        private final String key;   //字段key值，例如：number
        private final String desc;  //字段描述，例如：数值
        private final int sort;     //排序

        /**
         * length and name are the mutable fields, and getFields(dbtype) copies an item before
         * changing its name.
         */
        private int length;
        private String name;

        public String getJtype() {
            // Maps name and length to a Java type name, then capitalises the first letter; for
            // example "string" becomes "String". "bigdecimal" is special-cased to "Decimal".
            String jtype = DType.toJType(name,length);
            if ("bigdecimal".equals(jtype))
                return "Decimal";
            return new StringBuilder(String.valueOf(jtype.substring(0, 1).toUpperCase()))
                    .append(jtype.substring(1))
                    .toString();
        }

        public FieldItem(String key , String desc , int sort) {
            this.key = key;
            this.desc = desc;
            this.sort = sort;
        }
    }
}
