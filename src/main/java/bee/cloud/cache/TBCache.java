/*
 * Mirrors one configured database table into a shared Cache group, one hash per row keyed
 * "datasource:name:primaryKey". ins() hands out a single TBCache per cache group and table uri;
 * update() then pages through the table 1000 rows at a time on a Repeat task, writing each row and
 * saving the last value of the configured update field so later runs fetch only rows from that
 * mark on. get, gets, getChildren and getTotal read rows and parent-to-children sets back, while
 * create and delete change rows and publish a MsgData (INSERT or DELETE) carrying the affected
 * primary keys. Progress of running loads is shared across instances through the static record map
 * keyed by table uri.
 */
package bee.cloud.cache;

import bee.cloud.core.db.DBE;
import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.Sql;
import bee.cloud.core.db.work.VSql;
import bee.cloud.engine.config.sqlmap.QApi;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.config.sqlmap.QTable;
import bee.cloud.engine.db.core.CBase;
import bee.tool.Tool;
import bee.tool.err.BeeException;
import bee.tool.string.Format;
import bee.tool.task.Repeat;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 指定表缓存操作接口
 * 
 */
public class TBCache {

	private static int STEP_TIME = 1200000;// 20分钟
	// 存放TBCacher队列
	private static Map<String, TBCache> caches = new HashMap<>();

	/** 缓存处理对像 */
	private final Cache cache;
	/** 表结构 */
	private final QTable qtable;
	/** 任务进度记录 **/
	private static final Map<String, Integer> record = new HashMap<>();
	
	private final static List<TBCache> queue = new ArrayList<>();
	/** 请求默认参数 **/
	private RequestParam params;

	/**
	 * Set while a load runs; a second update on the same instance returns at once instead of
	 * starting another pass.
	 */
	private boolean isRun = false;
	/**
	 * Rows written so far by the current load, recomputed after each page.
	 */
	private int count = 0;
	/**
	 * Status text of the latest load: in progress, failed or finished.
	 */
	private String info = "";
	private long overTime = 0;
	// 表最后更新时间值
	private String lastUpdateKey;
	// 缓存配置
	private QTable.QCache qcache;

	/**
	 * Key for the last seen update-field value, e.g. datasource "db" and table "user" give
	 * "db:_lastupdate:user".
	 */
	private TBCache(QTable qtable) {
		this.qtable = qtable;
		this.qcache = qtable.getCache();
		this.cache = CacheManage.getPipCache(qcache.group);
		this.lastUpdateKey = String.format("%s:_lastupdate:%s", this.qtable.datasource, this.qtable.name);
	}

	/**
	 * Same setup as the QTable constructor, but the table is looked up by its api path.
	 */
	private TBCache(String path) {
		this.qtable = QApi.getQTable(path);
		this.qcache = this.qtable.getCache();
		this.cache = CacheManage.getPipCache(qcache.group);
		this.lastUpdateKey = String.format("%s:_lastupdate:%s", this.qtable.datasource, this.qtable.name);
	}

	public Cache getCache() {
		return cache;
	}

	public boolean isRun() {
		return this.isRun;
	}

	public int getCount() {
		return count;
	}

	public String getInfo() {
		return info;
	}

	/**
	 * 执行表数据更新至缓存
	 * 
	 * @param qtable
	 * @param params
	 * @return
	 */
	public synchronized static final int update(QTable qtable, RequestParam params) {
		// The uri keys both the instance and the progress record; if record already holds it, a
		// load is underway and its current row count is returned instead of starting another,
		// while 0 means a new load was started.
		String path = qtable.uri;
		TBCache tbcache = ins(qtable);
		if (tbcache == null)
			throw new BeeException("[%s]不支持缓存，请配置对应缓存后再试！", path);
		// 判断是否正在执行中
		if (TBCache.record.containsKey(path))
			return TBCache.record.get(path);
		// update(params) resolves to the synchronous overload, so this static method blocks until
		// the load ends.
		tbcache.params = params;
		tbcache.update(params);
		return 0;
	}

	/**
	 * Reloads with default parameters, waits for completion, then calls the listener.
	 */
	public final void update(Listener listener) {
		update(null,listener);
	}

	public final void update(RequestParam params) {
		update(params, null);
	}
	
	public final void update(RequestParam params, boolean isSync) {
		update(params,isSync, null);
	}

	/**
	 * Every overload without an explicit flag passes isSync true.
	 */
	public final void update(RequestParam params, Listener listener) {
		update(params,true, listener);
	}

