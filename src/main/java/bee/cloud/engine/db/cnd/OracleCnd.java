/*
 * Condition builder that differs from SuperCnd only in writing booleans as 1 and 0.
 */
package bee.cloud.engine.db.cnd;

import bee.cloud.engine.db.core.Cnd;

/**
 * ORACLE数据库Cnd，主要解决布尔值的转换问题
 * 
 *
 */
public final class OracleCnd extends SuperCnd{
	
	public OracleCnd(Cnd cnd){
		super(cnd);
	}
	
	public OracleCnd(){
	}
	
	public OracleCnd(String key, Operator operation, Object value){
		super(key, operation,value);
	}
	
	/**
	 * 设定布尔值在SQL中的表示
	 * @param b
	 * @return
	 */
	@Override
	String booleanToString(Boolean b) {
		// Unboxing b throws NullPointerException for null; true gives "1" and false gives "0".
		return b ? "1" : "0";
	}
}
