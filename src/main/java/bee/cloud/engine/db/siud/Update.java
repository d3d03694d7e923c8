package bee.cloud.engine.db.siud;

import bee.cloud.core.Bee;
import bee.cloud.engine.db.core.CBase;
import bee.cloud.engine.db.core.Cnd;
import bee.cloud.engine.db.core.StatementParameters;

/**
 * 数据库update操作抽象类
 *
 * @param <T> 数据库表对象
 */
public interface Update<T extends CBase> extends StatementParameters {

  /**
   * 待修改数据库表的数据记录
   *
   * @param table 表对象
   * @param filter 指定修改列
   * @return Update
   */
  Update<T> update(T table, String... filter);

  /**
   * 待修改数据库表的指定数据记录
   *
   * @param table 表对象
   * @param equal 与数据库查询非空属性相同
   * @param filter 指定修改列
   * @return Update
   */
  Update<T> update(T table, Object equal, String... filter);

  /**
   * 构造Set <pre>设置指定列的值</pre>
   *
   * @return Set
   */
  Set<T> set(String key, Object value);

  /**
   * 设置要更新的条件
   *
   * @param param Cnd
   * @return Update
   */
  Update<T> where(Cnd param);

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
   * 执行当前update
   * @return
   */
  int go();

  /**
   * E类型安全的Update对象构造
   * @return Update
   */
  static <E extends CBase> Update<E> from(Class<E> table) {
    // Returns whatever Bee.getUpdate supplies for the table class; the chain continues through
    // set(), where() or update().
    return Bee.getUpdate(table);
  }

  /**
   * Set构造器
   *
   * @param <T>
   */
  public interface Set<T extends CBase> {
    /**
     * 构造Set <pre>操作一个SQLTable对象值，Key＝属性名</pre>
     *
     * @return Set
     */
    Set<T> set(String key, Object value);

    /**
     * 构造Set <pre>当前列值自增－可以为负值</pre>
     *
     * @return Set
     */
    Set<T> total(String key, int value);

    /**
     * 构造结束
     *
     * @return Update
     */
    Update<T> end();

    /**
     * 更新时设置修改条件
     *
     * @param param Cnd
     * @return Update
     */
    Update<T> where(Cnd param);

    /**
     * where构造条件
     *
     * @param key
     * @param operator @Operator
     * @param value
     * @return Cnd
     */
    Cnd where(String key, Cnd.Operator operator, Object value);
  }
}
