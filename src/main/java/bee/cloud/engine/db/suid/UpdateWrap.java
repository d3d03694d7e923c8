/*
 * Builds an UPDATE statement for one table and runs it through DBE.getSql. update(bean, ...) takes
 * its WHERE from the bean's key, or from its unique columns when the key is null, and writes
 * "col=?" entries for the chosen fields. set() and SetWrap add entries directly. SET text goes
 * into values and its values into the shared params list, and the condition's params follow, with
 * cndParamsStart marking where they begin. toString assembles UPDATE ... SET ... WHERE. go
 * executes it, reads "total" and resets in finally.
 */
package bee.cloud.engine.db.suid;

import bee.cloud.core.db.DBE;
import bee.cloud.core.db.work.Sql;
import bee.cloud.core.db.work.VSql;
import bee.cloud.engine.db.cnd.CndFactory;
import bee.cloud.engine.db.core.CBase;
import bee.cloud.engine.db.core.Cnd;
import bee.cloud.engine.db.relation.TableField;
import bee.cloud.engine.db.siud.Update;
import bee.cloud.engine.util.Result;
import bee.tool.Tool;
import bee.tool.err.BeeException;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * 更新
 * 
 */
public final class UpdateWrap<T extends CBase> extends SqlWrap<T> implements Update<T> {

    public UpdateWrap(Class<T> table) {
        super(table);
    }

    private StringBuilder values = new StringBuilder();
    private Cnd cnd;
    /**
     * The index in params where the condition's entries begin, or -1 when no condition has been
     * recorded.
     */
    private int cndParamsStart = -1;

    @Override
    protected void reset() {
        values.setLength(0);
        cnd = null;
        cndParamsStart = -1;
        super.reset();
    }

    @Override
    public Update<T> update(T table, String... fields) {
        return update(table, null, fields);
    }

    @Override
    public Update<T> update(T table, Object splitColumnValue, String... fields) {
        // Clears values, the condition and params, so each update call starts a new statement.
        reset();
        splitValue = splitColumnValue == null ? null : String.valueOf(splitColumnValue);
        boolean isKeyCnd = false;
        // With a null key, each unique column is ANDed with an equality test on the bean's value.
        // A table with neither a key value nor unique columns leaves cnd null and is rejected
        // below.
        if (tbItem.key.value(table) == null) {
            for (TableField tf : tbItem.unique) {
                if (cnd == null) {
                    cnd = CndFactory.getCnd(datatype).and(tf.getName(),
                            Cnd.Operator.EQ, tf.value(table));
                } else {
                    cnd.and(tf.getName(), Cnd.Operator.EQ, tf.value(table));
                }
            }
        } else {
            isKeyCnd = true;
            cnd = CndFactory.getCnd(datatype).and(tbItem.key.getName(), Cnd.Operator.EQ, tbItem.key.value(table));
        }
        if (cnd == null) {
            throw new BeeException("非法更新数据");
        }
        fields = formatFields(fields);
        // With no fields named, all table fields are written. operate_time is always added if the
        // table has it, and create_time is always removed.
        java.util.Set<String> exFields = fields.length > 0 ? new HashSet<>(
                Arrays.asList(fields)) : new HashSet<>(tbItem.fields.keySet());
        if (tbItem.fields.containsKey("operate_time")
                && !exFields.contains("operate_time")) {
            exFields.add("operate_time");
        }
        if (tbItem.fields.containsKey("create_time")
                && exFields.contains("create_time")) {
            exFields.remove("create_time");
        }

        Update.Set<T> set = null;
        for (String field : exFields) {
            TableField tf = tbItem.fields.get(field);
            // The primary key is never set. Unique columns are set only when the key forms the
            // condition, because otherwise they are the condition itself.
            if (!tf.isPk() && (isKeyCnd ? true : !tf.isUnique())) {
                if (set == null) {
                    set = new SetWrap(this);
                }
                if (tf.getName().equalsIgnoreCase("operate_time")) {
                    // operate_time gets the current time instead of the bean's value.
                    set.set(tf.getName(), new Timestamp(System.currentTimeMillis()));
                } else {
                    set.set(tf.getName(), tf.value(table));
                }
            }
        }
        // The key condition's values follow the SET values in the statement's params.
        cndParamsStart = params.size();
        cnd.setBSql(this);
        return this;
    }

