/*
 * Declares the data-access operations. A VSql is built from a DBE.Param, or from a table class,
 * function and request, and is then executed, loaded or queried. Insert, update and delete work on
 * CBase tables, and a JDBC ResultSet can be turned into table objects. Cache, auto-commit and
 * transaction-level settings come as getter/setter pairs next to flush, recovery, commit and
 * rollback. The nested enums turn configuration strings into an operation kind and a
 * validation-error handling mode.
 */
package bee.cloud.core.db.work;

import bee.cloud.core.db.DBE;
import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.db.core.CBase;
import bee.cloud.engine.util.Result;
import bee.tool.string.Format;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface Sql {
	
	/**
	 * Each DBE.Param entry point (execute, load, loadBean, query, queryBeans) has a VSql overload,
	 * so one built VSql can be passed to several of these calls.
	 */
	public VSql build(DBE.Param param);
	public <T extends CBase> VSql build(Class<T> table, QEnum.Func func, RequestParam request);
	
	public Result execute(DBE.Param param);
	public Result execute(VSql vSql);
	
	//根据id删除
	public <T extends CBase> int delete(Class<T> clsTable,Object ... id);
	//根据主键集合删除
	public <T extends CBase> int delete(Class<T> clsTable, Set<?> setId);
	/** 新增数据 **/
	public <T extends CBase> void insert(T table,String... filterFields);
	/**
	 * 多条增加
	 * filterFields：过滤的字段
	 */
	public <T extends CBase> void insert(List<T> listTable,String... filterFields);
	//根据id更新数据
	public <T extends CBase> void update(T table,String... filterFields);
	//多条更新
	public <T extends CBase> void update(List<T> listTable,String... filterFields);
	
	//设置是否启用缓存
	public void setCache(boolean cache);
	//返回是否启用缓存
	public boolean isCache();
	//设置自动提交
	public void setAutoCommit(boolean autoCommit);
	//返回自动提交标记
	public boolean isAutoCommit();
	/**
	 * 设置事务级别
	 */
	public void setTransaction(int transaction);
	//返回事务级别
	public int getTransaction();
	
	public <T> T load(DBE.Param param);
	
	/**
	 * 查询方法
	 */
	public <T> T loadBean(DBE.Param param);
	
	/**
	 * 查询一个对象
	 */
	public <T> T load(VSql vSql);
	
	/**	 查询一个对象  **/
	public <T> T load(Class<T> clsTable,RequestParam dbEntity);
	
	/**
	 * 查询方法
	 */
	public <T> T loadBean(VSql vSql);
	
	//实例化表
	public <T> T newTable(Class<T> clsTable);

	/**
	 * 执行查询方法
	 */
	public <T> List<T> query(DBE.Param param);
	
	public <T> List<T> query(Class<T> clsTable,RequestParam dbEntity);
	
	/**
	 * 查询方法
	 */
	public <T> List<T> queryBeans(DBE.Param param);
	
	public <T> List<T> query(VSql vSql);
	
	/**
	 * 查询方法
	 */
	public <T> List<T> queryBeans(VSql vSql);
	/**
	 * @param mapKeyName 作为Map键值的字段名称
	 */
	public <K,T> Map<K, T> query(VSql vSql,String mapKeyName);
	
	/**
	 * @param listener 特殊对象监听器。用于在查询过程中对参数或数据进行监听。
	 */
	public <K,T> Map<K, T> query(VSql vSql,String mapKeyName,Listener listener);
	
	/**
	 * 把查询结果集转换为指定的类
	 */
	public <T extends CBase> List<T> rsToList(ResultSet rs,Class<T> clsTable);
	
	/**
	 * 把查询结果集转换为指定的类
	 * @param listener 特殊对象监听器。用于在查询过程中对参数或数据进行监听。
	 */
	public <T extends CBase> List<T> rsToList(ResultSet rs,Class<T> clsTable,Listener listener);
	
	/**
	 * 把查询结果集转换成数据表
	 */
	public <T extends CBase> T rsToTable(ResultSet rs,Class<T> clsTable);
	
	/** 
	 * 批量导入数据
	 * @return 更新数据的条数
	 */
	public int importData(VSql vSql);
	
	//将缓存的数据更新到数据库
	public void flush();
	//恢复
	public void recovery();
	//提交
	public void commit();
	//回滚
	public void rollback();
	
	/** SQL操作类型 **/
	public enum Crud {
		INSERT,UPDATE,SELECT,DELETE,OTHER;
		
		/**
		 * Empty input maps to OTHER; otherwise the name is lower-cased and trimmed, so " Count "
		 * becomes "count" and yields SELECT.
		 */
		public static Crud nameOf(String name) {
			if (Format.isEmpty(name)) {
				return OTHER;
			}
			
			switch (name.toLowerCase().trim()) {
			case "delete":
				return DELETE;
			// count, query and select all map to SELECT, so counting is classed as a read.
			case "count": return SELECT;
			case "query": return SELECT;
			case "select": return SELECT;			
			case "insert":
				return INSERT;				
			case "update":
				return UPDATE;
			}
			
			// Any unlisted name, such as "merge", falls back to OTHER rather than failing.
			return OTHER;
		}
	}
	
	/** 验证错误处理类型 **/
	public enum VType {
		error,skip,stop;
		
		/**
		 * Unlike Crud.nameOf, empty or unrecognised names return null, so callers must handle a
		 * missing mode; matching ignores case and surrounding spaces.
		 */
		public static VType nameOf(String name) {
			if (Format.isEmpty(name)) {
				return null;
			}
			
			switch (name.toLowerCase().trim()) {
			case "error": return error;
			case "skip": return skip;
			case "stop": return stop;
			}
			
			return null;
		}
	}
}
