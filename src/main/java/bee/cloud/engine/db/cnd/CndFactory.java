/*
 * Picks a Cnd subclass for a database type: MYSQL, ORACLE, POSTGRESQL and SQLITE each get their
 * own class, while DB2, SQLSERVER, SYBASE, any other type and null fall through to CommCnd.
 */
package bee.cloud.engine.db.cnd;

import bee.cloud.engine.db.DBType;
import bee.cloud.engine.db.core.Cnd;

/**
 * The class is final and has only a private constructor, so it is used through its static methods
 * alone.
 */
public final class CndFactory {
	private CndFactory(){
	}
	
	/**
	 * Each call builds a new, empty condition with nothing in its text or params.
	 */
	public static Cnd getCnd(DBType type){
		Cnd cnd = null;
		
		// Calling equals on the constant means a null type does not throw; it simply reaches the
		// final else.
		if(DBType.DB2.equals(type)){
			cnd = new CommCnd();
		}else if(DBType.SQLSERVER.equals(type)){
			cnd = new CommCnd();
		}else if(DBType.MYSQL.equals(type)){
			cnd = new MysqlCnd();
		}else if(DBType.ORACLE.equals(type)){
			cnd = new OracleCnd();
		}else if(DBType.POSTGRESQL.equals(type)){
			cnd = new PostgreCnd();
		}else if(DBType.SQLITE.equals(type)){
			cnd = new SqliteCnd();
		}else if(DBType.SYBASE.equals(type)){
			cnd = new CommCnd();
		}else{
			cnd = new CommCnd();
		}
		
		return cnd;
	}
	
	/**
	 * Uses the same mapping, but the condition starts as " key", the operator and the value, with
	 * no leading connector; for example, IN with a List of two items gives two placeholders and
	 * two params.
	 */
	public static Cnd getCnd(DBType type, String key, Cnd.Operator operation, Object value){
		Cnd cnd = null;

		if(DBType.DB2.equals(type)){
			cnd = new CommCnd(key, operation,value);
		}else if(DBType.SQLSERVER.equals(type)){
			cnd = new CommCnd(key, operation,value);
		}else if(DBType.MYSQL.equals(type)){
			cnd = new MysqlCnd(key, operation,value);
		}else if(DBType.ORACLE.equals(type)){
			cnd = new OracleCnd(key, operation,value);
		}else if(DBType.POSTGRESQL.equals(type)){
			cnd = new PostgreCnd(key, operation,value);
		}else if(DBType.SQLITE.equals(type)){
			cnd = new SqliteCnd(key, operation,value);
		}else if(DBType.SYBASE.equals(type)){
			cnd = new CommCnd(key, operation,value);
		}else{
			cnd = new CommCnd(key, operation,value);
		}
		
		return cnd;
	
	}
}