    @Override
    public List<Object> getParams() {
        return params;
    }

    @Override
    public Update.Set<T> set(String field, Object value) {
        Update.Set<T> set = new SetWrap(this);
        set.set(field, value);
        return set;
    }

    @Override
    public Update<T> where(Cnd cnd) {
        // Replaces any earlier condition, dropping its params from cndParamsStart to the end. The
        // SET params stay, and the new condition's params follow them.
        if (this.cnd != null && cndParamsStart >= 0) {
            params.subList(cndParamsStart, params.size()).clear();
        }
        this.cnd = cnd;
        cndParamsStart = params.size();
        cnd.setBSql(this);
        return this;
    }

	@Override
	public Cnd where(String key, Cnd.Operator operator, Object value) {
        // ANDs into an existing condition, or creates one and records where its params start.
        if (this.cnd != null) {
            this.cnd.and(key, operator, value);
        } else {
            this.cnd = CndFactory.getCnd(datatype, key, operator, value);
            cndParamsStart = params.size();
            this.cnd.setBSql(this);
        }
        return this.cnd;
	}

    @Override
    public int go() {
        try {
            Sql sql =  DBE.getSql();
            VSql vsql = toVSql();
            Result result = sql.execute(vsql);
            // The "total" entry of the result, the affected row count, is converted to an int.
            return Tool.Format.objToInt(result.get("total"));
        } finally {
            // Reset runs in finally, so the state is cleared even when execution fails.
            reset();
        }
    }

    @Override
    public String toString() {
        sql = new StringBuilder("UPDATE ");
        String tbname = tableName;
        // For a split table with a non-empty splitValue, the suffix from split.toValue is added to
        // the table name.
        if (tbItem.qtable.split != null && Tool.Format.noEmpty(splitValue)) {
            tbname += tbItem.qtable.split.toValue(splitValue);
        }
        sql.append(tbname).append(" SET ").append(values);
        sql.append(" WHERE ").append(this.cnd);
        return sql.toString();
    }

    // 格式化字段
    public static String[] formatFields(String... fields) {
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
        return (sb.length() > 0 ? sb.substring(1).replaceAll(",+", ",").split(",")
                : new String[0]);
    }

    /**
     * Adds SET entries to the enclosing statement's values and params.
     */
    class SetWrap implements Set<T> {
        private UpdateWrap<T> owner;

        private SetWrap(UpdateWrap<T> owner) {
            this.owner = owner;
        }

        @Override
        public Set<T> set(String field, Object value) {
            if (values.length() > 0) {
                values.append(",");
            }
            // The placeholder and its value are added together, so SET params keep the same order
            // as their "?" marks.
            values.append(field).append("=").append("?");
            params.add(value);
            return this;
        }

        @Override
        public Set<T> total(String field, int value) {
            if (values.length() > 0) {
                values.append(",");
            }
            // Writes inline arithmetic with no param. For example, total("stock",-3) gives
            // stock=stock-3, and a value of 0 gives "stock=stock-0".
            values.append(field).append("=").append(field).append(value > 0 ? "+" : "-").append(Math.abs(value));
            return this;
        }

        @Override
        public Update<T> where(Cnd cnd) {
            owner.where(cnd);
            return owner;
        }

		@Override
		public Cnd where(String key, Cnd.Operator operator, Object value) {
            // Delegates to the enclosing statement, so the condition is shared with it.
            return UpdateWrap.this.where(key, operator, value);
		}

		@Override
		public Update<T> end() {
			return owner;
		}
	}
}