	/**
	 * Shared by all TBCache instances, so only one load of any table can be started, or waited on,
	 * at a time.
	 */
	private static Object lock = new Object();
	public final void update(RequestParam rp,boolean isSync, Listener listener) {
		synchronized (lock) {
			// A null argument becomes an empty RequestParam; otherwise the caller's object itself
			// is kept and every page writes pageno, pagesize and the filter into it.
			this.params = rp == null ? new RequestParam() : rp;
			String path = qtable.uri;
			this.info = "任务处理中！";
			// info is set before the isRun check, so a rejected call still shows the in-progress
			// message.
			if (this.isRun)
				return;
			this.isRun = true;
			// 全量重新生成缓存
			if (this.params.asBoolean("full_update")) {
				// Full rebuild: the row keys under the table prefix and the last-update key are
				// deleted before lastUpdate is read below, so the pass runs with no filter and
				// reloads every row.
				String keyPrefix = cache.getCacheKeyPrefix(qtable.datasource, qtable.name);
				Set<String> keys = cache.keys(keyPrefix);
				if (keys != null && (!keys.isEmpty()))
					cache.del(keys);// 删除缓存中所有的表数据
				cache.del(this.lastUpdateKey);// 删除缓存中当前表的最数据更新时间
			}
			// counter.serial() supplies the page number for each call of go().
			Repeat.Counter counter = new Repeat.Counter();
			int pagesize = 1000;
			// Read once; every page reuses this starting mark, and marks written during the run
			// only affect the next update.
			String lastUpdate = cache.get(this.lastUpdateKey);
			Repeat repeat = new Repeat() {
				@Override
				public boolean go() {
					int pageno = counter.serial();
					TBCache.this.params.put("pageno", pageno).put("pagesize", pagesize);
					// Rows are ordered by the configured update field so that the last row of each
					// page carries the value stored as the mark.
					if (Tool.Format.noEmpty(TBCache.this.qtable.getCache().fieldName)) {
						TBCache.this.params.put("orderby", TBCache.this.qtable.getCache().fieldName);
					}
					// Incremental load: when an update field is configured, the caller did not
					// already filter on it and a mark exists, the mark becomes the filter value
					// for that field.
					if (Tool.Format.noEmpty(TBCache.this.qtable.getCache().fieldName)
							&& !TBCache.this.params.has(TBCache.this.qtable.getCache().fieldName)
							&& Tool.Format.noEmpty(lastUpdate)) {
						TBCache.this.params.put(TBCache.this.qtable.getCache().fieldName, lastUpdate);
					}
					DBE.Param param = new DBE.Param(path, QEnum.Func.QUERY, TBCache.this.params);
					// Each page takes its own Sql, which every exit path below hands back with
					// recovery().
					Sql sql = DBE.getSqlNoCache();
					List<CBase> list;
					try {
					list = sql.query(param);
					for (CBase tb : list)
						TBCache.this.createCache(tb);
					if (list.size() > 0) {
						Object value = list.get(list.size() - 1).getValue(TBCache.this.qtable.getCache().fieldName);
						if(Format.noEmpty(value)) {
							// Dates are saved as epoch milliseconds, e.g. one second after the
							// epoch is stored as "1000"; other values use toString().
							if(value instanceof Date) {
								Date date = (Date) value;
								TBCache.this.cache.set(TBCache.this.lastUpdateKey, date.getTime()+"");
							}else {
								TBCache.this.cache.set(TBCache.this.lastUpdateKey, value.toString());
							}
						}	
					}
					// Writes for the page go through the pipelined cache and are flushed before
					// progress is recorded.
					TBCache.this.cache.flush();
					// A full page counts pagesize rows; a short last page subtracts the gap, e.g.
					// pageno 3 with 250 rows gives 3000 − 750 = 2250.
					TBCache.this.count = pageno * pagesize;
					TBCache.this.count = list.size() < pagesize ? TBCache.this.count - (pagesize - list.size())
							: TBCache.this.count;
					TBCache.record.put(path, TBCache.this.count);// 记录进度
					} catch (RuntimeException e) {
						// On a query or cache failure the progress entry and run flag are cleared
						// so a later update can start; it returns true like the finished path, but
						// the listener is not called.
						TBCache.record.remove(path);
						TBCache.this.isRun = false;
						TBCache.this.info = "任务数据处理失败！";
						sql.recovery();
						Tool.Log.info("任务数据处理失败！{}", e.getMessage());
						return true;
					}
					// A page shorter than pagesize is the last one: the cache is closed, the run
					// is marked finished and the listener fires. A table of exactly 2000 rows
					// therefore needs a third, empty page to finish.
					if (list == null || list.size() < pagesize) {
						TBCache.record.remove(path);
						TBCache.this.cache.flush();
						TBCache.this.cache.close();
						TBCache.this.isRun = false;
						TBCache.this.overTime = System.currentTimeMillis();
						TBCache.this.info = "任务数据处理完毕！";
						Tool.Log.info("任务数据处理完毕！");
						sql.recovery();
						if (listener != null) {
							listener.go();
						}
						return true;
					} else {
						// A full page returns false, meaning more rows may follow.
						sql.recovery();
						return false;
					}
				}
			};
			// With isSync the caller polls every 10 seconds until the Repeat task stops, still
			// holding lock.
			repeat.start(); 
			while(isSync) {//同步等待执行
				if(!repeat.isRun()) {
					return;
				}
				Tool.sleep(10000);
			}
		}
		
	}

