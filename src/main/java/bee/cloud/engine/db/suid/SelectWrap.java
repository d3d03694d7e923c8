/*
 * Builds a SELECT statement from chained calls and runs it through DBE. The calls fill instance
 * state: the field set, the join list, the condition, the ORDER BY buffer, the keyword map and the
 * union list. toString rebuilds the SQL text and the params list from that state on every call,
 * through unionSQL, and then appends any union queries. go, load and count take a VSql from the
 * inherited toVSql, set the function and output kind in its config, and hand it to DBE. fields()
 * calls reset first, so it starts a new query and drops anything set before it.
 */
package bee.cloud.engine.db.suid;

import bee.cloud.core.db.DBE;
import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.VSql;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.config.sqlmap.vsql.VConfig;
import bee.cloud.engine.config.sqlmap.vsql.VSqlWrap;
import bee.cloud.engine.db.DBType;
import bee.cloud.engine.db.cnd.CndFactory;
import bee.cloud.engine.db.core.CBase;
import bee.cloud.engine.db.core.Cnd;
import bee.cloud.engine.db.relation.TableItem;
import bee.cloud.engine.db.relation.Tables;
import bee.cloud.engine.db.siud.Select;
import bee.cloud.engine.util.Result;
import bee.tool.string.Format;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 查询语句对象包装
 * 
 */
public class SelectWrap<T extends CBase> extends SqlWrap<T> implements Select<T> {
    private String alias;
    /**
     * Selected column names, kept in a HashSet, so duplicates collapse and the SELECT list does
     * not keep the call order.
     */
    private Set<String> fields = new HashSet<>();
    private List<JoinWrap> joinTables = new ArrayList<>();
    private Cnd cnd;
    /**
     * ORDER BY terms joined by commas, appended by asc, desc and orderBy in call order.
     */
    private StringBuilder orderby = new StringBuilder();
    /**
     * Optional clause parts by key: "distinct" is a String, "groupby" a String[], "having" a Cnd,
     * and "limit" and "offset" are Integers. unionSQL casts each one back to that type, so a value
     * stored under a key must have the matching type.
     */
    private Map<String, Object> keywords = new HashMap<>();
    /**
     * Other queries whose text toString appends after this one, each preceded by UNION.
     */
    private List<Select<T>> unions = new ArrayList<>();

    public SelectWrap(Class<T> table) {
        super(table);
    }

    @Override
    protected void reset() {
        // Returns the builder to an empty query. fields() calls it at the start of a chain and
        // go(boolean) calls it after running.
        alias = null;
        fields.clear();
        tableName = null;
        joinTables.clear();
        cnd = null;
        orderby = new StringBuilder();
        keywords.clear();
        super.reset();
    }

    @Override
    public Select<T> fields(String... fields) {
        reset();
        keywords = new HashMap<>();
        // A leading "distinct" in any case becomes the DISTINCT keyword. Its slot is set to null
        // so formatFields skips it, which changes the caller's array. For example,
        // fields("distinct","name") selects DISTINCT name.
        if (fields != null && fields.length > 0 && "distinct".equalsIgnoreCase(fields[0])) {
            keywords.put("distinct", " DISTINCT ");
            fields[0] = null;
        }
        fields = formatFields(fields);
        // An empty result leaves the set empty, and unionSQL then selects * or alias.*.
        this.fields = fields.length == 0 ? new HashSet<>() : new HashSet<>(Arrays.asList(fields));
        return this;
    }

    @Override
    public Select<T> from(Select select, String alias) {
        return null;
    }

    @Override
    public <E extends CBase> Join join(Class<E> table, String... fields) {
        // Each join variant creates a JoinWrap with its join keyword and adds it to joinTables.
        // Call order is the order of the JOIN clauses. The JoinWrap is returned so as, on or using
        // can be set on it, and on and using return this select.
        JoinWrap join = new JoinWrap(this, table, " JOIN ", fields);
        joinTables.add(join);
        return join;
    }

    @Override
    public Join join(Select select, String... fields) {
        // The subquery's SQL text and params are captured here, when join is called, so later
        // changes to that subquery are not seen.
        JoinWrap join = new JoinWrap(this, select, " JOIN ", fields);
        joinTables.add(join);
        return join;
    }

    @Override
    public Join join(String tableName, String... fields) {
        JoinWrap join = new JoinWrap(this, tableName, " JOIN ", fields);
        joinTables.add(join);
        return join;
    }

    @Override
    public <E extends CBase> Join leftJoin(Class<E> table, String... fields) {
        JoinWrap join = new JoinWrap(this, table, " LEFT JOIN ", fields);
        joinTables.add(join);
        return join;
    }

