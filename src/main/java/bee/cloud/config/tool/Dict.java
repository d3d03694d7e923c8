/*
 * Keeps data dictionaries, each a coded list of items, in static maps filled from a shared cache.
 * initCache splits the configured cache prefix into a cache group and a key template and, when
 * both channel names are configured, subscribes updateDict so insert and delete messages patch the
 * maps. init and reflesh rebuild everything in a fixed order: dictionaries first, then items
 * attached through pkDicts, then link copies. get and getDict read single dictionaries lazily from
 * a JSON value in the cache, and toMaps exports what is loaded, keyed by code.
 */
package bee.cloud.config.tool;

import bee.cloud.cache.Cache;
import bee.cloud.cache.CacheManage;
import bee.cloud.cache.MsgData;
import bee.cloud.config.BConfig;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.tool.Tool;
import bee.tool.string.Format;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds data dictionaries loaded from the cache, indexed by code in dicts and by primary key in
 * pkDicts and pkItems. All three maps are synchronized static maps, since they are changed from
 * the subscriber callback while other threads read them.
 */
public class Dict {

	/**
	 * Used both as the key for looking up the cache prefix and as the leading marker that get
	 * strips from a code.
	 */
	public static final String SIGN = "$";
	
	//按编码存放的数据字典
	private static final Map<String, Dict> dicts = Collections.synchronizedMap(new HashMap<>());
	
	/**
	 * pkDicts maps dict_id to the same Dict objects held in dicts; only dictionaries loaded by
	 * initDicts are here, so only they receive items from initDictItems. pkItems maps dict_item_id
	 * to each item attached that way.
	 */
	private static final Map<String, Dict> pkDicts = Collections.synchronizedMap(new HashMap<>());
	private static final Map<String, Item> pkItems = Collections.synchronizedMap(new HashMap<>());
	
	/**
	 * Configuration keys whose values are the channel names, which also serve as prefixes of the
	 * group and item hash keys.
	 */
	private static final String GROUP_TABLE = "cache.cache_key.dict.table.group";
	private static final String ITEM_TABLE = "cache.cache_key.dict.table.item";
	
	//缓存发布订阅的频道
	private static String groupTable = null;
	private static String itemTable = null;

	private String dictId;
	private String code;
	private String name;
	private String ename;
	private boolean single;
	private int type;
	private String link;//关联字典的编码，其字典项取自关联字典

	/**
	 * Set by initCache; it stays null when the prefix, the group or the cache itself is missing,
	 * and then every loader returns early.
	 */
	private static Cache cache;
	private final List<Item> items = new ArrayList<>();
	private static String KEY;// 缓存键模板，含 {code} 占位符
	
	private Dict() {}
	public void addItem(Item item) {
		items.add(item);
	}
	
	private static void initCache() {
		String prefix = BConfig.CachePrefix.getPrefix(SIGN);
		
		if(Tool.Format.isEmpty(prefix)) {
			return;
		}
		// The prefix has the form group;template, e.g. "g;dict:{code}" gives group "g" and KEY
		// "dict:{code}".
		String group = prefix.substring(0, prefix.indexOf(";"));
		if(Tool.Format.isEmpty(group)) {
			return;
		}
		KEY = prefix.substring(group.length() + 1);
		groupTable = BConfig.asText(GROUP_TABLE);
		itemTable = BConfig.asText(ITEM_TABLE);
		// The listener is added only while no cache is held yet, so later calls with a cache
		// already set do not subscribe again.
		if(cache == null) {
			cache = CacheManage.getCache(group);
			if(cache == null) {
				return;
			}
			// Without both channel names no listener is added, and the maps change only through
			// explicit reloads or lookups.
			if(Format.noEmptys(groupTable, itemTable)) {
				cache.subscriber(new Cache.RMessageListener() {
					@Override
					public void onMessage(MsgData message) {
						updateDict(message);
					}
				}, groupTable, itemTable);
			}
		}
	}
	
