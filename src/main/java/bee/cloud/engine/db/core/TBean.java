/*
 * Maps an entity object to a database table and runs CRUD and count statements for it. Each
 * operation first calls checkCurd, then toRequestParam, which flushes reflected Java fields into
 * the value map and collects column values into a request parameter set. qtable turns those
 * parameters into a VSql, and execute runs it through sqlexe when present, otherwise through DBE.
 * The primary key lives in the key field, the value map or pkValue, depending on table metadata.
 */
package bee.cloud.engine.db.core;

import bee.cloud.config.BConfig;
import bee.cloud.core.Bee;
import bee.cloud.core.db.DBE;
import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.VSql;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.db.Sqlexe;
import bee.cloud.engine.db.relation.TableItem;
import bee.cloud.engine.util.Result;
import bee.tool.Tool;
import bee.tool.err.BeeException;
import bee.tool.string.Format;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * 存表实体
 *
 */
@JsonAutoDetect(
		getterVisibility = JsonAutoDetect.Visibility.NONE, 
		fieldVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class TBean extends Engine{
	
	private static final long	serialVersionUID	= -421816948710823735L;
	private Object	pkValue;

	@Override
	public Object getPK() {
        // When the table metadata defines a key, it is read through its backing Java field if one
        // exists, otherwise from the value map by key name; without metadata the cached pkValue is
        // used.
        if(tbItem!=null &&tbItem.key!=null)
          return tbItem.key.getField() != null ? tbItem.key.value(this) : getValue(tbItem.key.getName());
        return pkValue;
	}
	
	@Override
	public TableItem getTableItem(){
		return tbItem;
	}

	@Override
	public Sqlexe getSqlexe() {
		return  sqlexe;
	}
	
	/**
	 * Looks in the metadata field map first, then reflects on a camel-cased field of the class,
	 * and falls back to get() when no such field exists; any reflection failure yields null.
	 */
	public Object getColumnValue(String field){
		if(tbItem.fields.containsKey(field))
			return tbItem.fields.get(field).value(this);
		
		String mName = Tool.toCamelCaseName(field);
		Field sfield = tbItem.getField(mName, getClass());
		if(sfield==null)
			return get(mName);
	     
	     sfield.setAccessible(true);
	     try {
			Object object = sfield.get(this);
			return object;
		} catch (Exception e) {
			return null;
		}		
	}
	
	@Override
	public void setPK(Object value) {
        // Writes to the same place getPK reads from, so a value set here is read back by getPK.
        if(tbItem!=null) {
        	if(tbItem.key==null) 
        		this.pkValue = value;
        	else if(tbItem.key.getField() == null)
        		put(tbItem.key.getName(), value);
        	else 
        		tbItem.key.value(this,value);
        }else 
        	this.pkValue = value;
	}
	
	@Override
	public int hashCode() {
		// Hashes by table name, so all beans of one table share a hash; toRequestParam sends it as
		// "_hashcode".
		return tbItem!=null?tbItem.name.hashCode():this.getClass().hashCode();
	}
	
	/**
	 * 验证是否存在实体表，不存在抛出异常
	 */
	private void checkCurd() { 
		// Passes silently when there is no table metadata at all; it throws only when metadata
		// exists without a table.
		if(tbItem!=null && tbItem.qtable==null)
			throw new BeeException("{}无对应实体表，不能执行CRUD操作，请检查实体类是否有注解@TableName",getClass().getName());
	}
	 
	/**
	 * 执行SQL并返回查询结果
	 * 
	 * @param vsql
	 * @return Result
	 */
	private Result execute(VSql vsql) {
		Result result;
		if (sqlexe != null)
			sqlexe.execute(vsql, result = new Result());
		else
			result = DBE.execute(vsql); 
		return result;
	}
	
	@Override
	public boolean update(String... fields) {
		checkCurd(); 
		RequestParam rp = toRequestParam();
		// Only the first element is null-checked; all given names are joined into "update_fields".
		if(fields.length>0 && fields[0]!=null)//存在填写的字段信息
			rp.put("update_fields", Format.arrToStr(fields));
		VSql vsql= qtable.build(QEnum.Func.UPDATE,rp); 
	 	
		Result result = execute(vsql);
		int cnt = (int)result.get("total");
		// True when at least one row was reported in "total".
		if(cnt>0)return true;
		return false;
	}

	@Override
	public <T> List<T> query(String... fields) {
		checkCurd();
		RequestParam rp = toRequestParam();
		if(fields.length>0 && fields[0]!=null)
			rp.put("fields", Format.arrToStr(fields));
		// Caps result size with the "sql.query.defnum" setting, defaulting to 1000 rows.
		rp.put("pagesize",BConfig.asInt("sql.query.defnum",1000));
		VSql vsql= qtable.build(QEnum.Func.QUERY,rp);
		
		Result execute = execute(vsql);
		List<T> tables = execute.getTables();
		return tables;
	}

	@Override
	public boolean load( String... fields) {
		checkCurd();
		RequestParam rp = toRequestParam();
		if(fields.length>0 && fields[0]!=null)
			rp.put("fields", Format.arrToStr(fields));
		VSql vsql= qtable.build(QEnum.Func.SELECT,rp);
		
		Result execute = execute(vsql);
		TBean table = execute.getTable();
		if(table==null) 
			return false;		
		
		// Copies every value of the loaded row into this bean; returns false when no row matched.
		table.forEach((field,value)->{
			this.setValue(field,table.getValue(field));
		});
		return true;
	}

	@Override
	public Object delete() {
		checkCurd();
		RequestParam rp = toRequestParam();
		VSql vsql= qtable.build(QEnum.Func.DELETE,rp);
		
		Result execute = execute(vsql);
		return execute.get("delete_id");		 
	}

	@Override
	public Object insert() {
		checkCurd();
		RequestParam rp = toRequestParam();
		VSql vsql= qtable.build(QEnum.Func.INSERT,rp);
		
		Result execute = execute(vsql);
		pkValue = execute.get("create_id");
		// Routes the generated id through setPK so it lands in the key field or map, not only
		// pkValue.
		setPK(pkValue);
		return pkValue;
	}	
	
	@Override
	public long count() {
		checkCurd();
		RequestParam rp = toRequestParam();
		VSql vsql= qtable.build(QEnum.Func.COUNT,rp);
		
		Result execute = execute(vsql);
		return (long)execute.get();
	}
	
	@Override
	public RequestParam toRequestParam(String... ofields) {
		// Flushing first makes reflected field values visible to getColumnValue below.
		TBean.this.flush();
		Set<String> sfields = Tool.Format.arrToSet(ofields);
		 
		// Clones the current request's parameters instead of mutating them, so request-level
		// values travel with the statement.
		RequestParam rp = Bee.getRequestParam()==null?new RequestParam():Bee.getRequestParam().cloneNew();
		rp.put("_hashcode",hashCode());	 
		Set<String> fields = getFields();	
		fields.forEach(field -> {			 
			// A name prefixed with "-" excludes that column; plain names have no effect here.
			if(sfields.contains("-"+field)) return; //排除字段
			Object val = TBean.this.getColumnValue(field);
			if(Format.noEmpty(val))
				rp.put(field,val);
		});
		return rp;
	}
	
	@Override
	public void flush() {
		if(tbItem==null) return ;
		
		//刷新其他属性到值对象中，以便转换
		Map<String, Field> map = tbItem.getDeverField(this.getClass());
		// Reflection errors are swallowed, so a field that can't be read is skipped and the others
		// are still copied.
		for(Field field:map.values()) {
			try { 
				setValue(field.getName(),field.get(this));
			} catch (Exception e) {  }
		}
	}
	
	@Override
	public VSql build(QEnum.Func func) { 
		// Returns null instead of throwing when no table is mapped.
		if(qtable==null) return null;
		return qtable.build(func,toRequestParam());
	}
}
