/*
 * A final SuperCnd for PostgreSQL whose three constructors forward to SuperCnd unchanged.
 */
package bee.cloud.engine.db.cnd;

import bee.cloud.engine.db.core.Cnd;

/**
 * 针对PostgreSQL的sql条件构造
 * 
 *
 */
public final class PostgreCnd extends SuperCnd{
	
	public PostgreCnd(Cnd cnd){
		super(cnd);
	}
	
	public PostgreCnd(){
	}
	
	public PostgreCnd(String key, Operator operation, Object value){
		super(key, operation,value);
	}
	

}
