/*
 * Condition builder that writes booleans as quoted text, such as 'true', instead of SuperCnd's
 * bare true.
 */
package bee.cloud.engine.db.cnd;

import bee.cloud.engine.db.core.Cnd;

public class SqliteCnd extends SuperCnd{
	
	public SqliteCnd(Cnd cnd){
		super(cnd);
	}
	
	public SqliteCnd(){
	}
	
	public SqliteCnd(String key, Operator operation, Object value){
		super(key, operation,value);
	}
	
	@Override
	String booleanToString(Boolean b) {
		// For null, b.toString throws NullPointerException.
		return "'" + b.toString() + "'";
	}
}
