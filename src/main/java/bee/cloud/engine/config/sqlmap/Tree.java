/*
 * Builds a grouping query for a self-referencing table and uses the inherited request build
 * unchanged. The "group" template is filled with the table name and the fixed parent_id column.
 */
package bee.cloud.engine.config.sqlmap;

import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.db.pool.DatabaseSqls;

/**
 * 树形的sql语句对象处理。
 */
public class Tree extends Tblation {

	public static final String PARENT_ID = "parent_id";

	public Tree(QTable table) {
		super(table);
		this.sql = DatabaseSqls.getSql(dbtype, "group").replace("#table#", this.table.name)
				.replace("#group_fields#", getParentField());
	}

	@Override
	protected Build build(RequestParam datas) {
		return new TBuild(datas);
	}

	@Override
	public String getParentField() {
		return PARENT_ID;
	}

	@Override
	public String getParentKey() {
		// Returns the table's own sqlmapId, matching the single-table tree marked by isTree.
		return this.table.sqlmapId;
	}

	@Override
	public boolean isTree() {
		return true;
	}

	class TBuild extends Tblation.Build {
		/**
		 * 
		 * @param data
		 *            RequestParam 请求数据项
		 */
		TBuild(RequestParam data) {
			super(data);
		}
	}

}
