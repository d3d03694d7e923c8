/*
 * Turns a configured table plus request data into an SQL statement object by filling placeholders
 * in a template held in `sql`. A concrete subclass supplies `build`, which returns an inner Build.
 * Build copies the template and replaces the table, order-by, page-size, field-list, join and
 * where placeholders in a fixed order. It reads every request value under keys prefixed with
 * `getName()` plus a dot, and wraps the finished VConfig in a VSqlWrap. RBuild reuses the same
 * steps as a relation wrapper whose request data and extra joins are supplied from outside before
 * `toVsql` runs.
 */
package bee.cloud.engine.config.sqlmap;

import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.VSql;
import bee.cloud.engine.config.sqlmap.vsql.VConfig;
import bee.cloud.engine.config.sqlmap.vsql.VSqlWrap;
import bee.cloud.engine.db.pool.ConnectionPoolFactory;
import bee.lang.Bit;
import bee.tool.Tool;
import bee.tool.string.Format;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implements the Relation contract for a single queried table, and leaves only the choice of Build
 * subclass to concrete subclasses.
 */
abstract public class Tblation implements Relation {

    /**
     * The table whose columns, primary key and split field drive every SQL placeholder; it is
     * aliased `a` in the generated fields, where clause and order-by.
     */
    public final QTable table;
    /**
     * Resolved once from the table's datasource when the object is constructed.
     */
    public final String dbtype;
    protected String alias;
    /**
     * SQL template copied into each Build; `#table#`, `#orderby#`, `#orderbyfields#`,
     * `#pagesize#`, `#fields#`, `#leftjoin#`, `#where#` and `#distinct#` in it are replaced during
     * `Build.build`.
     */
    protected String sql;
    private String title;
    /** 关联定义（新版关联类使用） */
    protected final Relation.Link link;
    /**
     * Builds a plain table relation without a link definition, so `getLinkField` returns null for
     * it.
     */
    public Tblation(QTable table) {
        super();
        this.table = table;
        this.link = null;
        this.dbtype = ConnectionPoolFactory.getDatabaseType(this.table.datasource);
    }

    /**
     * 按关联定义构建：查询的表为子表，没有子表时（子表查父表）为父表
     */
    public Tblation(Relation.Link link) {
        super();
        this.link = link;
        // When the link has a children table, that table is queried; when it does not, the parent
        // table is used instead, and the alias still comes from the link.
        this.table = link.getChildrenTable() != null ? link.getChildrenTable() : link.getParentTable();
        this.alias = link.getAlias();
        this.dbtype = ConnectionPoolFactory.getDatabaseType(this.table.datasource);
    }

    @Override
    public QTable getTable() {
        return this.table;
    }

    @Override
    public Relation.Link getLink() {
        return this.link;
    }

    /**
     * 当前表为父表时返回父表关联字段，否则返回子表关联字段
     */
    @Override
    public String getLinkField(QTable qtable) {
        // Example: with a link whose parent is P and child is C, passing P returns the parent
        // field and passing C returns the children field; a null or unrelated table also falls
        // through to the children field.
        if (this.link == null) {
            return null;
        }
        // When the link's parent and children tables are the same table, this test fails, so the
        // children field is returned.
        if (qtable != null && qtable.equals(this.link.getParentTable()) && !qtable.equals(this.link.getChildrenTable())) {
            return this.link.getParentField();
        }
        return this.link.getChildrenField();
    }

    @Override
    public String getTitle() {
        // Falls back to the table's description until `setTitle` gives an explicit title.
        if(this.title == null){
            return this.table.describe;
        }
        return this.title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }
    
    @Override
    public VSql toVsql(RequestParam datas){
        // The concrete subclass chooses the Build type; a new Build is made per call, so each call
        // starts from the unmodified template.
        Tblation.Build b = this.build(datas);
        try{
            return b.build();
        }finally{
            b = null;
        }
    }

    public QTable getLTable() {
        return null;
    }

    @Override
    public Object getObject() {
        return this.table;
    }

