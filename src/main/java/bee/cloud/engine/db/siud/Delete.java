package bee.cloud.engine.db.siud;

import bee.cloud.core.Bee;
import bee.cloud.engine.db.core.CBase;
import bee.cloud.engine.db.core.Cnd;
import bee.cloud.engine.db.core.StatementParameters;

/**
 * 数据库删除数据操作抽象
 *
 * @param <T> 数据库表对象
 */
public interface Delete<T extends CBase> extends StatementParameters {

  /**
   * 设置删除条件
   *
   * @param cnd
   * @return Delete
   */
  Delete<T> where(Cnd cnd);

  /**
   * where构造条件
   *
   * @param key
   * @param operator @Operator
   * @param value
   * @return Cnd
   */
  Cnd where(String key, Cnd.Operator operator, Object value);

  /**
   * 执行当前delete
   * @return int
   */
  int go();

  /**
   * Delete静态创建器 类型被限制
   *
   * @param table
   * @return
   */
  public static <E extends CBase> Delete<E> from(Class<E> table) {
    // Returns whatever instance Bee.getDelete supplies for this table class; the type bound keeps
    // callers to CBase subclasses.
    return Bee.getDelete(table);
  }
}
