/*
 * Holds the string keys and numeric defaults shared by the engine, grouped by use. Nested classes
 * split them into paging defaults (Value), API and write-method type names (Method), default-value
 * keywords (Defval) and keys written into results (Result). The map class Result in this package
 * uses DATA as its public key and DICT as its dictionary key.
 */
package bee.cloud.engine.util;

/**
 * QMapXML中常量
 *
 */
public final class Const {
    //公有-------------------------------------------------------
    public static final String DATA = "data";
    /**
     * Value.DEF_PAGESIZE and Value.DEF_PAGENO carry the numeric defaults whose names match this
     * key and the next one.
     */
    public static final String PAGESIZE = "pagesize";
    public static final String PAGENO = "pageno";
    public static final String ORDERBY = "orderby";
    public static final String WHERE = "where";
    public static final String CHILDREN = "children";
    public static final String PARENT = "parent";
    public static final String API = "api";
    public static final String FIELDS = "fields";
    public static final String COUNT = "count";
    public static final String TOTAL = "total";
    public static final String AT = "@";
    public static final String SEARCH = "search";
    public static final String GROUP = "group";
    /**
     * Upper case, unlike the other lowercase keys here, so a case-sensitive comparison with "as"
     * will not match it.
     */
    public static final String AS = "AS";
    public static final String PASSWORD = "password";
    /**
     * Ends with "_id", so Result.put treats a value under this key as a candidate for id
     * encryption when BConfig enables it for the key.
     */
    public static final String PARENT_ID = "parent_id";
    public static final String LOGIC_DELETE = "logic_delete";
    public static final String UUID = "uuid";
    public static final String LUID = "luid";
    public static final String METHOD = "method";
    public static final String NOW = "now";
    public static final String TABLE = "table";
    public static final String SQLMAP_ID = "sqlmap_id";
    public static final String ITEM = "item";
    public static final String DATASOURCE = "datasource";
    public static final String HTTP_METHOD = "http_method";
    /**
     * Plain "id" does not end with "_id", so Result.put's suffix test never selects it for
     * encryption.
     */
    public static final String ID = "id";
    public static final String DESCRIBE = "describe";//描述
    public static final String TRANSACTION = "transaction";
    public static final String AUTOCOMMIT = "autocommit";
    public static final String OUT = "out";
    public static final String RESULT = "result";
    public static final String KEY = "key";
    public static final String ON = "on";
    public static final String TYPE = "type";
    public static final String DEFVAL = "defval";
    public static final String TITLE = "title";
    public static final String CACHE = "cache";
    public static final String TUOMIN = "tuomin";
    /**
     * Result.put collects maps stored under this key into the root Result of a nested tree instead
     * of leaving them on the child.
     */
    public static final String DICT = "dict";
    public static final String UPDATE_FIELDS = "update_fields";
    public static final String BUSINESS = "business";
    public static final String RELATION = "relation";
    public static final String FK = "fk";
    public static final Object LINK = "link";
    public static final String URI = "uri";
    public static final String BEAN = "bean";
    public static final String POSITION = "position";
    public static final String OFFSET = "offset";
    public static final String TEST = "test";
    public static final String MYSQL = "mysql";
    public static final String Bee_Thread_Key = "bee_";
    public static final String FORCE_DELETE = "force_delete";
    public static final String IS_OUT_NULLVALUE = "is_out_nullvalue";

    public static final String DISTINCT = "distinct";

    public static final String OTHER = "other";

    public static final String IP = "ip";
    public static final String _IP = "_ip";

    public static final String TOKEN = "token";

    public static final String _SIGN = "_sign";

    public static final String SHA1 = "sha1";

    public static final String MD5 = "md5";

    //value------------------------------------------------
    /**
     * 常用于Item组中属性值
     */
    public static final class Value {
        /**
         * Default page number 1 and page size 20, as ints rather than strings like the keys above.
         */
        public static final int DEF_PAGENO = 1;
        public static final int DEF_PAGESIZE = 20;
    }
    //Method------------------------------------------------
    public static final class Method {
        //API 类型
        public static final String ALL = "all";
        /**
         * Lowercase verb names; ALL above is a separate value beside them.
         */
        public static final String POST = "post";
        public static final String GET = "get";
        public static final String PUT = "put";
        public static final String DELETE = "delete";
        //Method 类型
        public static final String _CREATE = "_create";
        public static final String _UPDATE = "_update";
        public static final String _DELETE = "_delete";
        public static final String _REPLACE = "_replace";
    }

    //属性默认值------------------------------------------------
    public static final class Defval {
        /**
         * UUID, LUID and NOW in this class hold the same strings as the outer Const.UUID,
         * Const.LUID and Const.NOW, so either constant matches the same input.
         */
        public static final String UUID = "uuid";
        public static final String LUID = "luid";
        public static final String IUID = "iuid";
        /**
         * Each suffix used after "time" in this group reappears after "now" in the next group,
         * e.g. TIMEDM and NOWDM, fourteen names in each group.
         */
        public static final String TIME = "time";
        public static final String TIMED = "timed";
        public static final String TIMEDM = "timedm";
        public static final String TIMEDW = "timedw";
        public static final String TIMEDY = "timedy";
        public static final String TIMEM = "timem";
        public static final String TIMEMY = "timemy";
        public static final String TIMEQ = "timeq";
        public static final String TIMEW = "timew";
        public static final String TIMEWM = "timewm";
        public static final String TIMEWY = "timewy";
        public static final String TIMEY = "timey";
        public static final String TIMEYMW = "timeymw";
        public static final String TIMEYW = "timeyw";
        public static final String NOW = "now";
        public static final String NOWD = "nowd";
        public static final String NOWDM = "nowdm";
        public static final String NOWDW = "nowdw";
        public static final String NOWDY = "nowdy";
        public static final String NOWM = "nowm";
        public static final String NOWMY = "nowmy";
        public static final String NOWQ = "nowq";
        public static final String NOWW = "noww";
        public static final String NOWWM = "nowwm";
        public static final String NOWWY = "nowwy";
        public static final String NOWY = "nowy";
        public static final String NOWYMW = "nowymw";
        public static final String NOWYW = "nowyw";
        public static final String SERIAL = "serial";
    }


    /**
     * Inside Const the simple name Result means this nested class, not the map class of the same
     * name in this package, so outside code must write Const.Result.
     */
    public static final class Result {
        /**
         * Snake-case keys with no "@" prefix, unlike TOTAL and API below.
         */
        public static final String CREATE_ID = "create_id";
        public static final String UPDATE_ID = "update_id";
        public static final String DELETE_ID = "delete_id";
        public static final String TOTAL = "@total";
        public static final String API = "@api";
    }
}
