/*
 * Stores Engine table objects as cache hashes named by their primary key and reads them back.
 * getTableCache binds an instance to a named cache group and returns null when that group has no
 * Cache; set writes each non-null field as a string, optionally mapping another key to the primary
 * key, and getValue rebuilds an object from a hash.
 */
package bee.cloud.cache;

import bee.cloud.core.db.Holder;
import bee.cloud.engine.db.core.Engine;
import bee.cloud.engine.db.relation.TableItem;
import bee.tool.err.BeeException;

import java.util.Map;

/**
 * 表缓存接口 <BR>
 */
public class TableCache  {

	private Cache cache = null;
	
	public static TableCache getTableCache(String group) {
		Cache c = CacheManage.getCache(group);
		if(c==null) {
			return null;
		}
		TableCache tbCache = new TableCache();
		tbCache.cache = c;
		return tbCache;
	}
	
	/**
	 * 缓存表对像
	 * @param <T>
	 * 
	 * @param table    表对像
	 */
	public <T extends Engine> void set(T table) {
		TableItem tbItem = table.getTableItem();
		if(tbItem==null) {
			return ;
		}
		// Objects without table metadata or with a null primary key are skipped without writing
		// anything.
		Object o = tbItem.key.value(table);//主键
		if(o==null) {
			return ;
		}
		table.each((key,value)->{
			if(value!=null) {
				this.cache.hset(o.toString(), key,value.toString());
			}
		});
	}
	
	public <T extends Engine> void set(T table,String key) {
		TableItem tbItem = table.getTableItem();
		if(tbItem==null) {
			return ;
		}
		Object o = tbItem.key.value(table);//主键
		if(o==null) {
			return ;
		}
		// The extra key stores the primary key string, so a lookup by that key yields the hash
		// name to pass to getValue.
		this.set(table);
		cache.set(key, o.toString());
	}
	
	public String getValue(String key,String field) {
		String t =  cache.hget(key, field);
		return t;
	}
	
	public <T extends Engine>T getValue(Class<T> tclass,String key) {
		Map<String, String> map = cache.hgetAll(key);
		try {
			T tb = Holder.newInstance(tclass);
			tb.instance(map);
			return tb;
		} catch (Exception e) {
			throw new BeeException(e);
		}
	}
}
