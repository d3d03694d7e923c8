/*
 * Picks and caches a database-specific SQL function builder for a data source; callers look it up
 * statically, then call dateFormat to get an SQL date-formatting expression.
 */
package bee.cloud.engine.db.pool;

import bee.cloud.engine.db.pool.func.MysqlDataFunc;
import bee.cloud.engine.db.pool.func.PostgreDataFunc;

import java.util.HashMap;
import java.util.Map;

public interface DataFunc {

  static final Map<String, DataFunc> funcs = new HashMap<>();

  static DataFunc getDataFunc(String dsName) {
    if (funcs.containsKey(dsName)) {
      return funcs.get(dsName);
    }

    // Only mysql and postgresql, in any letter case, get a builder; other types add nothing to the
    // map, so null is returned.
    final String databaseType = ConnectionPoolFactory.getDatabaseType(dsName);
    if ("mysql".equalsIgnoreCase(databaseType)) {
      funcs.put(databaseType, new MysqlDataFunc());
    } else if ("postgresql".equalsIgnoreCase(databaseType)) {
      funcs.put(databaseType, new PostgreDataFunc());
    }

    return funcs.get(databaseType);
  }

  /** 日期格式化函数 */
  public String dateFormat(final String fieldName, final String formatter);
}
