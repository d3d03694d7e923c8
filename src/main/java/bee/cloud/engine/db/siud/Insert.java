package bee.cloud.engine.db.siud;

import bee.cloud.core.Bee;
import bee.cloud.engine.db.core.CBase;
import bee.cloud.engine.db.core.StatementParameters;

/**
 * 数据库insert操作抽象类
 *
 * @param <T> 数据库表对象
 */
public interface Insert<T extends CBase> extends StatementParameters {

  /**
   * 待插入数据库表的数据记录 将调用指定Insert实现的执行sql生成,不在此实现
   *
   * @return Insert
   */
  Insert<T> insert(T table);

  /**
   * 新增数据
   *
   * @return Object
   */
  Object go();

  /**
   * E类型安全的Insert对象构造
   * @return Insert
   */
  static <E extends CBase> Insert<E> from(Class<E> table) {
      // Returns whatever instance Bee.getInsert supplies for the table class; E must extend CBase.
      return Bee.getInsert(table);
  }
}
