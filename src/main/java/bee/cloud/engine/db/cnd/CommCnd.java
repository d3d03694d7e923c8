/*
 * Condition builder that overrides nothing, so it keeps SuperCnd's rendering of numbers and
 * booleans.
 */
package bee.cloud.engine.db.cnd;

import bee.cloud.engine.db.core.Cnd;

/**
 * 通用的sql条件构造
 * 
 *
 */
public final class CommCnd extends SuperCnd{
	
	public CommCnd(Cnd cnd){
		super(cnd);
	}
	
	public CommCnd(){
	}
	
	public CommCnd(String key, Operator operation, Object value){
		super(key, operation,value);
	}
	

}
