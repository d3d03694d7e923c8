package bee.cloud.engine.db.siud;

import bee.cloud.core.Bee;
import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.db.core.CBase;
import bee.cloud.engine.db.core.Cnd;
import bee.cloud.engine.db.core.StatementParameters;

import java.util.List;

/**
 * 数据库select操作抽象类
 *
 * @param <T> 数据库表对象
 */
public interface Select<T extends CBase> extends StatementParameters {

  /**
   * 设置要查询的列
   *
   * @param fields 查询列
   * @return Select
   */
  Select<T> fields(String... fields);

  /**
   * 子查询构造
   *
   * @param as 别名
   * @return Select
   */
  Select<T> from(Select<T> ecb, String as);

  /**
   * 设置切表后缀值
   * 不设置时sql将使用类型配置的正常表名
   *
   * @param splitValue
   * @return Select
   */
  Select<T> setSplitValue(String splitValue);

  /**
   * 参数设置
   *
   * @param requestParam
   * @return
   */
  Select<T> setRequestParam(RequestParam requestParam);

  /**
   * 返回当前条件
   *
   * @return Cnd
   */
  Cnd getCnd();

  /**
   * 封装的Where 条件 JOIN Table
   */
  <E extends CBase> Join<E> join(Class<E> dt, String... type);

  /**
   * 子查询构造
   *
   * @return Join
   */
  <E extends CBase> Join<E> join(Select<E> ecb, String... type);

  /**
   * 本地查询定义构造
   *
   * @param name
   * @return Join
   */
  Join<?> join(String name, String... type);

  /**
   * 封装的Where 条件 LEFT JOIN Table
   *
   * @return Join
   */
  <E extends CBase> Join<E> leftJoin(Class<E> dt, String... type);

  /**
   * 子查询构造
   *
   * @return Join
   */
  <E extends CBase> Join<E> leftJoin(Select<E> ecb, String... type);

  /**
   * 本地查询定义构造
   *
   * @param name
   * @return Join
   */
  Join<?> leftJoin(String name, String... type);

  /**
   * 封装的Where 条件 RIGHT JOIN Table
   *
   * @return Join
   */
  <E extends CBase> Join<E> rightJoin(Class<E> dt, String... type);

  /**
   * 子查询构造
   *
   * @return Join
   */
  <E extends CBase> Join<E> rightJoin(Select<E> ecb, String... type);

  /**
   * 本地查询定义构造
   *
   * @param name
   * @return Join
   */
  Join<?> rightJoin(String name, String... type);

  /**
   * 封装的Where 条件 INNER JOIN Table
   *
   * @return Join
   */
  <E extends CBase> Join<E> innerJoin(Class<E> dt, String... type);

  /**
   * 子查询构造
   *
   * @return Join
   */
  <E extends CBase> Join<E> innerJoin(Select<E> ecb, String... type);

  /**
   * 本地查询定义构造
   *
   * @param name
   * @return Join
   */
  Join<?> innerJoin(String name, String... type);

  /**
   * 封装的Where 条件 OUTER JOIN Table
   *
   * @return Join
   */
  <E extends CBase> Join<E> outerJoin(Class<E> dt, String... type);

  /**
   * 子查询构造
   *
   * @return Join
   */
  <E extends CBase> Join<E> outerJoin(Select<E> ecb, String... type);

  /**
   * 本地查询定义构造
   *
   * @param name
   * @return Join
   */
  Join<?> outerJoin(String name, String... type);

  /**
   * 设置查询where条件
   *
   * @param param 查询条件对象 @Cnd
   * @return Select
   */
  Select<T> where(Cnd param);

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
   * 结果集升序排序字段
   *
   * @param fields 升序列
   * @return Select
   */
  Select<T> asc(String... fields);

  /**
   * 结果集降序排序字段
   *
   * @param fields 降序列
   * @return Select
   */
  Select<T> desc(String... fields);

  /**
   * 指定排序列(在多表关联中，指定一个列)
   *
   * @param fields
   * @return Select
   */
  Select<T> orderBy(String fields);

  /**
   * 结果集别名
   *
   * @param alias
   * @return Select
   */
  Select<T> as(String alias);

  /**
   * 分组信息, 可多字段
   *
   * @param group_fields
   * @return Select
   */
  Select<T> groupBy(String... group_fields);

  /**
   * 分组后filter
   *
   * @param having_param 查询条件对象 @Cnd
   * @return Select
   */
  Select<T> having(Cnd having_param);

  /**
   * 设置分页展示值 一页多少条
   *
   * @param limit
   * @return Select
   */
  Select<T> limit(int limit);

  /**
   * 设置分页偏移量
   *
   * @param offset
   * @return Select
   */
  Select<T> offset(int offset);

  /**
   * 结果集Count包装sql执行
   *
   * @return int 条数
   */
  int count();

  /**
   * 执行查询
   *
   * @return List
   */
  List<T> go();

  /**
   * 执行查询 @distinct 不重复
   *
   * @return List
   */
  List<T> go(boolean distinct);

  /**
   * 查询单条记录
   * @return T
   */
  T load();

  /**
   * 数据表关联（union 查询结果集）
   *
   * @param ecb
   * @return Select
   */
  Select<T> union(Select<T> ecb);

  /**
   * E类型安全的Select对象构造
   * @return Select
   */
  static <E extends CBase> Select<E> from(Class<E> table) {
    // Entry point for building queries: returns whatever Bee.getSelect supplies for the table
    // class.
    return Bee.getSelect(table);
  }

  /**
   * 多表关联操作构造对象抽象, 条件结束请调用@on
   *
   * @param <T>  类型安全取值
   */
  interface Join<T extends CBase> {
    /**
     * The newline on each side of UNION keeps the two joined SELECT statements on separate lines.
     */
    String UNION = "\nUNION\n";
    /**
     * Every join keyword carries a space on both sides, so callers can append it straight between
     * table names without adding separators.
     */
    String JOIN = " JOIN ";
    String LEFTJOIN = " LEFT JOIN ";
    String RIGHTJOIN = " RIGHT JOIN ";
    String INNERJOIN = " INNER JOIN ";
    String OUTERJOIN = " OUTER JOIN ";


    /**
     * 表当前连接的在全量查询结果中的别名, 即为生成SQL中的表别名
     *
     * @param alias
     * @return Join
     */
    Join<T> as(String alias);


    /**
     * 封装的连接表条件
     *
     * @param param 连接条件对象 @Cnd
     * @return
     */
    Select<T> on(Cnd param);

    /**
     * @param key
     * @param operator @Operator
     * @param value
     * @return
     */
    Select<T> on(String key, Cnd.Operator operator, Object value);

    /**
     * 指定关联关键词
     *
     * @param key
     * @return
     */
    Select<T> using(String key);
  }
}
