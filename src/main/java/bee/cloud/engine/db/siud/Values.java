/*
 * Holds column name and value pairs that subclasses render as insert or update SQL.
 */
package bee.cloud.engine.db.siud;

import java.util.HashMap;
import java.util.Map;

/**
 * 待操作的数据集
 *
 *
 */
public abstract class Values {

  /**
   * A second put with the same key replaces the first value.
   */
  protected Map<String, Object> values = new HashMap<String, Object>();

  protected Values put(String key, Object value) {
    values.put(key, value);
    return this;
  }

  protected Object get(String key) {
    return values.get(key);
  }

  /**
   * 创建Insert Sql语句
   */
  public abstract String toInsert();

  /**
   * 创建Update Sql语句
   */
  public abstract String toUpdate();
}