	/**
	 * 批量获取表数据
	 * 
	 * @param ids
	 * @return
	 */
	public final <T> List<T> gets(Set<Object> ids) {
		// Ids with no cached row are skipped, so the result can be shorter than ids; order follows
		// the set's iteration.
		List<T> list = new ArrayList<>();
		for (Object id : ids) {
			T tb = get(id);
			if (tb == null) {
				continue;
			}
			list.add(tb);
		}
		return list;
	}

	/**
	 * 根据父id获取所有孩子节点
	 * 
	 * @param parentIds
	 * @return
	 */
	public final <T> List<T> getChildren(Set<Object> parentIds) {
		// The first parent's children key becomes the base set and the others are unioned into it,
		// e.g. parents 1, 2, 3 give the union of "…:1:children", "…:2:children" and
		// "…:3:children".
		String cpkey = null;
		String ckey = null;
		Set<String> keybs = new HashSet<>();
		for (Object pid : parentIds) {
			ckey = String.format("%s:%s:%s:children", this.qtable.datasource, this.qtable.name, pid);
			if (cpkey == null) {
				cpkey = ckey;
				continue;
			}
			keybs.add(ckey);
		}
		Cache.RSet rset = this.cache.getRSet(cpkey);
		Set<String> cids = rset.union(keybs);
		Set<Object> childrenIds = new HashSet<>();
		// Child ids come back as strings and are looked up in that form by gets.
		cids.forEach(cid -> {
			childrenIds.add(cid);
		});
		return gets(childrenIds);
	}

	/**
	 * 根据父id获取孩子节点数量
	 * 
	 * @param parentIds
	 * @return
	 */
	public final <T extends CBase> long getTotal(Set<Object> parentIds) {
		// Sizes are summed per parent, so a child listed under two parents counts twice, unlike
		// getChildren's union.
		long total = 0L;
		for (Object pid : parentIds) {
			String ckey = String.format("%s:%s:%s:children", this.qtable.datasource, this.qtable.name, pid);
			Cache.RSet rset = this.cache.getRSet(ckey);
			long size = rset.size();
			total += size;
		}
		return total;
	}

	/**
	 * 根据表id从缓存获取表数据
	 * 
	 * @param id
	 *            表id
	 * @return
	 */
	public final <T> T get(Object id) {
		// Same key layout that deleteTable removes; hgetTable rebuilds the row object from the
		// hash.
		String key = String.format("%s:%s:%s", this.qtable.datasource, this.qtable.name, id);
		T tb = this.cache.hgetTable(key);
		return tb;
	}

	/**
	 * Callback run after the final page of a load has been written.
	 */
	public static interface Listener {
		void go();
	}

	/**
	 * 获取表缓存对象实例
	 * 
	 * @param qtable
	 *            表结构
	 * @return TBCache
	 */
	public final static TBCache ins(QTable qtable) {
		QTable qt = qtable;
		// Returns null when the table is missing, has no cache configuration, has no primary key,
		// or its cache group yields no Cache.
		if (qt == null || Format.isEmpty(qt.getCache())) {
			return null;
		}
		if (qt.pk() == null) {
			Tool.Log.info("表【{}】无主键，不支持缓存。", qt.name);
			return null;
		}
		// One instance per cache group and table uri, created under the map's lock so concurrent
		// callers share it.
		String key = qt.getCache().group + ":" + qt.uri;
		synchronized (caches) {
			if (!caches.containsKey(key)) {
				TBCache tc = new TBCache(qt);
				// Instances whose group has no Cache are not stored, so later calls try again.
				if (tc.cache == null)
					return null;
				caches.put(key, tc);
			}
			return caches.get(key);
		}
	}

