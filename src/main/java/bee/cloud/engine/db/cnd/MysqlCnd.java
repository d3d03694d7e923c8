/*
 * Condition builder chosen for MySQL; it adds nothing to SuperCnd and only passes on its three
 * constructors.
 */
package bee.cloud.engine.db.cnd;

import bee.cloud.engine.db.core.Cnd;

/**
 * 针对MYSQL的sql条件构造
 * 
 *
 */
public final class MysqlCnd extends SuperCnd{
	
	public MysqlCnd(Cnd cnd){
		super(cnd);
	}
	
	public MysqlCnd(){
	}
	
	public MysqlCnd(String key, Operator operation, Object value){
		super(key, operation,value);
	}
	

}
