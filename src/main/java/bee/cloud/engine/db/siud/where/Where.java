package bee.cloud.engine.db.siud.where;

import bee.cloud.engine.db.siud.Crud;

import java.util.List;

/**
 * 数据库where条件抽象
 *
 *
 */
public interface Where {
  /**
   * Begins the first condition; and/or add further ones.
   */
  Operator where(String key);

  Operator and(String key);

  Operator or(String key);

  /**
   * The Brace variants open a parenthesised group; the group has to be closed with rbrace or the
   * brackets will not balance.
   */
  Operator andBrace(String key);

  Operator orBrace(String key);

  Where lbrace();

  Where rbrace();

  /**
   * The bound values are kept in the order their placeholders appear in the generated text.
   */
  List<Object> getParams();

  <T extends Crud> T end();

  /**
   * 单操作符表达式创建
   *
   */
  public interface Operator {

    /**
     * =
     *
     * @param value
     * @return Where
     */
    Where eq(Object value);

    /**
     * &lt;=
     *
     * @param value
     * @return Where
     */
    Where lteq(Object value);

    /**
     * &gt;=
     *
     * @param value
     * @return Where
     */
    Where gteq(Object value);

    /**
     * in
     *
     * @param value
     * @return Where
     */
    Where in(Object... value);

    /**
     * &lt;
     *
     * @param value
     * @return Where
     */
    Where lt(Object value);

    /**
     * &gt;
     *
     * @param value
     * @return Where
     */
    Where gt(Object value);

    /**
     * &lt;&gt;
     *
     * @param value
     * @return Where
     */
    Where ltgt(Object value);

    /**
     * like
     *
     * @param value
     * @return Where
     */
    Where like(String value);

    /**
     * between
     *
     * @param floor
     * @param ceiling
     * @return Where
     */
    Where between(Object floor, Object ceiling);

    /**
     * is null
     *
     * @return Where
     */
    Where isNull();

    /**
     * is not null
     *
     * @return Where
     */
    Where notNull();
  }
}
