/*
 * Builds SQL column expressions as plain strings by wrapping a field name in a case or aggregate
 * function, and normalizes lists of field names into a set. Every wrapper except sum aliases the
 * result back to the field name, so the result column keeps its name.
 */
package bee.cloud.engine.db.siud;

import java.util.HashSet;
import java.util.Set;

/**
 * 数据库查询常用SQL函数封装构建
 *
 */
public class SQLFunc {

  /**
   * A private constructor leaves only the static helpers usable.
   */
  private SQLFunc() {
  };

  /**
   * 封装SQL函数 <pre>UCASE(field) AS field</pre>
   *
   */
  public static String ucase(String field) {
    // For example, ucase("name") gives "UCASE(name) AS name"; the field text is joined in as
    // given, without quoting.
    return new StringBuilder("UCASE(").append(field).append(") AS ").append(field).toString();
  }

  /**
   * 封装SQL函数 <pre>LCASE(field) AS field</pre>
   *
   */
  public static String lcase(String field) {
    return new StringBuilder("LCASE(").append(field).append(") AS ").append(field).toString();
  }

  /**
   * 封装SQL函数 <pre>AVG(field) AS field</pre>
   *
   */
  public static String avg(String field) {
    return new StringBuilder("AVG(").append(field).append(") AS ").append(field).toString();
  }

  /**
   * 封装SQL函数 <pre>COUNT(field) AS field</pre>
   *
   */
  public static String count(String field) {
    return new StringBuilder("COUNT(").append(field).append(") AS ").append(field).toString();
  }

  /**
   * 封装SQL函数 <pre>COUNT(0) AS count</pre>
   *
   */
  public static String count() {
    // With no field, the alias is always the fixed name count.
    return "COUNT(0) AS count";
  }

  /**
   * 封装SQL函数 <pre>MAX(field) AS field</pre>
   *
   */
  public static String max(String field) {
    return new StringBuilder("MAX(").append(field).append(") AS ").append(field).toString();
  }

  /**
   * 封装SQL函数 <pre>MIN(field) AS field</pre>
   *
   */
  public static String min(String field) {
    return new StringBuilder("MIN(").append(field).append(") AS ").append(field).toString();
  }

  /**
   * 封装SQL函数 <pre>SUM(field)</pre>
   *
   */
  public static String sum(String field) {
    // No alias is added here, so the database names the result column.
    return new StringBuilder("SUM(").append(field).append(")").toString();
  }

  /**
   * 格式化列名称 <pre> 消除空格, 空串等</pre>
   *
   * @param fields
   * @return
   */
  public static Set<String> formatFields(String... fields) {
    Set<String> fieldset = new HashSet<String>();
    // A null or empty argument gives an empty set rather than null.
    if(fields == null || fields.length == 0) return fieldset;
    for(String field : fields) {
      if(field == null || "".equals(field.trim())) continue;
      // After trimming, any name that still contains a space is dropped, so " id " becomes "id"
      // while "a b" is left out; the HashSet also drops duplicates and keeps no order.
      if(field.trim().indexOf(" ") < 0) {
        fieldset.add(field.trim());
      }
    }
    return fieldset;
  }
}