	/**
	 * Functions other than INSERT and DELETE, or other channels, are ignored. INSERT rereads only
	 * the given primary keys; DELETE edits the maps without reading the cache.
	 */
	private static void updateDict(MsgData message) {
		if(QEnum.Func.INSERT.equals(message.getFunc())) {
			Set<String> pks = message.getPks();
			if(message.toChannel().equals(itemTable)) {
				initDictItems(pks);
			}else if(message.toChannel().equals(groupTable)) {
				initDicts(pks);
			}
		}else if(QEnum.Func.DELETE.equals(message.getFunc())) {
			if(message.toChannel().equals(itemTable)) {
				Set<String> pks = message.getPks();
				pks.forEach(pk->{
					Item item = pkItems.remove(pk);
					if(item == null) {
						return;
					}
					Dict dict = pkDicts.get(item.getDictId());
					if(dict != null) {
						// List removal uses Item's generated equals, which compares all fields
						// rather than identity; linked dictionaries that copied this item keep it
						// until the next link pass.
						dict.getItems().remove(item);
					}
				});
			}else if(message.toChannel().equals(groupTable)) {
				Set<String> pks = message.getPks();
				pks.forEach(pk->{
					Dict dict = pkDicts.get(pk);
					if(dict == null) {
						return;
					}
					// The items are dropped from pkItems while the Dict still lists them, then the
					// dictionary leaves both maps.
					dict.getItems().forEach(item->pkItems.remove(item.getDictItemId()));
					pkDicts.remove(dict.getDictId());
					dicts.remove(dict.getCode());
				});
			}
		}
	}