    @Override
    public String getName() {
        // A table name that matches the Hanzi pattern is used as-is; otherwise the name is taken
        // from the alias and sqlmap id through `Tool.Value.toSingle`. Request keys such as
        // `<name>.fields` and `<name>.orderby` depend on this value, so changing it changes which
        // request entries are read.
        if(Tool.Pinyin.HANZI_PATTERN.matcher(this.table.name).find()) {
            return this.table.name;
        }
        return Tool.Value.toSingle(this.alias,this.table.sqlmapId);
    }

    @Override
    public String getKey() {
        return this.table.sqlmapId;
    }

    @Override
    public String getChildrenField() {
        // Null when the table has no primary key.
        return this.table.pk != null ? this.table.pk.name : null;
    }

    @Override
    public boolean isTree(){
        return false;
    }

    /**
     * Called by `toVsql`; the Build returned must be new and carry the request data that `build()`
     * will read.
     */
    protected abstract Build build(RequestParam data);

    /**
     * Holds the per-call state: the working SQL text, the set of left joins, and the VConfig that
     * is finally wrapped as the VSql.
     */
    abstract class Build {
        protected final VConfig config = new VConfig();  
        /**
         * Starts as a copy of the template and is rewritten in place by each step of `build()`;
         * nothing restores it afterwards.
         */
        protected String nsql;
        /**
         * A set, so a join clause produced twice is emitted only once; iteration order of the
         * HashSet decides the order of join clauses in the SQL.
         */
        Set<String> leftjoin;
        Build(RequestParam data) {
            super();
            this.nsql = Tblation.this.sql;
            this.leftjoin = new HashSet<>();
            this.config.dsname = Tblation.this.table.datasource;
            this.config.data = data;
            this.config.table = Tblation.this.table;
            // The primary key name is null when the table has none.
            this.config.pk = Tblation.this.table.pk != null ? Tblation.this.table.pk.name : null;
        }

        protected VSql build() {
            // When the split field is not given directly, the value stored under
            // `<name>.<splitfield>` is copied to the bare split name before the table's real name
            // is resolved from the data.
            if(Tblation.this.table.split != null && !this.config.data.has(Tblation.this.table.split.name)) {
                this.config.data.put(Tblation.this.table.split.name,this.config.data.asObject(Tblation.this.getName() + "." + Tblation.this.table.split.name));
            }
            // The steps below run in order: initFields must run before `#leftjoin#` is replaced
            // because it fills `leftjoin`, and initWhere runs last so its parameters follow any
            // added by joins.
            this.nsql = this.nsql.replace("#table#",Tblation.this.table.getRealName(this.config.data));
            // Order-by values are computed from `<name>.orderby`; both placeholders become empty
            // strings when no valid field is given.
            this.nsql = this.nsql.replaceAll("#orderby#",this.getOrderby())
                                 .replaceAll("#orderbyfields#",this.getOrderbyFields());
            // The page size is read from `<name>.pagesize` and falls back to 1.
            int pagesize = this.config.data.asInt(Tblation.this.getName() + ".pagesize",1);
            this.nsql = this.nsql.replace("#pagesize#",pagesize + "");
            this.initFields();
            final StringBuffer sbJoin = new StringBuffer();
            this.leftjoin.forEach(join -> {
                sbJoin.append(" ").append(join).append(" ");
            });
            this.nsql = this.nsql.replace("#leftjoin#",sbJoin);
            // Marks the config as joined whenever at least one join clause was added, either by
            // initFields or by `RBuild.addJoin`.
            this.config.isJoin = sbJoin.length() > 0;
            this.initWhere();
            // `#distinct#` is always removed here.
            this.nsql = this.nsql.replace("#distinct#","");
            // Collapses all whitespace runs to single spaces, so placeholders that became empty
            // leave no gaps.
            this.config.sql = new StringBuilder(this.nsql.trim().replaceAll("\\s+", " "));
            return new VSqlWrap(this.config);
        }