    @Override
    public Join leftJoin(Select select, String... fields) {
        JoinWrap join = new JoinWrap(this, select, " LEFT JOIN ", fields);
        joinTables.add(join);
        return join;
    }

    @Override
    public Join leftJoin(String tableName, String... fields) {
        JoinWrap join = new JoinWrap(this, tableName, " LEFT JOIN ", fields);
        joinTables.add(join);
        return join;
    }

    @Override
    public <E extends CBase> Join rightJoin(Class<E> table, String... fields) {
        JoinWrap join = new JoinWrap(this, table, " RIGHT JOIN ", fields);
        joinTables.add(join);
        return join;
    }

    @Override
    public Join rightJoin(Select select, String... fields) {
        JoinWrap join = new JoinWrap(this, select, " RIGHT JOIN ", fields);
        joinTables.add(join);
        return join;
    }

    @Override
    public Join rightJoin(String tableName, String... fields) {
        JoinWrap join = new JoinWrap(this, tableName, " RIGHT JOIN ", fields);
        joinTables.add(join);
        return join;
    }

    @Override
    public <E extends CBase> Join innerJoin(Class<E> table, String... fields) {
        JoinWrap join = new JoinWrap(this, table, " INNER JOIN ", fields);
        joinTables.add(join);
        return join;
    }

    @Override
    public Join innerJoin(Select select, String... fields) {
        JoinWrap join = new JoinWrap(this, select, " INNER JOIN ", fields);
        joinTables.add(join);
        return join;
    }

    @Override
    public Join innerJoin(String tableName, String... fields) {
        JoinWrap join = new JoinWrap(this, tableName, " INNER JOIN ", fields);
        joinTables.add(join);
        return join;
    }

    @Override
    public <E extends CBase> Join outerJoin(Class<E> table, String... fields) {
        JoinWrap join = new JoinWrap(this, table, " OUTER JOIN ", fields);
        joinTables.add(join);
        return join;
    }

    @Override
    public Join outerJoin(Select select, String... fields) {
        JoinWrap join = new JoinWrap(this, select, " OUTER JOIN ", fields);
        joinTables.add(join);
        return join;
    }

    @Override
    public Join outerJoin(String tableName, String... fields) {
        JoinWrap join = new JoinWrap(this, tableName, " OUTER JOIN ", fields);
        joinTables.add(join);
        return join;
    }

    @Override
    public Cnd getCnd() {
        return cnd;
    }

    @Override
    public Select<T> where(Cnd cnd) {
        // A second where call ANDs into the existing condition. Only the first call stores it and
        // links it to this statement through setBSql.
        if (this.cnd != null) {
            this.cnd.and(cnd);
        } else {
            this.cnd = cnd;
            this.cnd.setBSql(this);
        }
        return this;
    }

    @Override
    public Cnd where(String key, Cnd.Operator operator, Object value) {
        // Returns the Cnd rather than the Select, so the caller can keep chaining conditions onto
        // it.
        if (this.cnd != null) {
            this.cnd.and(key, operator, value);
        } else {
            Cnd c = CndFactory.getCnd(datatype, key, operator, value);
            this.cnd = c;
            this.cnd.setBSql(this);
        }
        return this.cnd;
    }

    @Override
    public Select<T> asc(String... fields) {
        // Names pass through formatFields, so names that contain a space are dropped. For example,
        // asc("a","b") followed by desc("c") builds "a ASC ,b ASC ,c DESC ".
        fields = formatFields(fields);
        String[] ss = fields;
        int length = fields.length;

        for (int i = 0; i < length; ++i) {
            String s = ss[i];
            this.orderby.append(this.orderby.length() > 0 ? "," : "");
            this.orderby.append(s).append(" ASC ");
        }
        return this;
    }

    @Override
    public Select<T> desc(String... fields) {
        fields = formatFields(fields);
        String[] ss = fields;
        int length = fields.length;
        for (int i = 0; i < length; ++i) {
            String s = ss[i];
            this.orderby.append(this.orderby.length() > 0 ? "," : "");
            this.orderby.append(s).append(" DESC ");
        }
        return this;
    }

    @Override
    public Select<T> orderBy(String orderby) {
        // Raw text is appended unchecked, and null or empty input is ignored.
        if (Format.noEmpty(orderby)) {
            if (this.orderby == null) {
                this.orderby = new StringBuilder();
            }
            this.orderby.append(this.orderby.length() > 0 ? "," : "");
            this.orderby.append(orderby);
        }
        return this;
    }

