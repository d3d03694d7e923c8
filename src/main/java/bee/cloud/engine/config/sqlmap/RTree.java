/*
 * Handles self-referencing tree tables, where each row points to its parent row through a
 * parent_id column. The constructor loads the database-specific "select" SQL template. Both
 * builders, the request-based one and the no-argument one, replace its "#distinct#" placeholder
 * with "distinct". The relation reports itself as a tree and as not single.
 */
package bee.cloud.engine.config.sqlmap;

import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.db.pool.DatabaseSqls;

/**
 * 父子关系无限级查询<br/>
 * 树状查询的表以名为parent_id的字段作为上级节点值
 */
public class RTree extends Tblation {
	
	public static final String PARENT_ID = "parent_id";//默认的父节点字段名称

	public RTree(Link link) {
		super(link);
		// The template is picked by the dbtype inherited from Tblation.
		this.sql = DatabaseSqls.getSql(this.dbtype, "select");
	}

	/**
	 * 本表自身的树形关联（parent_id指向本表主键）
	 */
	public RTree(QTable table) {
		// The same table is on both sides, so Link.getChildrenField resolves to this table's
		// primary key.
		this(Link.builder().parentTable(table).childrenTable(table).build());
	}
	
	@Override
	protected Build build(RequestParam datas) {
		return new TBuild(datas);
	}

	public String getParentField() {
		return PARENT_ID;
	}
	
	@Override
	public String getParentKey() {
		// The key is the table's sqlmapId, not a column name.
		return getTable().sqlmapId;
	}
	
	@Override
	public boolean isTree() {
		return true;
	}

	@Override
	public boolean isSingle() {
		return false;
	}
	
	class TBuild extends Build {

		TBuild(RequestParam data) {
			super(data);
		}

		@Override
		protected void initFields() {
			// The placeholder is replaced before the inherited initialisation runs.
			this.nsql = this.nsql.replace("#distinct#", "distinct");
			super.initFields();
		}

	}

	@Override
	public Wrap build() {
		return new UBuild();
	}
	
	class UBuild extends RBuild{

		UBuild() {
			this.nsql = this.nsql.replace("#distinct#", "distinct");
		}	
		
	}

}