        protected void initFields() {
            StringBuilder sbFields = new StringBuilder();
            // Tree relations read the unprefixed `fields` key; all others read `<name>.fields`.
            String tmpFields = Tblation.this.isTree() ? this.config.data.asText("fields") : this.config.data.asText(Tblation.this.getName()+".fields");
            // a tree's children carry their link field, as children relations do
            if(Tblation.this.isTree() && Format.noEmpty(tmpFields)){
                tmpFields += "," + Tblation.this.getParentField();
            }
            if(Format.noEmpty(tmpFields)){
                // Keys of the map name related objects; a null key stands for this table's own
                // fields.
                Map<String,QTool.OField> mfields = QTool.toFields(tmpFields,Tblation.this.table);
                int i = 1;
                for(Map.Entry<String,QTool.OField> entry : mfields.entrySet()){
                    String oname = entry.getKey();
                    QTool.OField ofield = entry.getValue();
                    // The dictionary map is created lazily, so it stays null when no fields were
                    // requested.
                    if(this.config.dics == null) {
                        this.config.dics = new HashMap<>();
                    }
                    // Dictionaries are merged before the tree check below, so a skipped tree field
                    // still contributes its dictionaries.
                    this.config.dics.putAll(ofield.dics);
                    // a tree relation pointing back to this table needs no join
                    if(oname != null && ofield.rel instanceof RTree && Tblation.this.table.equals(ofield.rel.getObject())) {
                        continue;
                    }
                    if(sbFields.length() > 0) {
                        sbFields.append(",");
                    }
                    // Own-table fields get the prefix `a`, matching the alias used in the where
                    // and order-by clauses.
                    if(oname == null){
                        ofield.setPrefix("a");
                        sbFields.append(ofield.getFields());
                        continue;
                    }else{
                        // Each related object gets the next alias in iteration order, for example
                        // t1 then t2; a skipped tree entry consumes no number.
                        String bm = "t" + (i++);
                        ofield.setPrefix(bm);
                        sbFields.append(ofield.getFields());
                        // Joins the related table on the shared foreign-key column with USING, so
                        // both tables must have a column of that name.
                        this.leftjoin.add(new StringBuilder("left join ").append(ofield.tbname).append(" ").append(bm).append(" using(").append(ofield.fk).append(")").toString());
                    }
                }
            } else {
                // No requested fields selects every column of the main table.
                sbFields.append("a.*");
            }
            this.nsql = this.nsql.replace("#fields#",sbFields);
            sbFields.setLength(0);
            sbFields = null;
        }

        protected void initWhere() {
            // Conditions are generated only for columns declared on the table; request keys naming
            // unknown columns are ignored.
            Set<String> lkeys = Tblation.this.table.fields.keySet();
            StringBuilder swhere = new StringBuilder();
            for(String k : lkeys){
                String key = k;
                QTable.QField field = Tblation.this.table.fields.get(key);
                if(field == null) {
                    continue;
                }
                // String.valueOf keeps a null name from failing and yields the key `null.<field>`
                // instead.
                String dtkey = new StringBuilder(String.valueOf(Tblation.this.getName())).append(".").append(key).toString();
                if(!this.config.data.has(dtkey)) {
                    continue;
                }
                this.config.whereParams.add(key);
                Object value = this.config.data.asObject(dtkey);
                // Array values are flattened to a string with `Format.arrToStr` before `toWhere`
                // receives them; null stays null.
                String nvalue = value == null ? null : value.getClass().isArray() ? Format.arrToStr((Object[])value) : value.toString();
                swhere.append(swhere.length() > 0 ? " AND " : " ");
                // `toWhere` builds the condition against alias `a` and appends its bind values to
                // `config.params`, keeping them in clause order.
                swhere.append(field.toWhere(nvalue,this.config.params,"a"));
                this.config.whereParams.add(field.name);
            }
            // With no matching request keys the placeholder becomes empty and no WHERE is emitted.
            this.nsql = this.nsql.replace("#where#",swhere.length() > 0 ? "WHERE " + swhere : "");
            swhere.setLength(0);
            swhere = null;
        }

