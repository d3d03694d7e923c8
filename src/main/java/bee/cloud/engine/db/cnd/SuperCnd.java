/*
 * Builds condition text in a StringBuilder while keeping the values for its ? placeholders in a
 * list, in the same order as they appear. Each and/or/andNot/orNot call appends the Func
 * constant's text, a key and an operator, then appendValue decides whether the value becomes
 * placeholders, inlined text, or a nested Select or Cnd whose params are merged in. getExpression
 * trims a leading connector in place, so a chain that begins with and() still reads as a bare
 * clause. After setBSql, params is the statement's own list, so later appends feed it directly.
 * Subclasses change only how quota writes numbers and booleans.
 */
package bee.cloud.engine.db.cnd;

import bee.cloud.engine.db.core.Cnd;
import bee.cloud.engine.db.core.FieldValue;
import bee.cloud.engine.db.core.SQLMethod;
import bee.cloud.engine.db.siud.BSql;
import bee.cloud.engine.db.siud.Select;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * sql条件构造
 * 
 *
 */
public abstract class SuperCnd implements Cnd {
	// 参数
	private List<Object> params = new ArrayList<Object>();
	
	/**
	 * The buffer only grows by appending; clearPrefix is the one place that shortens it.
	 */
	private StringBuilder expression = new StringBuilder();
	
	/**
	 * Stays null until setBSql is called, so end() returns null before that.
	 */
	private BSql bsql;

	/**
	 * Writes no connector, so a condition built this way has no prefix for getExpression to trim.
	 */
	public SuperCnd(String key, Operator operation, Object value){
		this.expression.append(" ").append(key);
		appendValue(operation, value);
	}
	
	public SuperCnd(){
	}
	
	/**
	 * The text of cnd is copied together with its params, so placeholders keep their values.
	 */
	public SuperCnd(Cnd cnd){
		// cnd is written through its toString; for a SuperCnd that runs getExpression, which trims
		// that condition's own leading connector.
		this.expression.append(" ").append(cnd);
		this.params.addAll(cnd.getParams());
	}
	
	@Override
	public Cnd append(Func func, Cnd cnd) {
		// A null func or cnd changes nothing but still returns this, so a call chain can go on.
		if(func == null || cnd == null)
			return this;
		
		// Any Func value other than these four falls through and adds nothing.
		if(func.equals(Func.AND)){
			and(cnd);
		}else if(func.equals(Func.OR)){
			or(cnd);
		}else if(func.equals(Func.AND_NOT)){
			andNot(cnd);
		}else if(func.equals(Func.OR_NOT)){
			orNot(cnd);
		}
		
		return this;
	}

	@Override
	public Cnd append(Func func, String key, Operator operation, Object value) {
		// Only func is checked; a null key is written as the text null by StringBuilder.
		if(func == null)
			return this;
		
		if(func.equals(Func.AND)){
			and(key, operation,value);
		}else if(func.equals(Func.OR)){
			or(key, operation,value);
		}else if(func.equals(Func.AND_NOT)){
			andNot(key, operation,value);
		}else if(func.equals(Func.OR_NOT)){
			orNot(key, operation,value);
		}
		
		return this;
	}

	@Override
	public Cnd and(Cnd cnd) {
		// The nested text goes in parentheses, and its params are added after this condition's
		// own, which matches where its placeholders sit in the text.
		this.expression.append(Func.AND).append("(").append(cnd).append(")");
		this.params.addAll(cnd.getParams());
		return this;
	}

	@Override
	public Cnd and(String key, Operator operation, Object value) {
		// No parentheses are added, so grouping follows text order; use and(Cnd) to group.
		// Example: starting from key a with value 1, and("b", EQ, 2) leaves params [1, 2].
		this.expression.append(Func.AND).append(key);
		appendValue(operation, value);
		
		return this;
	}
	
