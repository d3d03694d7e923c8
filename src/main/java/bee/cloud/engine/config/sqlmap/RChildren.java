/*
 * Relation from a parent table to its child rows. It groups on the link's children field and
 * reports itself as single when that field is unique in the child table.
 */
package bee.cloud.engine.config.sqlmap;

import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.db.pool.DatabaseSqls;

public class RChildren extends Tblation{
	
	public RChildren(Relation.Link link) {
		super(link);
		// Fills the group template's placeholder with the aliased field, e.g. childrenField
		// "dept_id" gives "a.dept_id".
		sql = DatabaseSqls.getSql(dbtype, "group").replace("#group_fields#", new StringBuilder("a.").append(link.getChildrenField()).toString());
	}
	 
	@Override
	protected Tblation.Build build(RequestParam datas) {
		return new CBuild(datas);
	}
	
	public String getParentField(){
		return link.getParentField();
	}

	@Override
	public String getParentKey() {
		return link.getParentTable().sqlmapId;
	}
	
	/**
	 * 如果这个表是个虚拟表，不要用这个方法，会出错<br> 
	 */
	@Override
	public boolean isSingle() {
		String childrenField = link.getChildrenField();
		if(link.getChildrenTable().isOneUnique(childrenField)){
			return true;
		}else{
			return false;
		}
	}

	class CBuild extends  Build{
		CBuild(RequestParam data) {
			super(data);
		}
	}

	@Override
	public Wrap build() {
		return new UBuild();
	}
	
	class UBuild extends RBuild{
		
	}
}