        /**
         * Parses condition syntax itself instead of delegating to `QField.toWhere`: a leading `!`
         * negates, `[` or `(` opens an inclusive or exclusive lower bound, and `]` or `)` closes
         * an inclusive or exclusive upper bound.
         */
        protected void initWhere1() {
            Set<String> lkeys = Tblation.this.table.fields.keySet();
            StringBuilder swhere = new StringBuilder();
            for(String k : lkeys){
                String key = k;
                QTable.QField field = Tblation.this.table.fields.get(key);
                if(field == null) {
                    continue;
                }
                String dtkey = new StringBuilder(String.valueOf(Tblation.this.getName())).append(".").append(key).toString();
                if(!this.config.data.has(dtkey)) {
                    continue;
                }
                this.config.whereParams.add(key);
                Object ovalue = this.config.data.asObject(dtkey);
                // An array value always becomes an IN list with one `?` per element, whatever the
                // column type.
                if(ovalue instanceof Object[]){
                    Object[] vs = (Object[])ovalue;
                    String sv = "";
                    for(int i = 0;i < vs.length;i++){
                        sv += (i > 0 ? "," : "") + "?";
                        this.config.params.add((Object)vs[i]);
                    }
                    swhere.append(swhere.length() > 0 ? " AND " : " ").append("a.").append(key).append(" IN(").append(sv).append(")");
                }else {
                    String value = this.config.data.asText(dtkey);
                    Object v;
                    boolean noeq = value != null && value.indexOf("!") == 0;
                    if(noeq) {
                        value = value.substring(1);
                    }
                    // "[" / "(" and "]" / ")" mark inclusive / exclusive range bounds
                    String sop = value.startsWith("[") ? ">=" : value.startsWith("(") ? ">" : null;
                    String eop = value.endsWith("]") ? "<=" : (value.endsWith(")") ? "<" : null);
                    // Example: `!(10,20]` drops the `!` to give `(10,20]`, sets sop to `>` and eop
                    // to `<=`, and leaves `10,20` to be parsed.
                    value = value.substring(sop == null ? 0 : 1,eop == null ? value.length() : value.length() - 1);
                    if(field.qtype != null && field.qtype.isNumber()) {
                        Object[] vs = field.toArrayValue(value);
                        swhere.append(swhere.length() > 0 ? " AND " : " ");
                        // A single value is an equality test, or an inequality when `!` was given.
                        if(vs.length == 1){
                            swhere.append("a.").append(key).append(noeq?"!=":"=").append("?");
                            this.config.params.add((Object)vs[0]);
                        } else if(vs.length == 2 && sop != null && eop != null){
                            swhere.append("a.").append(key).append(sop).append((Object)vs[0])
                                    .append(" AND ")
                                    .append("a.").append(key).append(eop).append((Object)vs[1]);
                            this.config.params.add((Object)vs[0]);
                            this.config.params.add((Object)vs[1]);
                        }else{
                            // More than two values, or two values without both bounds, become an
                            // IN list.
                            String sv = "";
                            for(int i = 0;i < vs.length;i++){
                                sv += (i > 0 ? "," : "") + "?";
                                this.config.params.add((Object)vs[i]);
                            }
                            swhere.append("a.").append(key).append(" IN(").append(sv).append(")");
                        }
                    }else if(field.qtype != null && field.qtype.isDatetime()) {
                        Object[] vs = null;
                        // Without any bracket, or with fewer than 10 characters, the value is
                        // expanded by `QTool.toInterval`, and a two-value result is treated as an
                        // inclusive range.
                        if(sop == null && eop == null || value.length() < 10) {
                            String tmpVal = QTool.toInterval(value);
                            vs = field.toArrayValue(tmpVal);
                            if(vs.length == 2){
                                sop = ">=";
                                eop = "<=";
                            }
                        }else{
                            vs = new Object[]{field.toValue(value)};
                        }
                        swhere.append(swhere.length() > 0 ? " AND " : " ");
                        if(vs.length == 1){
                            swhere.append(new StringBuilder("a.").append(key).toString()).append("=?");
                            this.config.params.add((Object)vs[0]);
                        } else if(vs.length == 2){
                            // A missing start operator defaults to `>` and a missing end operator
                            // to `<=`.
                            swhere.append(new StringBuilder("a.").append(key).toString())
                                    .append(sop == null ? ">" : sop)
                                    .append("?")
                                    .append(" AND ")
                                    .append(new StringBuilder("a.").append(key).toString())
                                    .append(eop == null ? "<=" : eop)
                                    .append("?");
                            this.config.params.add((Object)vs[0]);
                            this.config.params.add((Object)vs[1]);
                        }else{
                            String sv = "";
                            for(int i = 0;i < vs.length;i++){
                                sv += (i > 0 ? "," : "") + "?";
                                this.config.params.add((Object)vs[i]);
                            }
                            swhere.append(new StringBuilder("a.").append(key).toString()).append(" IN(").append(sv).append(")");
                        }
                    }else if(field.qtype != null && field.qtype.isBytes()) {
                        swhere.append(swhere.length() > 0 ? " AND " : " ");
                        // Byte-flag columns match when the row's value shares any bit with the
                        // given mask; `!` wraps the test in NOT.
                        long bvalue = Tool.Format.strToLong(value);
                        if(noeq){
                            swhere.append(" NOT ").append("a.").append(key).append("&").append(bvalue).append(">0");
                        }else{
                            swhere.append("a.").append(key).append("&").append(bvalue).append(">0");
                        }
                    }else if(QEnum.QType.BIT.equals(field.qtype)){
                        swhere.append(swhere.length() > 0 ? " AND " : " ");
                        // Same bit test as above, with the mask parsed as a Bit.
                        Bit bit = Bit.parseBit(value);
                        if(noeq){
                            swhere.append(" NOT ").append("a.").append(key).append("&").append(bit.intValue()).append(">0");
                        }else{
                            swhere.append("a.").append(key).append("&").append(bit.intValue()).append(">0");
                        }
                    }else{
                        // The text is re-read and the `!` re-detected here, so this branch uses
                        // the value before the bracket characters were stripped.
                        String oval = this.config.data.asText(new StringBuilder(String.valueOf(Tblation.this.getName())).append(".").append(key).toString());
                        noeq = oval != null && oval.indexOf("!") == 0;
                        if(noeq) {
                            oval = oval.substring(1);
                        }
                        swhere.append(swhere.length() > 0 ? " AND " : " ");
                        // Primary key and `parent_id` columns accept several values and yield `=?`
                        // for one value or an IN list for more; the `!` prefix does not change the
                        // operator in this branch.
                        if(field.pk || field.name.equalsIgnoreCase("parent_id")) {
                            Object[] arr = field.toArrayValue(oval);
                            String sv = "";
                            for(int i = 0;i < arr.length;i++){
                                sv += (i > 0 ? "," : "") + "?";
                                this.config.params.add((Object)arr[i]);
                            }
                            if(arr.length == 1) {
                                swhere.append("a.").append(key).append("=?");
                            }else{
                                swhere.append("a.").append(key).append(" IN(").append(sv).append(")");
                            }
                            // Primary key values are also collected in `config.ids`, which is
                            // created on first use.
                            if(field.pk){
                                if(this.config.ids == null) {
                                    this.config.ids = new HashSet<>();
                                }
                                this.config.ids.addAll(Arrays.asList(arr));
                            }
                        }else{
                            v = field.toValue(oval);
                            swhere.append("a.").append(key).append(noeq?"!=":"=").append("?");
                            this.config.params.add(v);
                        }
                    }
                }
            }
            this.nsql = this.nsql.replace("#where#",new StringBuilder("WHERE ").append(swhere));
            swhere.setLength(0);
            swhere = null;
        }