    @Override
    public Select<T> as(String alias) {
        // Plain field names already set get the alias as a prefix, while names that contain "." or
        // "(" stay as they are. For example, fields("id","count(x)").as("u") gives u.id and
        // count(x).
        this.alias = alias;
        if (fields != null && fields.size() > 0) {
            Set<String> temp = new HashSet<>();
            for (String field : fields) {
                if (!field.contains(".") && !field.contains("(")) {
                    temp.add(alias + "." + field);
                } else {
                    temp.add(field);
                }
            }
            fields = temp;
            return this;
        }
        return this;
    }

    @Override
    public Select<T> groupBy(String... fields) {
        fields = formatFields(fields);
        // A later groupBy call replaces the earlier array.
        keywords.put("groupby", fields);
        return this;
    }

    @Override
    public Select<T> having(Cnd condition) {
        // Printed after GROUP BY, and its params are collected after the WHERE params.
        keywords.put("having", condition);
        return this;
    }

    @Override
    public Select<T> limit(int count) {
        // Paging happens only when limit is set. An offset on its own adds nothing.
        keywords.put("limit", count);
        return this;
    }

    @Override
    public Select<T> offset(int start) {
        // The MySQL and common paths read offset as a 1-based page number with limit rows per
        // page.
        keywords.put("offset", start);
        return this;
    }

    @Override
    public Select<T> setSplitValue(String value) {
        splitValue = value;
        return this;
    }

    @Override
    public Select<T> setRequestParam(RequestParam param) {
        rparam = param;
        return this;
    }

    @Override
    public int count() {
        // limit is taken out while the SQL is built, so the count covers every row, and is put
        // back afterwards so the builder's paging is unchanged.
        Object limit = keywords.remove("limit");
        VSql vsql = toVSql();
        if (limit != null) {
            keywords.put("limit", limit);
        }
        VSqlWrap vw = (VSqlWrap) vsql;
        VConfig config = vw.getConfig();
        config.func = QEnum.Func.COUNT;
        config.qout = QEnum.QOut.LONG;
        // the rows of the query are counted, not read
        config.sql = new StringBuilder("SELECT COUNT(1) FROM (").append(config.sql).append(") t_count");
        Result result = DBE.execute(vsql);
        // The count is read as a single value, then turned into an int.
        return ((Number) result.get(null)).intValue();
    }

    @Override
    public List<T> go() {
        return go(false);
    }

    @Override
    public List<T> go(boolean isReset) {
        // Runs as a list query and always resets afterwards, so the same chain cannot run a second
        // time.
        VSql vsql = toVSql();
        VSqlWrap vw = (VSqlWrap) vsql;
        VConfig config = vw.getConfig();
        config.func = QEnum.Func.QUERY;
        config.qout = QEnum.QOut.LIST;
        List<T> query = DBE.query(vsql);
        reset();
        return query;
    }

    @Override
    public String toString() {
        // unionSQL rebuilds sql and params first. Each union's text then follows "UNION", and its
        // params are added to the list getParams returns.
        unionSQL();
        StringBuffer sb = new StringBuffer(sql.toString());
        if (!unions.isEmpty()) {
            for (Select s : unions) {
                sb.append("\n" + "UNION" + "\n");
                sb.append(s.toString());
                getParams().addAll(s.getParams());
            }
        }
        return sb.toString();
    }

    private void unionCommonSql() {
        // Defaults are limit 20 and page 1. Limit 20 with offset 3 gives LIMIT 20 OFFSET 40, and
        // offset 0 gives OFFSET 0, the same as page 1.
        int limit = keywords.containsKey("limit") ? (int) keywords.get("limit") : 20;
        int offset = keywords.containsKey("offset") ? (int) keywords.get("offset") : 1;
        sql.append(" LIMIT ").append(limit);
        if (offset != 0) {
            sql.append(" OFFSET ").append(limit * (offset - 1));
        } else {
            sql.append(" OFFSET ").append(0);
        }
    }

    private void unionMYSql() {
        // Uses the LIMIT skip,count form. Limit 20 with offset 3 gives LIMIT 40,20, and offset 0
        // gives LIMIT 20.
        int limit = keywords.containsKey("limit") ? (int) keywords.get("limit") : 20;
        int offset = keywords.containsKey("offset") ? (int) keywords.get("offset") : 1;
        sql.append(" LIMIT ");
        if (offset != 0) {
            sql.append(limit * (offset - 1)).append(",").append(limit);
        } else {
            sql.append(limit);
        }
    }