	/**
	 * Builds a snapshot keyed by the code each dictionary is stored under.
	 */
	public static Map<String, Object> toMaps() {
		Map<String, Object> map = new HashMap<>();
		dicts.forEach((key, dict)->{
			map.put(key, dict.toMap());
		});
		return map;
	}
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<>();
		if(Format.noEmpty(code)) {
			map.put("code", code);
		}
		if(Format.noEmpty(name)) {
			map.put("name", name);
		}
		if(Format.noEmpty(ename)) {
			map.put("ename", ename);
		}
		map.put("single", single);
		map.put("type", type);
		Map<String, Object> items = new HashMap<>();
		this.items.forEach(item->{
			// Items are keyed by value, so two items sharing a value leave only the later one in
			// the map.
			items.put(item.value, item.toMap());
		});
		map.put("items", items);
		return map;
	}
	
	/**
	 * 是否已加载字典
	 * @param code
	 * @return
	 */
	public static boolean has(String code) {
		// Checks only what is already loaded; it never reads the cache.
		return dicts.containsKey(code);
	}
	public static Dict get(String code) {
		// A code with a leading "$" is looked up without it, e.g. "$sex" uses "sex", and is not
		// stored again here; a plain code found in the cache is also stored under the requested
		// code.
		if(code.startsWith(SIGN)) {
			code = code.substring(1);
			if(dicts.containsKey(code)) {
				return dicts.get(code);
			}
			return getDict(code);
		}
		if(dicts.containsKey(code)) {
			return dicts.get(code);
		}
		Dict dict = getDict(code);
		if(dict != null) {
			dicts.put(code, dict);
		}
		return dict;
	}
	/**
	 * Lazily sets up the cache, then reads the JSON value at KEY with {code} replaced, e.g.
	 * "dict:{code}" and "sex" give "dict:sex"; null means no template, no cache or no value.
	 */
	public static Dict getDict(String code) {
		if(cache == null) {
			initCache();
		}
		if(dicts.containsKey(code)){
			return dicts.get(code);
		}
		if(Format.isEmpty(KEY)) {
			Tool.Log.warn("数据字典KEY[{}]为空！", code);
			return null;
		}
		if(cache == null) {
			return null;
		}
		String key = KEY.replace("{code}", code);
		String sdict = cache.get(key);
		if(Tool.Format.isEmpty(sdict)) {
			return null;
		}
		JsonNode json = Tool.Json.readTree(sdict);
		Dict dict = init(json);
		return dict;
	}
	/**
	 * Dictionaries built from JSON get no dictId and never enter pkDicts, so item messages never
	 * reach them; they are registered in dicts under the code found in the JSON.
	 */
	private static Dict init(JsonNode json) {
		Dict dict = new Dict();
		dict.code = json.get("code").asText(null);
		dict.name = json.get("name").asText(null);
		dict.ename = json.get("ename").asText(null);
		dict.single = json.get("single").asBoolean(false);
		JsonNode jitem = json.get("items");
		jitem.forEach((node)->{
			Item item = new Item();
			item.name = node.get("name").asText(null);
			item.ename = node.get("ename").asText(null);
			item.remark = node.get("remark").asText(null);
			// Sort order falls back from "order" to "sort" to 0.
			item.order = node.has("order")? 
				node.get("order").asInt():
				node.has("sort")?
					node.get("sort").asInt():
					0;
			// The item value doubles as its code.
			String s = node.get("value").asText(null);
			item.value = s;
			item.code = s;
			
			dict.addItem(item);
		});
		dicts.put(dict.code, dict);
		return dict;
	}
	
	/**
	 * Registers an empty dictionary, replacing any one already held under that code.
	 */
	public static Dict init(String code, String name) {
		Dict dict = new Dict();
		dict.code = code;
		dict.name = name;
		dicts.put(dict.code, dict);
		return dict;
	}
	
	/**
	 * 初始化数据字典
	 */
	private static void initDicts() {
		initDicts(null);
	}
	/**
	 * A null or empty pks means a full reload; otherwise only the listed records are read.
	 */
	private static void initDicts(Set<String> pks) {
		if(cache == null) return ;
		
		Set<String> dkeys;
		if(Format.isEmpty(pks)) {
			// A full reload scans with the first two colon segments of the channel name, e.g.
			// "a:b:c" gives "a:b:*", and clears both dictionary maps but not pkItems, so
			// initDictItems must run afterwards to attach items to the new Dict objects.
			String[] tmp = groupTable.split(":");
			String dictKeys = String.format("%s:%s:%s", tmp[0], tmp[1], "*");
			dkeys = cache.keys(dictKeys);
			pkDicts.clear();
			dicts.clear();
		}else {
			dkeys = new HashSet<>();
			pks.forEach(pk->{
				// Each record key is the channel name, ":" and the pk, e.g. "t:dict" and "7" give
				// "t:dict:7".
				dkeys.add(new StringBuilder(String.valueOf(groupTable)).append(":").append(pk).toString());
			});
		}
		// hgets returns each hash keyed by its cache key; on a null result the method returns, and
		// a full reload has already cleared the maps by then.
		Map<String, Map<String, String>> cacheDicts = cache.hgets(dkeys);
		if(cacheDicts == null) {
			return;
		}
		cacheDicts.forEach((pk, sdict)->{
			String code = sdict.get("code");
			
			// An existing Dict with the same code is updated in place, so its items are kept. Every
			// loaded dict is registered in pkDicts.
			Dict dict = dicts.containsKey(code) ? dicts.get(code) : new Dict();
			dict.setDictId(sdict.get("dict_id"));
			dict.setCode(sdict.get("code"));
			dict.setName(sdict.get("name"));
			dict.setEname(sdict.get("ename"));
			dict.setType(Tool.Format.strToInt(sdict.get("type"), 0));
			// single defaults to true only for type 0, e.g. a missing single with type 2 gives
			// false.
			dict.setSingle(Tool.Format.strToBoolean(sdict.get("single"), dict.getType() == 0));
			dict.setLink(sdict.get("link"));
			
			pkDicts.put(dict.getDictId(), dict);
			if(!dicts.containsKey(code)) {
				dicts.put(dict.getCode(), dict);
			}
			// Each hash is cleared once copied, and the outer map after the loop.
			sdict.clear();
		});
		
		cacheDicts.clear();
		// Only partial reloads redo link copies here; reflesh and init call initDictsLink
		// themselves after items are loaded.
		if(pks != null) {
			initDictsLink();
		}
	}
	
	/**
	 * Each step needs the maps filled by the one before: items attach through pkDicts, and links
	 * copy the loaded items.
	 */
	public static void reflesh() {
		initDicts();
		initDictItems();
		initDictsLink();
	}
	
	/**
	 * 拷贝数据字典源
	 */
	private static void initDictsLink() {
		// A linked dictionary gets its items replaced by the Item objects of the dictionary it
		// names, so both lists share the same items; an unknown link leaves the items as they are.
		dicts.forEach((code, dict)->{
			if(Format.noEmpty(dict.link)) {
				Dict odict = dicts.get(dict.link);
				if(odict != null) {
					dict.items.clear();
					dict.items.addAll(odict.items);
				}
			}
		});
	}
	
	/**
	 * 初始化数据字典项
	 */
	private static void initDictItems() {
		initDictItems(null);
	}
	private static void initDictItems(Set<String> pks) {
		if(cache == null) return ;
		
		Set<String> ikeys;
		// A full item reload clears pkItems, so every item found is created anew and attached to
		// its dictionary.
		if(Format.isEmpty(pks)) {
			String[] tmp = itemTable.split(":");
			String itemKeys = String.format("%s:%s:%s", tmp[0], tmp[1], "*");
			ikeys = cache.keys(itemKeys);
			pkItems.clear();
		}else {
			ikeys = new HashSet<>();
			pks.forEach(pk->{
				ikeys.add(new StringBuilder(String.valueOf(itemTable)).append(":").append(pk).toString());
			});
		}
		Map<String, Map<String, String>> cacheItems = cache.hgets(ikeys);
		if(cacheItems == null) {
			return;
		}
		cacheItems.forEach((pk, sitem)->{
			// An item already known is updated in place and stays in whatever list holds it, even
			// when its dict_id changed.
			Item item = pkItems.containsKey(sitem.get("dict_item_id")) 
					? pkItems.get(sitem.get("dict_item_id")): new Item();
			item.setDictItemId(sitem.get("dict_item_id"));
			item.setDictId(sitem.get("dict_id"));
			item.setCode(sitem.get("code"));
			item.setName(sitem.get("name"));
			item.setOrder(Tool.Format.strToInt(sitem.get("order")));
			item.setEname(sitem.get("ename"));
			// The item remark is read from the hash field "remark", as Dist does.
			item.setRemark(sitem.get("remark"));
			item.setValue(sitem.get("value"));
			
			// Only new items whose dictionary is in pkDicts are attached and recorded; others are
			// skipped, so a later reload or message treats them as new again.
			if(!pkItems.containsKey(item.getDictItemId()) && pkDicts.containsKey(item.getDictId())) {
				Dict dict = pkDicts.get(item.getDictId());
				dict.addItem(item);
				pkItems.put(item.getDictItemId(), item);
			}
			sitem.clear();
		});
		cacheItems.clear();
	}
	
	/**
	 * 初始化数据字典
	 */
	public static void init() {
		Tool.Progress progress = new Tool.Progress();
		long time = System.currentTimeMillis();
		try {
			Tool.Log.info("开始同步数据字典到缓存");
			// Retries the cache setup if either part is missing; the finally block still runs on
			// the early returns below.
			if(cache == null || KEY == null) {
				initCache();
			}
			if(cache == null){
				return;
			}
			if(KEY == null) {
				Tool.Log.info("缓存中没有字典配置内容！");
				return;
			}
			progress.start();
			initDicts();
			initDictItems();
			initDictsLink();
		} catch (Exception e) {
			Tool.Log.error(e);
		} finally {
			progress.stop();
			// Integer division gives whole seconds, e.g. 2500 ms logs 2.
			Tool.Log.info("完成同步数据字典到缓存，用时：{}s", (System.currentTimeMillis()-time)/1000);
			// The cache is closed once loading ends, whatever the outcome.
			if(cache != null){
				cache.close();
			}
		}
	}
	
	public String getDictId() {
		return this.dictId;
	}
	
	public String getCode() {
		return this.code;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getEname() {
		return this.ename;
	}
	
	public boolean isSingle() {
		return this.single;
	}
	
	public int getType() {
		return this.type;
	}
	
	public String getLink() {
		return this.link;
	}
	
	public List<Dict.Item> getItems() {
		return this.items;
	}
	
	public void setDictId(final String dictId) {
		this.dictId = dictId;
	}
	
	public void setCode(final String code) {
		this.code = code;
	}
	
	public void setName(final String name) {
		this.name = name;
	}
	
	public void setEname(final String ename) {
		this.ename = ename;
	}
	
	public void setSingle(final boolean single) {
		this.single = single;
	}
	
	public void setType(final int type) {
		this.type = type;
	}
	
	public void setLink(final String link) {
		this.link = link;
	}
	
	/**
	 * Compares every field including the item list, whose elements compare by Item's generated
	 * value equality; since fields and items change after loading, the result for a given pair can
	 * change too.
	 */
	public boolean equals(final Object o) {
		if(o == this) return true;
		if(!(o instanceof Dict)) return false;
		final Dict other = (Dict)o;
		if(!other.canEqual((Object)this)) return false;
		if(this.isSingle() != other.isSingle()) return false;
		if(this.getType() != other.getType()) return false;
		Object this$dictId = this.getDictId();
		final Object other$dictId = other.getDictId();
		if(this$dictId == null ? other$dictId != null : !((Object)this$dictId).equals(other$dictId)) return false;
		Object this$code = this.getCode();
		final Object other$code = other.getCode();
		if(this$code == null ? other$code != null : !((Object)this$code).equals(other$code)) return false;
		Object this$name = this.getName();
		final Object other$name = other.getName();
		if(this$name == null ? other$name != null : !((Object)this$name).equals(other$name)) return false;
		Object this$ename = this.getEname();
		final Object other$ename = other.getEname();
		if(this$ename == null ? other$ename != null : !((Object)this$ename).equals(other$ename)) return false;
		Object this$link = this.getLink();
		final Object other$link = other.getLink();
		if(this$link == null ? other$link != null : !((Object)this$link).equals(other$link)) return false;
		Object this$items = this.getItems();
		final Object other$items = other.getItems();
		if(this$items == null ? other$items != null : !((Object)this$items).equals(other$items)) return false;
		return true;
	}
	
	protected boolean canEqual(final Object other) {
		return other instanceof Dict;
	}
	
	/**
	 * Mixes the same fields as equals with multiplier 59, using 79 or 97 for single and 43 for
	 * null values.
	 */
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		result = result * PRIME + (this.isSingle() ? 79 : 97);
		result = result * PRIME + this.getType();
		Object $dictId = this.getDictId();
		result = result * PRIME + ($dictId == null ? 43 : ((Object)$dictId).hashCode());
		Object $code = this.getCode();
		result = result * PRIME + ($code == null ? 43 : ((Object)$code).hashCode());
		Object $name = this.getName();
		result = result * PRIME + ($name == null ? 43 : ((Object)$name).hashCode());
		Object $ename = this.getEname();
		result = result * PRIME + ($ename == null ? 43 : ((Object)$ename).hashCode());
		Object $link = this.getLink();
		result = result * PRIME + ($link == null ? 43 : ((Object)$link).hashCode());
		Object $items = this.getItems();
		result = result * PRIME + ($items == null ? 43 : ((Object)$items).hashCode());
		return result;
	}
	
	public String toString() {
		return "Dict(dictId=" + this.getDictId() + ", code=" + this.getCode() + ", name=" + this.getName() + ", ename=" + this.getEname() + ", single=" + this.isSingle() + ", type=" + this.getType() + ", link=" + this.getLink() + ", items=" + this.getItems() + ")";
	}
	
	/**
	 * Lombok generates accessors, toString and field-based equality, which Dict.equals and the
	 * list removal in updateDict rely on.
	 */
	@Getter
	@Setter
	@ToString
	@EqualsAndHashCode
	public static class Item {
		private String dictItemId;
		private String dictId;
		private String code;
		private String name;
		private String ename;
		private String value;
		private String remark;
		private int order;
		
		/**
		 * Empty name, ename, value and remark are left out; order is always present.
		 */
		private Map<String, Object> toMap() {
			Map<String, Object> map = new HashMap<>();
			if(Format.noEmpty(name)) {
				map.put("name", name);
			}
			if(Format.noEmpty(ename)) {
				map.put("ename", ename);
			}
			if(Format.noEmpty(value)) {
				map.put("value", value);
			}
			if(Format.noEmpty(remark)) {
				map.put("remark", remark);
			}
			map.put("order", order);
			return map;
		}
	}
	
}