	/**
	 * 重建主键记录缓存
	 * 
	 * @param id
	 */
	public final void create(Object id) {
		// Loads the row by primary key and hands it to create(CBase), which rewrites its hash and
		// publishes INSERT.
		RequestParam rp = new RequestParam();
		rp.put(this.qtable.pk().name, id);
		VSql vsql = this.qtable.build(QEnum.Func.SELECT, rp);
		vsql.clearCache();
		CBase table = DBE.load(vsql, true);
		create(table);
	}

	/**
	 * 重建主键记录缓存
	 * 
	 * @param ids
	 */
	@SuppressWarnings("unchecked")
	public final <T> void create(Set<Object> ids) {
		RequestParam rp = new RequestParam();
		// All ids go into a single QUERY filter on the primary key, as the string Format.setToStr
		// makes of the set.
		rp.put(this.qtable.pk().name, Format.setToStr(ids));
		VSql vsql = this.qtable.build(QEnum.Func.QUERY, rp);
		vsql.clearCache();
		List<T> tables = DBE.queryBeans(vsql, true);
		if (Format.isEmpty(tables))
			return;
		// CBase results also publish one INSERT each; other bean types are only written to the
		// cache.
		for (T t : tables) {
			if (t instanceof CBase) {
				this.create((CBase) t);
			} else {
				createCache(t);
			}
		}
	}

	/**
	 * 写入表记录缓存
	 * 
	 * @param table
	 */
	private final <T> void createCache(T table) {
		this.cache.hset(table);
	}

	/**
	 * 重建表记录缓存并发布通知
	 * 
	 * @param table
	 */
	public final <T extends CBase> void create(T table) {
		// The hash is written first, then the row's primary key is announced in an INSERT message
		// on this cache.
		this.createCache(table);
		MsgData data = new MsgData();
		data.setFunc(QEnum.Func.INSERT);
		data.setDsName(this.qtable.datasource);
		data.setTableName(this.qtable.name);
		data.addPK(table.getPK().toString());
		this.cache.publish(data);
	}

	/**
	 * 批量重建表记录缓存并发布通知
	 * 
	 * @param <T>
	 * 
	 * @param tables
	 */
	public final <T extends CBase> void create(List<T> tables) {
		if (tables == null || tables.isEmpty())
			return;
		// Unlike repeated create(CBase) calls, one message carries every primary key; duplicates
		// collapse in the set.
		Set<String> pks = new HashSet<>();
		for (T tb : tables) {
			this.createCache(tb);
			pks.add(tb.getPK().toString());
		}
		MsgData data = new MsgData();
		data.setFunc(QEnum.Func.INSERT);
		data.setDsName(this.qtable.datasource);
		data.setTableName(this.qtable.name);
		data.setPks(pks);
		this.cache.publish(data);
	}

	/**
	 * 删除缓存表的指定id记录
	 * 
	 * @param id    表主键
	 */
	private final void deleteTable(Object id) {
		// Matches the key that get reads.
		String key = String.format("%s:%s:%s", this.qtable.datasource, this.qtable.name, id);
		this.cache.del(key);
	}

	/**
	 * 删除表的缓存记录
	 * 
	 * @param id     表主键
	 */
	public final void delete(Object id) {
		// Removes the row hash, then publishes DELETE with the id's string form.
		this.deleteTable(id);
		MsgData data = new MsgData();
		data.setFunc(QEnum.Func.DELETE);
		data.setDsName(this.qtable.datasource);
		data.setTableName(this.qtable.name);
		data.addPK(id.toString());
		this.cache.publish(data);
	}

	/**
	 * 删除表的缓存记录
	 * 
	 * @param ids 表主键集
	 */
	public final void delete(Set<Object> ids) {
		// All hashes are removed before a single DELETE message lists every id.
		for (Object id : ids) {
			this.deleteTable(id);
		}
		MsgData data = new MsgData();
		data.setFunc(QEnum.Func.DELETE);
		data.setDsName(this.qtable.datasource);
		data.setTableName(this.qtable.name);
		Set<String> sids = new HashSet<>();
		ids.forEach(id -> {
			sids.add(id.toString());
		});
		data.setPks(sids);
		this.cache.publish(data);
	}
}
