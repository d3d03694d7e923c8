package bee.cloud.core.db.work;

import bee.cloud.cache.Cache;
import bee.cloud.core.Bee;
import bee.cloud.core.db.RequestParam;

/**
 * 访问数据库接口定义
 */

public interface BeeService 
{
	/** 获取内部SQL访问类 **/
	public Sql getSql();
	
	/**
	 * 获取内部SQL访问类
	 * @param autoCommit {true:自动提交;false:手动提交}
	 */
	public Sql getSql(boolean autoCommit);
	
	/** 获取无缓存的内部SQL访问类 **/
	public Sql getSqlNoCache();
	
	/** 获取请求实体 **/
	public RequestParam getRequestParam();
	
	/** 获取缓存对象 **/
	public Cache getCache(String bid);
	
	/**
	 * 获取内存缓存对象。
	 */
	public Cache getPipCache(String bid);
	
	/**
	 * 获取响应请求，常用于获取数据缓存
	 **/
	public Bee.Resreq getResponse();
}
