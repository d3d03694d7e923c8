/*
 * Builds a grouping query for one table and uses the inherited request build unchanged. The
 * constructor fills the "group" SQL template with the table name and the given grouping field.
 */
package bee.cloud.engine.config.sqlmap;

import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.db.pool.DatabaseSqls;

/**
 * 做Group By的Sql语句。
 */
public class Children extends Tblation {

	private String pkeyName;

	public Children(String pkeyName, QTable table) {
		super(table);
		this.pkeyName = pkeyName;
		this.sql = DatabaseSqls.getSql(dbtype, "group").replace("#table#", this.table.name)
				.replace("#group_fields#", getParentField());
	}

	@Override
	protected Build build(RequestParam datas) {
		return new CBuild(datas);
	}

	@Override
	public String getParentField() {
		return this.pkeyName;
	}

	@Override
	public String getParentKey() {
		// No parent key, unlike Link and Tree.
		return null;
	}

	class CBuild extends Tblation.Build {
		/**
		 * 
		 * @param data
		 *            RequestParam 请求数据项
		 */
		CBuild(RequestParam data) {
			super(data);
		}
	}
}
