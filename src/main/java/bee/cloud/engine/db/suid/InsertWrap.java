/*
 * Implements Insert by holding one table object. go delegates to that object's own insert method.
 * toString renders the statement with the object's INSERT build.
 */
package bee.cloud.engine.db.suid;

import bee.cloud.core.db.work.VSql;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.db.core.CBase;
import bee.cloud.engine.db.siud.Insert;

import java.util.List;

/**
 * Core@Insert实现
 *
 */
public final class InsertWrap<T extends CBase> extends SqlWrap<T> implements Insert<T> {
  public InsertWrap(Class<T> table) {
    super(table);
  }

  private StringBuilder fields = new StringBuilder();
  private StringBuilder values = new StringBuilder();
  private T table;

  @Override
  protected void reset() {
    fields.setLength(0);
    values.setLength(0);
  }

  /**
   * 提交数据 将数据加载至Sql
   */
  @Override
  public Insert<T> insert(T table) {
    // The builders are cleared before a new object is stored.
    reset();
    this.table = table;
    return this;
  }

  /**
   * 执行当前插入
   *
   * @return object
   */
  @Override
  public Object go() {
    try {
      return table.insert();
    } finally {
      // Reset clears only the builders; table stays set, so calling go again inserts the same
      // object again.
      reset();
    }
  }

  @Override
  public String toString() {
    VSql vsql = table.build(QEnum.Func.INSERT);
    return vsql.toString();
  }

  @Override
  public List<Object> getParams() {
    // Returns the params list inherited from SqlWrap; nothing in this class fills it.
    return params;
  }
}