	@Override
	public Cnd andNot(Cnd cnd) {
		this.expression.append(Func.AND_NOT).append("(").append(cnd).append(")");
		this.params.addAll(cnd.getParams());
		return this;
	}

	@Override
	public Cnd andNot(String key, Operator operation, Object value) {
		this.expression.append(Func.AND_NOT).append(key);
		appendValue(operation, value);
		return this;
	}
	
	@Override
	public Cnd or(Cnd cnd) {
		this.expression.append(Func.OR).append("(").append(cnd).append(")");
		this.params.addAll(cnd.getParams());
		return this;
	}

	@Override
	public Cnd or(String key, Operator operation, Object value) {
		this.expression.append(Func.OR).append(key);
		appendValue(operation, value);
		return this;
	}

	@Override
	public Cnd orNot(Cnd cnd) {
		this.expression.append(Func.OR_NOT).append("(").append(cnd).append(")");
		this.params.addAll(cnd.getParams());
		return this;
	}
	
	@Override
	public Cnd orNot(String key, Operator operation, Object value) {
		this.expression.append(Func.OR_NOT).append(key);
		appendValue(operation, value);
		return this;
	}
	
	@Override
	public final List<Object> getParams() {
		return params;
	}
	
	@Override
	public final StringBuilder getExpression() {
		// This check runs on every call, toString included, and trims only the first connector
		// found at position 0.
		if(expression.indexOf(Func.AND_NOT.toString()) == 0){
			clearPrefix(Func.AND_NOT);
		}else if(expression.indexOf(Func.OR_NOT.toString()) == 0){
			clearPrefix(Func.OR_NOT);
		}else if(expression.indexOf(Func.OR.toString()) == 0){
			clearPrefix(Func.OR);
		}else if(expression.indexOf(Func.AND.toString()) == 0){
			clearPrefix(Func.AND);
		}
		
		return expression;
	} 
	
	private final void clearPrefix(Func func){
		// This trims the buffer in place, so every later call sees the shortened text; one space
		// stays in front, as after " WHERE".
		expression.replace(0, func.toString().length(), " ");
	}
	
	private final void appendArrayValue(Object value){
		// 构造in的占位符列表
		int l = Array.getLength(value);
		for(int i = 0; i < l; i++){
			expression.append(i == 0 ? "?" : ",?");
			params.add(Array.get(value, i));
		}
	}

	private final void appendValue(Operator operation, Object value){
		// IN and NOT_IN wrap the value in parentheses; the value may be a Select, a Cnd, an array,
		// a Set, a List, a FieldValue or a single value.
		if(Operator.IN.equals(operation) 
				|| Operator.NOT_IN.equals(operation)){ 
			// 格式化为：key IN (1,2,3,4,5,6)
			// 构造in
			expression.append(operation).append("(");
			if(value instanceof Select){
				Select<?> select = (Select<?>) value;
				expression.append(select.toString());
				params.addAll(select.getParams());
			}else if(value instanceof Cnd){
				Cnd cnd = (Cnd) value;
				this.expression.append(cnd.getExpression());
				this.params.addAll(cnd.getParams());
			}else if(value.getClass().isArray()){
				appendArrayValue(value);
			}else if(value instanceof Set<?>){
				// The placeholders follow the Set's iteration order, and params are added in that
				// same order.
				appendArrayValue(((Set<?>)value).toArray());
			}else if(value instanceof List<?>){
				appendArrayValue(((List<?>)value).toArray());
			}else if(value instanceof FieldValue){
				expression.append(value.toString());
			}else{
				// Any other single value gives IN(?) with one param.
				expression.append("?");
				params.add(value);
			}
			
			expression.append(")");
		}else if(Operator.LIKE.equals(operation) || Operator.LLIKE.equals(operation) || Operator.RLIKE.equals(operation)){ // 格式化为：key like '%value%'
			// The pattern is bound as a param, never inlined: for "ab", LIKE binds %ab%, LLIKE
			// binds %ab and RLIKE binds ab%.
			expression.append(operation).append("?");
			params.add(Operator.LIKE.equals(operation) ? 
					new StringBuilder("%").append(value).append("%").toString() : 
					Operator.LLIKE.equals(operation) ? 
							new StringBuilder("%").append(value).toString() : 
								value + "%");
		}else{
			// A FieldValue compares column to column by its text, with no parameter added.
			if(value instanceof FieldValue){
				this.expression.append(operation).append(value.toString());
			}else if(value instanceof Select){
				// A Select used with a plain operator is wrapped in parentheses as a subquery, and
				// its params are merged in order.
				this.expression.append(operation).append("(");
				Select<?> select = (Select<?>) value;
				this.expression.append(select.toString());
				this.params.addAll(select.getParams());
				this.expression.append(")");
			}else{
				// Any other value, null included, becomes one placeholder, and the value is added
				// to params as it is.
				expression.append(operation).append("?");
				params.add(value);				
			}
		}
	}
	