        protected String getOrderby() {
            // Returns an empty string when no valid field remains, so the `#orderby#` placeholder
            // disappears.
            String ofields = this.getOrderbyFields();
            if(Format.isEmpty(ofields)) {
                return "";
            }
            return new StringBuilder(" ORDER BY ").append(ofields).toString();
        }

        protected String getOrderbyFields() {
            // The key `<name>.orderby` is built here and again below, so both reads use the same
            // key.
            if(!this.config.data.has(new StringBuilder(String.valueOf(Tblation.this.getName())).append(".").append("orderby").toString())) {
                return "";
            }
            String orderby = this.config.data.asText(new StringBuilder(String.valueOf(Tblation.this.getName())).append(".").append("orderby").toString());
            if(Format.isEmpty(orderby)) {
                return "";
            }
            // Example: `name+, age-` becomes `name+,age-`, and after filtering and prefixing the
            // method returns `a.name ,a.age DESC `.
            orderby = orderby.trim().replaceAll("\\s+", "");
            String[] items = orderby.split(",");
            orderby = "";
            for(String item : items) {
                // Sign characters are stripped only to look the column up; the original item,
                // signs included, is what gets prefixed with `a.`.
                String tmp = item.replaceAll("[\\+|\\-]","");
                if(Tblation.this.table.containsField(tmp)) {
                    if(orderby.length() > 0) {
                        orderby += ",";
                    }
                    orderby += "a."+item;
                }else {
                    // Unknown columns are logged and dropped rather than failing the request.
                    Tool.Log.warn("排序字段【{}】不存在！",item);
                }
            }
            if(Format.isEmpty(orderby)) {
                return "";
            }
            // "+" means ascending, "-" descending
            return orderby.replaceAll("\\+"," ").replaceAll("\\-"," DESC ");
        }

    }


