/*
 * Table bean used when no real table matches; its name is _tbname when non-empty, else the
 * attached qtable's name, else null.
 */
package bee.cloud.engine.db;

import bee.cloud.engine.db.annotation.TableName;
import bee.cloud.engine.db.core.TBean;
import bee.tool.string.Format;

/**
 * 当DB中没有对应相应的表时使用
 */
@TableName(name = "$", datasource = "")
public class CommTable extends TBean{
	/** 虚拟表名 从SQL中获取 */
	public final static String _TBNAME = "_tbname";

	/** 虚拟表名 从SQL中获取 */
	private String _tbname;

	@Override
	public String getTableName() {
		return Format.isEmpty(_tbname)? 
				qtable!=null? qtable.name : null
				:_tbname;
	}
	
	
}