	/**
	 * Turns a value into literal SQL text instead of a placeholder: null stays null, numbers and
	 * booleans go through the overridable hooks, arrays and Sets become comma lists, Select and
	 * SQLMethod text is inlined, and anything else is put in single quotes.
	 */
	private final String quota(Object obj){
		String sql = "";

		if (obj == null) {
			sql = null;
		} else if (obj instanceof Number) {
			sql = numberToString((Number) obj);
		} else if (obj instanceof Boolean) {
			sql = booleanToString((Boolean) obj);
		} else if (obj.getClass().isArray()) {
			sql = arrayToSql(obj);
		} else if (obj instanceof Set) {
			Set set = (Set) obj;
			Object[] arr = set.toArray();
			sql = arrayToSql(arr);
		}else if(obj instanceof Select){
			sql = obj.toString();
		}else if(obj instanceof SQLMethod){
			sql =((SQLMethod) obj).getMethodContent();
		}else{
			sql = new StringBuilder("'").append(obj.toString()).append("'").toString();
		}
		return sql;
	}
	
	/**
	 * Example: {1, "x"} gives 1,'x' once the trailing comma is cut; an empty array gives an empty
	 * string.
	 */
	String arrayToSql(Object obj) {

		String buf = "";
		for (int i = 0; i < Array.getLength(obj); i++) {
			buf =new StringBuilder(buf).append(quota(Array.get(obj, i))).append(",").toString();
		}
		if (!buf.equals("")) {
			buf = buf.substring(0, buf.length() - 1);
		}
		return buf;
	}
	
	/**
	 * 设定数字在SQL中的表示
	 * @param n
	 * @return
	 */
	String numberToString(Number n){
		// This is a hook for subclasses; the default is the number's toString.
		return n.toString();
	}
	
	/**
	 * 设定布尔值在SQL中的表示
	 * @param b
	 * @return
	 */
	String booleanToString(Boolean b){
		// OracleCnd and SqliteCnd override this to write booleans their own way.
		return b.toString();
	}

	@Override
	public <E extends BSql> E end() {
		// The cast is unchecked, so a wrong E only fails with ClassCastException where the caller
		// uses the result.
		return (E) bsql;
	}

	@Override
	public <E extends BSql> void setBSql(E bsql) {
		// For non-Select statements the params gathered so far are copied into bsql first, then
		// this condition shares that same list; a statement that already hands out this very list
		// (Delete) gets nothing copied, or every value would be there twice.
		if(!(bsql instanceof Select) && bsql.getParams() != params){
			bsql.getParams().addAll(params); // 共享参数
		}
		
		// For a Select, nothing is copied above; either way, from here on params is the
		// statement's list, so any and/or called afterwards adds to it directly.
		this.bsql = bsql;
		this.params = bsql.getParams();
	}
	
	@Override
	public String toString() {
		// Goes through getExpression, so printing the condition also trims its leading connector
		// in the buffer.
		return getExpression().toString();
	}
}