    /**
     * 关联指令的包装：每次调用toVsql时按传入的请求数据生成SQL，参数以getName()为前缀
     */
    class RBuild extends Build implements Relation.Wrap {

        /**
         * Stored and returned as given; nothing in this class reads it.
         */
        private String path;

        /**
         * Alias set from outside; when empty, `getAlias` returns the relation name instead.
         */
        private String rAlias;

        /**
         * Starts without request data; `setFields` creates a RequestParam if none exists yet, and
         * `toVsql` replaces the data with its argument.
         */
        RBuild() {
            super(null);
        }

        @Override
        public VSql toVsql(RequestParam datas) {
            this.config.data = datas;
            // The table's query bean is attached to the config on every call, just before the SQL
            // is built.
            this.config.qbean = Tblation.this.table.getQbean();
            return this.build();
        }

        @Override
        public void setFields(String fields) {
            setFields(Tblation.this.table, fields);
        }

        @Override
        public void setFields(QTable table, String fields) {
            // The field list is handed to the build through the data it reads, "<name>.fields".
            if (this.config.data == null) {
                this.config.data = new RequestParam();
            }
            this.config.data.put(Tblation.this.getName() + ".fields", fields);
        }

        @Override
        public <T extends Relation> boolean typeof(Class<T> relation) {
            // Compares the enclosing relation's exact class, so a subclass of the requested type
            // does not match.
            return Tblation.this.getClass().equals(relation);
        }

        @Override
        public Object getObject() {
            return Tblation.this.getObject();
        }

        @Override
        public QTable getTable() {
            return Tblation.this.getTable();
        }

        @Override
        public void setParentPath(String path) {
            this.path = path;
        }

        @Override
        public String getParentPath() {
            return this.path;
        }

        @Override
        public void addJoin(QTable.TJoin join) {
            // The join text goes into the same set initFields fills, and its bind values are
            // queued now, ahead of any that initWhere adds during `build()`.
            this.leftjoin.add(join.toString());
            this.config.params.addAll(join.params);
        }

        @Override
        public Relation getRelation() {
            return Tblation.this;
        }

        @Override
        public String getName() {
            return Tblation.this.getName();
        }

        @Override
        public String getKey() {
            return Tblation.this.getKey();
        }

        @Override
        public String getLinkField(QTable qtable) {
            return Tblation.this.getLinkField(qtable);
        }

        @Override
        public String getAlias() {
            // An empty alias counts as unset.
            return Format.noEmpty(this.rAlias) ? this.rAlias : Tblation.this.getName();
        }

        @Override
        public void setAlias(String alias) {
            this.rAlias = alias;
        }
    }

}
