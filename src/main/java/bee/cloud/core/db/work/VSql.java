/*
 * Describes one built SQL unit. It holds the SQL text with its parameter list and datasource, and
 * the table, bean, cache and output configuration it came from. It also carries the ids, fields
 * and parameter names it uses, plus its joins, relations, siblings and transaction settings.
 * buildChildren, getCount and append link further VSql units to it, and Sibling and Transaction
 * are nested contracts for cross-queries and commit behaviour.
 */
package bee.cloud.core.db.work;

import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.config.sqlmap.QBean;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.config.sqlmap.QTable;
import bee.cloud.engine.config.sqlmap.Relation;
import bee.tool.Tool;

import java.util.List;
import java.util.Map;
import java.util.Set;

 /**
  * 核心配置，同时包含QTable和QBean。
  * **/
public interface VSql {

	void addOutField(String returnField);

	StringBuilder getSql();
	/**获取SQL中的参数集合**/
	List<Object> getParams();

	String getDS();

	/**
	 * 表配置信息
	 */	
	QTable getQTable();

	/**缓存配置信息**/
	QTable.QCache getCache();

	String getSearch();

	/**
	 * 引导配置
	 */
	QBean getQBean();

	/** 去除当前缓存 **/
	void clearCache(); 

	//bean的结果输出配置
	QEnum.QOut getResult();

	/** 功能类型 **/
	Sql.Crud getCrud();
	/**主键集合**/
	Set<Object> getIds();
	/** 父配置主键集合 **/
	Set<Object> getParentIds();
	/**
	 * 获取返回字段集合
	 */
	Set<String> getReturnFields();
	/** where条件中的属性名称 **/
	Set<String> getWhereParams();
	/**子配置对应的父配置的关联字段**/
	String getKey();
	/**主键名称**/
	String getPK();
	/**配置访问路径*/
	String getPath();
	/** 验证错误处理类型 ****/
	Sql.VType getVType();
	/**查询函数**/
	QEnum.Func getFunc();
	/** 相关数据内容 **/
	RequestParam getData();	
	/**关联表集合**/
	Set<QTable> getJoinTables();
	/**获取所有参数名称**/
	Set<String> getParamNames();	
	/**where条件中的组合参数名称**/
	Map<String, Set<String>> getCompParamNames();
	/** 当前事务参数 **/
	Transaction getTransaction();
	/** 获取包装配置 **/
	List<Relation.Wrap> wraps();
	/** 关联关系 **/
	List<Relation> relations();
	/** 交叉查询 **/
	List<Sibling> siblings();
	/** 输出个性化属性 **/
	Map<String,String> getAttrs();	
	/**生成子配置**/
	VSql buildChildren(String DS,QEnum.Func tempFunc, RequestParam re);		
	/**获取计数配置**/
	VSql getCount();	
	/**键值对象**/
	Map<String, Object> getDics();	
	/**是否为关联查询**/
	boolean isJoin();	
	//添加一个配置对象
	void append(VSql vSql);
	/**调用者**/
	Tool.Caller getCaller();
	/** 字段集合 **/
	Map<String,Integer> getFields();
	/** 实例属性 **/
	<T> T getExt(String key);
	/** true:rmi调用*/
	boolean isRmi();
	/**
	 * 关联配置，可传入父实例和子实例的关联字段等
	 */
	public interface Sibling {

		/**
		 * The two toVSql overloads differ only in whether request data is supplied for the
		 * sibling's VSql; getLinkField gives the field that links the parent and child instances.
		 */
		VSql toVSql();

		VSql toVSql(RequestParam data);

		QEnum.Func getFunc();

		String getLinkField();

	}
	/**事务参数：是否自动提交及事务隔离级别*/
	public interface Transaction {

		/**
		 * autoCommit and level together give the commit mode and isolation level returned by
		 * getTransaction.
		 */
		boolean autoCommit();

		int level();

	}
}
