/*
 * Implements Delete with one condition object. toString renders the statement as DELETE FROM table
 * WHERE condition, and go executes that statement through DBE's Sql executor. The stored condition
 * is cleared after each run.
 */
package bee.cloud.engine.db.suid;

import bee.cloud.core.db.DBE;
import bee.cloud.core.db.work.Sql;
import bee.cloud.core.db.work.VSql;
import bee.cloud.engine.db.cnd.CndFactory;
import bee.cloud.engine.db.core.CBase;
import bee.cloud.engine.db.core.Cnd;
import bee.cloud.engine.db.siud.Delete;
import bee.cloud.engine.util.Result;
import bee.tool.Tool;

import java.util.List;

/**
 * Delete@Delete 接口实现
 *
 * @param <T> 数据库表对象
 */
public final class DeleteWrap<T extends CBase> extends SqlWrap<T> implements Delete<T> {
  public DeleteWrap(Class<T> table) {
    super(table);
  }

  /**
   * Stays null until a where call sets it, and reset clears it back to null.
   */
  private Cnd cnd;

  @Override
  protected void reset() {
    this.cnd = null;
    super.reset();
  }

  @Override
  public Delete<T> where(Cnd param) {
    this.cnd = param;
    return this;
  }

  @Override
  public Cnd where(String key, Cnd.Operator operator, Object value) {
    // A later call adds the new term to the existing condition with AND. The first call creates
    // the condition through CndFactory and binds it to this statement. The condition is returned
    // so that callers can keep chaining terms.
    if (cnd != null)
      cnd.and(key, operator, value);
    else {
      cnd = CndFactory.getCnd(datatype, key, operator, value);
      cnd.setBSql(this);
    }
    return cnd;
  }

  @Override
  public int go() {
    try {
      Sql sql = DBE.getSql();
      VSql vsql = toVSql();
      Result result = sql.execute(vsql);
      // the number of rows deleted
      return Tool.Format.objToInt(result.get("total"));
    } finally {
      // Reset runs in finally, so a failed execution still clears the condition before the next
      // use.
      reset();
    }
  }

  @Override
  public String toString() {
    sql = new StringBuilder().append("DELETE ");
    String tbname = tableName;
    // The split suffix is added only when the table config has a split rule and a non-empty
    // splitValue is set.
    if (tbItem.qtable.split != null && Tool.Format.noEmpty(splitValue)) {
      tbname = new StringBuilder().append(tbname).append(tbItem.qtable.split.toValue(splitValue)).toString();
    }
    sql.append(" FROM ").append(tbname);
    sql.append(" WHERE ").append(cnd);
    return sql.toString();
  }

  @Override
  public List<Object> getParams() {
    // Returns null when no condition has been set.
    return cnd == null ? null : cnd.getParams();
  }
}
