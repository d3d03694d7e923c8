/*
 * Static helpers that build SQL select-list fragments by wrapping a column in a function, mostly
 * aliased back to the column name, and that clean lists of field names.
 */
package bee.cloud.engine.db.siud;

import java.util.HashSet;
import java.util.Set;

/**
 * 聚合函数以及判断不为null的字段
 *
 */
public class Func {

    private Func() {}
    
    /**
     * The column is inserted unquoted and unchecked, so ucase("name") gives "UCASE(name) AS name".
     */
    public static String ucase(String column) {
        return new StringBuilder("UCASE(").append(column).append(") AS ").append(column).toString();
    }
    public static String lcase(String column) {
        return new StringBuilder("LCASE(").append(column).append(") AS ").append(column).toString();
    }
    
    public static String avg (String column) {
        return new StringBuilder("AVG(").append(column).append(") AS ").append(column).toString();
    }
    
    public static String count (String column) {
        return new StringBuilder("COUNT(").append(column).append(") AS ").append(column).toString();
    }
    /**
     * Counts rows under the fixed alias "count".
     */
    public static String count() {
        return "COUNT(0) AS count";
    }
    
    public static String max (String column) {
        return new StringBuilder("MAX(").append(column).append(") AS ").append(column).toString();
    }
    
    public static String min (String column) {
        return new StringBuilder("MIN(").append(column).append(") AS ").append(column).toString();
    }
    
    /**
     * Unlike the others, no alias is added: sum("price") gives "SUM(price)".
     */
    public static String sum (String column) {
        return new StringBuilder("SUM(").append(column).append(")").toString();
    }
    
    public static Set<String> formatFields(String... fields) {
        Set<String> fs = new HashSet<String>();
        // Null or empty input yields an empty set rather than null.
        if(fields==null||fields.length==0)
            return fs;
        for(String field:fields) {
            // Keeps trimmed names and skips null, blank or space-containing entries such as "a AS
            // b"; the HashSet merges duplicates and loses input order.
            if(field!=null&&!"".equals(field.trim())&&field.trim().indexOf(" ")<0)
                fs.add(field.trim());
        }
        return fs;
    }
    
}
