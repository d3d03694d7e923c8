/*
 * Static entry point for running statements defined in sqlmaps. A Param names the target in one of
 * three ways: a uri, a sqlmapId with an itemId and an optional resultKey, or a sqlmapId with a
 * function. From that it derives the API path, checks the HTTP method and builds a VSql through
 * QApi. Each execution method fetches the calling thread's Sql from BusinessManage.inst() and runs
 * the statement. Most of them roll back on BeeException and call recovery in finally;
 * execute(Param, boolean) does neither. The classify and listToMap helpers regroup result lists by
 * a field value.
 */
package bee.cloud.core.db;

import bee.cloud.core.db.work.Sql;
import bee.cloud.core.db.work.VSql;
import bee.cloud.engine.config.HttpMethods;
import bee.cloud.engine.config.sqlmap.QApi;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.db.core.CBase;
import bee.cloud.engine.db.relation.TableItem;
import bee.cloud.engine.db.relation.Tables;
import bee.cloud.engine.util.Result;
import bee.tool.Tool;
import bee.tool.err.BeeException;
import bee.tool.string.Format;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBE {

    /**
     * The target fields are final. Only vsql changes, and only when toVSql is called.
     */
    public static class Param {

        final String uri;

        public final String sqlmapId;

        public final String itemId;

        public final String resultKey;

        public final QEnum.Func func;

        public final RequestParam datas;

        public Param(String uri, RequestParam datas) {
            this.resultKey = null;
            this.itemId = null;
            this.sqlmapId = null;
            this.uri = uri;
            // A null datas becomes an empty RequestParam, so check, execute and getAPI can call
            // datas methods without null checks.
            this.datas = datas != null ? datas : new RequestParam();
            this.func = null;
        }

        public Param(String sqlmapId, String itemId, RequestParam datas) {
            this.uri = null;
            this.sqlmapId = sqlmapId;
            this.itemId = itemId;
            this.resultKey = null;
            this.func = null;
            this.datas = datas != null ? datas : new RequestParam();
        }

        public Param(String sqlmapId, String itemId, String resultKey, RequestParam datas) {
            this.uri = null;
            this.sqlmapId = sqlmapId;
            this.itemId = itemId;
            this.resultKey = resultKey;
            this.func = null;
            this.datas = datas != null ? datas : new RequestParam();
        }

        public Param(String sqlmapId, QEnum.Func func, RequestParam datas) {
            this.uri = null;
            this.sqlmapId = sqlmapId;
            this.itemId = null;
            this.resultKey = null;
            // The suffix of sqlmapId overrides func: "'s" gives QUERY and "$" gives AGGREGATE. For
            // example, "user's" becomes QUERY with path "user". sqlmapId must be non-null here,
            // because endsWith is called on it.
            this.func = sqlmapId.endsWith("'s") ? QEnum.Func.QUERY : sqlmapId.endsWith("$") ? QEnum.Func.AGGREGATE : func;
            this.datas = datas != null ? datas : new RequestParam();
        }

        /**
         * 获取Path操作
         *
         * @return
         */
        public String getPath() {
            // Precedence is func, then resultKey, then uri, then sqlmapId/itemId. For example,
            // sqlmapId "order", itemId "list" and resultKey "sum" give "order/list/sum".
            String tmpUri = null;
            if (func != null) {
                // Strips the suffix that set func, so "user's" gives "user" and "stat$" gives
                // "stat".
                if (sqlmapId.endsWith("'s")) {
                    tmpUri = sqlmapId.substring(0, sqlmapId.length() - 2);
                } else if (sqlmapId.endsWith("$")) {
                    tmpUri = sqlmapId.substring(0, sqlmapId.length() - 1);
                } else {
                    tmpUri = sqlmapId;
                }
            } else if (Format.noEmpty(resultKey)) {
                tmpUri = new StringBuilder(String.valueOf(sqlmapId)).append("/").append(itemId).append("/").append(resultKey).toString();
            } else if (Format.noEmpty(uri)) {
                tmpUri = uri;
            } else {
                tmpUri = new StringBuilder(String.valueOf(sqlmapId)).append("/").append(itemId).toString();
            }
            return tmpUri;
        }

        /**
         * 检查操作API
         */
        public void check() {
            HttpMethods.API api = getAPI();
            // Passes when the API declares a method and one of three holds: the request has none,
            // the lowercased request method is a substring of the API's method string, or the
            // API's method string is "all". For example, API "get,post" with request "POST"
            // passes.
            if (!Format.isEmpty(api.getMethod()) && (!Format.noEmpty(datas.getMethod()) || api.getMethod().indexOf(datas.getMethod().toLowerCase()) >= 0 || "all".equals(api.getMethod()))) {
                return;
            }
            // A rejection is reported as 404 with the text "METHOD:~/path", the same as an unknown
            // API.
            throw new BeeException(404, new Object[]{new StringBuilder(String.valueOf(datas.getMethod())).append(":~/").append(getPath()).toString()});
        }

        /**
         * 获取调用方法信息
         */
        public HttpMethods.API getAPI() {
            String tmpUri = getPath();
            HttpMethods.API api = QApi.getApi(tmpUri);
            // Never returns null; an unregistered path throws 404 instead.
            if (api == null) {
                throw new BeeException(404, new Object[]{new StringBuilder(String.valueOf(datas.getMethod())).append(":~/").append(getPath()).toString()});
            }
            return api;
        }

        /**
         * Holds the last VSql built. Every toVSql call rebuilds it and overwrites it.
         */
        private VSql vsql = null;

        /**
         * 构建指令
         *
         * @return
         */
        public VSql toVSql() {
            // Follows the same precedence as getPath. In the func case, though, the full sqlmapId,
            // suffix included, goes to QApi.build together with func.
            if (func != null) {
                return vsql = QApi.build(sqlmapId, func, datas);
            } else if (Format.noEmpty(resultKey)) {
                String uri = new StringBuilder(String.valueOf(sqlmapId)).append("/").append(itemId).append("/").append(resultKey).toString();
                return vsql = QApi.build(uri, datas);
            } else if (Format.noEmpty(this.uri)) {
                return vsql = QApi.build(this.uri, datas);
            } else {
                String uri = new StringBuilder(String.valueOf(sqlmapId)).append("/").append(itemId).toString();
                return vsql = QApi.build(uri, datas);
            }
        }

    }

    /**
     * 构建VSQL命令对象
     *
     * @return
     */
    public static VSql build(Param param) {
        return param.toVSql();
    }

    /**
     * 执行VSql
     *
     * @param param
     * @return
     */
    public static Result execute(Param param) {
        return execute(param, false);
    }

    /**
     * 获取一个缓存/数据库的Sql对象
     *
     * @return
     */
    public static Sql getSql() {
        return getSql(false);
    }

    /**
     * 获取一个绕过缓存/数据库的Sql对象
     *
     * @return
     */
    public static Sql getSqlNoCache() {
        return getSql(true);
    }

    /**
     * 获取Sql引擎
     *
     * @param noCache
     * @return
     */
    private static Sql getSql(boolean noCache) {
        // inst() creates the thread's manager when none exists, so these calls always get a Sql.
        Sql sql = noCache ? BusinessManage.inst().getSqlNoCache() : BusinessManage.inst().getSql();
        return sql;
    }

    /**
     * 立即执行多条语句
     *
     * @param param
     */
    public static Result execute(Param param, boolean noCache) {
        // Unlike the VSql overload, this neither commits nor recovers. The Sql stays with the
        // thread's BusinessManage to be committed or rolled back when the thread finishes.
        Sql sql = getSql(noCache);
        Result result = sql.execute(param);
        // asInt defaults to 0, so a missing pageno counts as the first page. Only pageno 2 and
        // above skip the API details.
        if (param.datas.asInt("pageno") > 1) {
            if (param.datas.has("@api")) {
                result.put("api_info", "只有获取第一页数据的时候才会返回API信息！");
            }
            return result;
        }
        // The "@api" key in the request asks for the API description to be attached to the result.
        if (param.datas.has("@api")) {
            HttpMethods.API api = param.getAPI();
            if (api != null) {
                result.put("api", api.toMapInfo());
            }
        }
        return result;
    }

    /**
     * 立即执行
     *
     * @param vsql
     * @return
     */
    public static Result execute(VSql vsql) {
        return execute(vsql, false);
    }

    /**
     * 立即执行多条语句
     *
     * @param vsql
     */
    public static Result execute(VSql vsql, boolean noCache) {
        // Commits on success and rolls back only on BeeException. Recovery runs on every path,
        // including other runtime exceptions.
        Sql sql = getSql(noCache);
        try {
            Result result = sql.execute(vsql);
            sql.commit();
            return result;
        } catch (BeeException e) {
            sql.rollback();
            throw e;
        } finally {
            sql.recovery();
            sql = null;
        }
    }

    /**
     * 查询单一结果值
     *
     * @param param
     * @return
     */
    public static <T> T load(Param param) {
        return load(param, false);
    }

    /**
     * 查询单条记录
     *
     * @param <T>
     * @param param
     * @return
     */
    public static <T> T loadBean(Param param) {
        return loadBean(param.toVSql());
    }

    /**
     * 查询单条记录
     *
     * @param <T>
     * @param param
     * @param noCache
     * @return
     */
    public static <T> T loadBean(Param param, boolean noCache) {
        return loadBean(param.toVSql(), noCache);
    }

    /**
     * 执行一条SQL语句，返回单个Bean对象
     *
     * @param <T>
     * @param vsql
     * @return
     */
    public static <T> T loadBean(VSql vsql) {
        return loadBean(vsql, false);
    }

    /**
     * 使用VSql执行查询，返回单个Bean对象
     *
     * @param <T>
     * @param vsql
     * @param noCache
     * @return
     */
    public static <T> T loadBean(VSql vsql, boolean noCache) {
        // A read with no commit; it rolls back on BeeException and always recovers.
        Sql sql = getSql(noCache);
        try {
            T t = sql.loadBean(vsql);
            return t;
        } catch (BeeException e) {
            sql.rollback();
            throw e;
        } finally {
            sql.recovery();
            sql = null;
        }
    }

    /**
     * 查询多条记录，返回bean列表
     *
     * @param <T>
     * @param param
     * @return
     */
    public static <T> List<T> queryBeans(Param param) {
        return queryBeans(param.toVSql());
    }

    /**
     * 查询多条记录，返回bean列表
     *
     * @param <T>
     * @param param
     * @param noCache
     * @return
     */
    public static <T> List<T> queryBeans(Param param, boolean noCache) {
        return queryBeans(param.toVSql(), noCache);
    }

    /**
     * 查询多条记录，返回bean列表
     *
     * @param <T>
     * @param vsql
     * @return
     */
    public static <T> List<T> queryBeans(VSql vsql) {
        return queryBeans(vsql, false);
    }

    /**
     * 查询多条记录，返回bean列表
     *
     * @param <T>
     * @param vsql
     * @param noCache
     * @return
     */
    public static <T> List<T> queryBeans(VSql vsql, boolean noCache) {
        Sql sql = getSql(noCache);
        try {
            // Unlike the other readers, a BeeException here is rethrown without rollback; only
            // recovery runs.
            List<T> beans = sql.queryBeans(vsql);
            return beans;
        } catch (BeeException e) {
            throw e;
        } finally {
            sql.recovery();
            sql = null;
        }
    }

    /**
     * 执行一条SQL语句，返回第一条Table对象
     *
     * @param table
     * @param param
     * @return
     */
    public static <T extends CBase> T load(Class<T> table, RequestParam param) {
        // The table class must be registered in Tables with a qtable. Otherwise a BeeException is
        // thrown before any Sql is taken. The returned first value is cast unchecked to T.
        TableItem tableItem = Tables.getTableItem(table);
        if (tableItem == null || tableItem.qtable == null) {
            throw new BeeException("不支持查询操作，请在增加@TableName注解");
        }
        VSql vsql = tableItem.qtable.build(QEnum.Func.SELECT, param);
        return (T) load(vsql);
    }

    /**
     * 查询单一结果值
     *
     * @param param
     * @param noCache
     * @return
     */
    public static <T> T load(Param param, boolean noCache) {
        // The Param itself, not a built VSql, is handed to Sql.load.
        Sql sql = getSql(noCache);
        try {
            T t = sql.load(param);
            return t;
        } catch (BeeException e) {
            sql.rollback();
            throw e;
        } finally {
            sql.recovery();
            sql = null;
        }
    }

    /**
     * 执行一条SQL语句，返回第一个值
     *
     * @param vsql
     * @return
     */
    public static <T> T load(VSql vsql) {
        return load(vsql, false);
    }

    /**
     * 使用VSql执行查询，返回第一个值
     *
     * @param <T>
     * @param vsql
     * @param noCache
     * @return
     */
    public static <T> T load(VSql vsql, boolean noCache) {
        Sql sql = getSql(noCache);
        try {
            T t = sql.load(vsql);
            return t;
        } catch (BeeException e) {
            sql.rollback();
            throw e;
        } finally {
            sql.recovery();
            sql = null;
        }
    }

    /**
     * 查询多条记录，返回bean列表
     *
     * @param <T>
     * @param vsql
     * @return
     */
    public static <T> List<T> query(VSql vsql) {
        // Same as queryBeans(vsql), with the cache enabled.
        return queryBeans(vsql);
    }

    /**
     * 查询多条记录，返回指定VSql指定的Bean
     *
     * @param <T>
     * @param table
     * @param param
     * @return
     */
    public static <T extends CBase> List<T> query(Class<T> table, Param param) {
        return query(table, param, false);
    }

    
    /**
     * 执行一条SQL语句，返回Table对象列表
     * @param <T>
     * @param table
     * @param param
     * @return
     */
    public static <T extends CBase> List<T> query(Class<T> table,RequestParam param) {
        TableItem tableItem = Tables.getTableItem(table);
        if (tableItem == null || tableItem.qtable == null) {
            throw new BeeException("不支持查询操作，请在增加@TableName注解");
        }
        // Builds a QUERY rather than the SELECT used by load(Class, RequestParam).
        VSql vsql = tableItem.qtable.build(QEnum.Func.QUERY, param);
        return query(table, vsql);
    }
    
    /**
     * 查询多条记录，返回指定VSql指定的Bean
     *
     * @param <T>
     * @param table
     * @param param
     * @param noCache
     * @return
     */
    public static <T extends CBase> List<T> query(Class<T> table, Param param, boolean noCache) {
        return query(table, param.toVSql(), noCache);
    }

    /**
     * 执行一条SQL语句，返回Table对象列表
     *
     * @param clazz
     * @param vsql
     * @return
     */
    public static <T extends CBase> List<T> query(Class<T> clazz, VSql vsql) {
        return query(clazz, vsql, false);
    }

    /**
     * 执行一条SQL语句，返回Table对象列表
     */
    public static <T extends CBase> List<T> query(Class<T> clazz, VSql vsql, boolean noCache) {
        Sql sql = getSql(noCache);
        try {
            try {
                // If the first element's class name equals clazz's, the list is returned as is
                // with an unchecked cast. That check looks at the first element only.
                List<?> list = sql.query(vsql);
                if (list.size() > 0 && list.get(0).getClass().getName().equals(clazz.getName())) {
                    return (List<T>) list;
                }
                List<T> tables = new ArrayList<>();
                // Drains the source list from the front, so it is empty afterwards. CBase rows are
                // converted with cloneTable; any other row goes through Holder.newInstance and is
                // filled from its JSON form. An empty result gives a new empty list.
                while (list.size() != 0) {
                    Object item = list.remove(0);
                    if (item instanceof CBase) {
                        T tb = (T) ((CBase) item).cloneTable(clazz);
                        tables.add(tb);
                    } else {
                        T tb = Holder.newInstance(clazz);
                        tb.instance(Tool.Json.objToJson(item));
                        tables.add(tb);
                    }
                }
                return tables;
            } catch (BeeException e) {
                // The inner try only adds a rollback on BeeException. The outer finally recovers
                // the Sql on every path.
                sql.rollback();
                throw e;
            }
        } finally {
            sql.recovery();
            sql = null;
        }
    }

    /**
     * 根据对象内的值进行分组，按照fieldName属性值将重新分组
     *
     * @param list
     * @param fieldName
     * @return
     */
    public static <T> Map<String, List<T>> classify(List<T> list, String fieldName) {
        if (list == null) {
            return null;
        }
        Map<String, List<T>> map = new HashMap<>();
        for (T tb : list) {
            // Keys are the string form of the field value, read from a Map entry or a declared
            // field. A null value groups under "null". For example, rows with status 1, 1 and 2
            // give {"1":[a,b],"2":[c]}, with input order kept inside each group.
            String key = new StringBuilder().append(tb instanceof Map ? ((Map) tb).get(fieldName) : (Object) Tool.getDeclaredField(tb, fieldName)).toString();
            if (map.containsKey(key)) {
                map.get(key).add(tb);
            } else {
                List<T> tbs = new ArrayList<>();
                tbs.add(tb);
                map.put(key, tbs);
            }
        }
        return map;
    }

    /**
     * 根据对象内的值进行提取，将重新分组的值从新合并为Map
     *
     * @param list
     * @param fieldName
     * @return
     */
    public static <T> Map<Object, T> listToMap(List<T> list, String fieldName) {
        if (list == null) {
            return null;
        }
        Map<Object, T> map = new HashMap<>();
        for (T tb : list) {
            // Keys keep their raw value. When two items share a key, the later one replaces the
            // earlier.
            Object key = tb instanceof Map ? ((Map) tb).get(fieldName) : Tool.getDeclaredField(tb, fieldName);
            map.put(key, tb);
        }
        return map;
    }

}