    /**
     * Wraps the query in two ROWNUM layers to get one page. For example, limit 20, offset 3 keeps
     * rn_rn in 41..60. Offset 0 is treated like page 1.
     */
    private void unionOracleSql() {
        int limit = keywords.containsKey("limit") ? (int) keywords.get("limit") : 20;
        int offset = keywords.containsKey("offset") ? (int) keywords.get("offset") : 1;
        if (offset == 0) {
            offset = 1;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM (");
        sb.append(" SELECT limit_limit.*,ROWNUM AS rn_rn FROM (").append(sql).append(") limit_limit");
        sb.append(" WHERE ROWNUM").append("<=").append(limit * offset);
        sb.append(")").append(" WHERE rn_rn").append(">").append((limit * (offset - 1)));
        // sql is replaced by the wrapped text. This runs last, after ORDER BY is appended, so rows
        // are sorted before ROWNUM numbers them.
        sql = sb;
    }

    private void unionSQL() {
        this.unionSQL(false);
    }

    /**
     * isCount leaves out ORDER BY, and the no-argument form passes false.
     */
    private void unionSQL(boolean isCount) {
        // Params are collected in the same order the placeholders appear: joins first, then
        // WHERE, then HAVING.
        params.clear();
        sql = new StringBuilder("SELECT ");
        if (keywords.containsKey("distinct")) {
            sql.append(keywords.get("distinct")).append(" ");
        }
        Set<String> joinFields = new HashSet<>();
        // For a USING join, alias.using in the main field list is swapped for the bare column
        // name. In a join's own field list, the using column stays bare and the other fields get
        // the join alias as a prefix when one is set.
        for (JoinWrap join : joinTables) {
            if (Format.noEmpty(this.alias) && this.fields.contains(this.alias + "." + join.using)) {
                this.fields.remove(this.alias + "." + join.using);
                this.fields.add(join.using);
            }
            if (join.fields != null && join.fields.size() > 0) {
                Set<String> fields = join.fields;
                for (String field : fields) {
                    if (field.equals(join.using)) {
                        joinFields.add(join.using);
                    } else {
                        if (Format.noEmpty(join.alias)) {
                            joinFields.add(join.alias + "." + field);
                        } else {
                            joinFields.add(field);
                        }
                    }
                }
            }
        }
        // With no fields, the result is * or alias.*, and join fields still follow, for example
        // "u.*,o.total".
        if (this.fields.isEmpty()) {
            sql.append(Format.noEmpty(this.alias) ? this.alias + ".*" : "*");
        } else {
            sql.append(Format.arrToStr(this.fields.toArray()));
        }
        if (joinTables != null && joinTables.size() > 0 && joinFields.size() > 0) {
            sql.append(",").append(Format.arrToStr(joinFields.toArray()));
        }
        String tbname = tableName;
        // For a split table with a non-empty splitValue, the suffix from split.toValue is added to
        // the table name.
        if (tbItem.qtable.split != null && Format.noEmpty(splitValue)) {
            tbname += tbItem.qtable.split.toValue(splitValue);
        }
        sql.append(" FROM ").append(tbname);
        if (Format.noEmpty(this.alias)) {
            sql.append(" ").append(this.alias);
        }
        for (JoinWrap join : joinTables) {
            sql.append(join);
            params.addAll(join.tableParams);
            // The subquery params of a join come first. ON params are added only when there is no
            // USING column, matching JoinWrap.toString, which prints ON only in that case.
            if (join.using == null && join.cnd != null) {
                params.addAll(join.cnd.getParams());
            }
        }
        if (this.cnd != null) {
            sql.append(" WHERE").append(this.cnd);
            params.addAll(this.cnd.getParams());
        }
        if (this.keywords.containsKey("groupby")) {
            sql.append(" GROUP BY ")
                    .append(Format.arrToStr(((String[]) this.keywords.get("groupby"))));
        }
        if (this.keywords.containsKey("having")) {
            sql.append(" HAVING ").append(this.keywords.get("having"));
            params.addAll(((Cnd) this.keywords.get("having")).getParams());
        }
        if (this.orderby != null && this.orderby.length() > 0 && !isCount) {
            sql.append(" ORDER BY ").append(this.orderby);
        }
        if (keywords.containsKey("limit")) {
            if (DBType.ORACLE.equals(datatype)) {
                unionOracleSql();
            } else if (DBType.MYSQL.equals(datatype)) {
                unionMYSql();
            } else {
                unionCommonSql();
            }
        }
    }

    /**
     * One JOIN clause. It holds the target table text, an alias, the ON condition or USING column,
     * and the fields it adds to the select list. unionSQL prints it through toString when it
     * appends the join.
     */
    private class JoinWrap<T extends CBase> implements Join<T> {
        private SelectWrap<T> select;
        private String table;
        private Class<T> tableClass;
        private String joinType;
        private Set<String> fields;

        private JoinWrap(SelectWrap<T> select, Class<T> table, String joinType, String... fields) {
            this.select = select;
            // For an entity class, the table name comes from its TableItem.
            TableItem tbItem = Tables.getTableItem(table);
            this.table = tbItem.name;
            this.tableClass = table;
            this.joinType = joinType;
            init(table, fields);
        }

        private JoinWrap(SelectWrap<T> select, Select<T> table, String joinType, String... fields) {
            this.select = select;
            this.table = table.toString();
            tableParams.addAll(table.getParams());
            this.tableClass = null;
            this.joinType = joinType;
            init(null, fields);
        }

        private JoinWrap(SelectWrap<T> select, String table, String joinType, String... fields) {
            this.select = select;
            this.table = table;
            this.tableClass = null;
            this.joinType = joinType;
            init(null, fields);
        }

        @Override
        public Join<T> as(String alias) {
            // The alias is printed after the table and used to prefix this join's fields in the
            // select list.
            this.alias = alias;
            return this;
        }

        @Override
        public Select<T> on(Cnd cnd) {
            // Repeated on calls AND together. Returns the owning select so the chain can continue.
            if (this.cnd != null) {
                this.cnd.and(cnd);
            } else {
                this.cnd = cnd;
            }
            return select;
        }

        @Override
        public Select<T> on(String key, Cnd.Operator operator, Object value) {
            if (this.cnd != null) {
                this.cnd.and(key, operator, value);
            } else {
                // The condition is built with the outer select's database type.
                this.cnd = CndFactory.getCnd(datatype, key, operator, value);
            }
            return select;
        }

        @Override
        public Select<T> using(String key) {
            using = key;
            return select;
        }

        /**
         * For an entity class with no fields, this.fields stays null, so the join adds no columns.
         * Table-name and subquery joins get a set, which may be empty.
         */
        private void init(Class<T> table, String... fields) {
            fields = formatFields(fields);
            if (table == null) {
                this.fields = new HashSet<>(Arrays.asList(fields));
            } else {
                if (fields.length > 0) {
                    this.fields = new HashSet<>(Arrays.asList(fields));
                }
            }
        }


        private StringBuilder sql = null;
        private String alias;
        private Cnd cnd;
        private String using;
        private List<Object> tableParams = new ArrayList<>();

        @Override
        public String toString() {
            sql = new StringBuilder();
            sql.append(joinType);
            // Table text that contains a space, such as a subquery, is wrapped in parentheses,
            // while a plain name is printed as is.
            if (table.indexOf(" ") >= 0) {
                sql.append("(").append(table).append(")");
            } else {
                sql.append(table);
            }
            if (Format.noEmpty(alias)) {
                sql.append(" " + alias);
            }
            if (using != null) {
                sql.append(" USING(").append(using).append(")");
            } else {
                sql.append(" ON(").append(cnd).append(")");
            }
            return sql.toString();
        }
    }

    @Override
    public T load() {
        // Loads a single row as a map, and does not reset afterwards, unlike go.
        VSql vsql = toVSql();
        VSqlWrap vw = (VSqlWrap) vsql;
        VConfig config = vw.getConfig();
        config.func = QEnum.Func.SELECT;
        config.qout = QEnum.QOut.MAP;
        T bean = (T) DBE.load(vsql);
        return bean;
    }

    @Override
    public List<Object> getParams() {
        // Without a where condition, the collected params are returned.
        return this.cnd != null ? this.cnd.getParams() : params;
    }

    @Override
    public Select<T> union(Select<T> select) {
        // The select is stored as given, and its text is taken when this select's toString runs.
        unions.add(select);
        return this;
    }

    /**
     * Trims each entry and drops null, blank and space-containing entries. Commas inside an entry
     * split it, and repeated commas collapse. For example, {" a ", null, "b c", "d,,e"} gives
     * {"a","d","e"}.
     */
    public String[] formatFields(String... fields) {
        if (fields == null || fields.length == 0) {
            return new String[0];
        }
        StringBuilder sb = new StringBuilder();
        for (String field : fields) {
            if (field != null) {
                if (!"".equals(field.trim())) {
                    if (field.trim().indexOf(" ") < 0) {
                        sb.append(",").append(field.trim());
                    }
                }
            }
        }
        return (sb.length() > 0 ? sb.substring(1).replaceAll(",+", ",").split(",") : new String[0]);
    }
}
