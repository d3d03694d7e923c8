/*
 * Entry point that turns an Option's sqlmap id, item id, result key and request parameters into a
 * VSql through QConfig.build; load then runs that statement with DBE.load and casts the result to
 * the requested table type.
 */
package bee.cloud.engine.db;

import bee.cloud.core.db.DBE;
import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.VSql;
import bee.cloud.engine.config.sqlmap.QConfig;
import bee.cloud.engine.db.core.Table;

/**
 * 存储入口类
 */
public final class Dao {
	
	static class Option{
		public String sqlmapId;
		public String itemId;
		public String resultKey;
		public RequestParam params;
	} 
	
	public static VSql build(Option option) {
		VSql vsql = QConfig.build(option.sqlmapId, option.itemId, option.resultKey, option.params);
		return vsql;
	}
	
	
	/**
	 * get data
	 * 
	 * @param table 表类型
	 * @param option 配置
	 * @return data
	 */
	public static <T extends Table> T load(Class<T> table, Option option) {
		VSql vsql = QConfig.build(option.sqlmapId, option.itemId, option.resultKey, option.params);
		// The class argument only fixes T; the cast is unchecked.
		return (T) DBE.load(vsql);
	}
	
	
	
	
	
}
