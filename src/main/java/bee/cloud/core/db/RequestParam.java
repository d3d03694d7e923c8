/*
 * Holds one request's parameters: a Jackson JSON tree used as the body, plus header, cookie, uri,
 * query and original string maps, uploaded files grouped by field name, a shard key and a cached
 * business function. Reads walk dot-separated paths through the tree. Text reads fall back to
 * query, cookie and header when the tree has no value, while numeric reads fall back to query
 * only. Writes create missing levels, and where a scalar blocks a deeper path they use a sibling
 * named with a trailing "$", which remove and the top-level step of findNode also follow. Copies
 * made with super.clone share the header, cookie, uri and original objects and the file map with
 * their source, and cloneNew also gives the copy its own query and root. toRmiData packs
 * everything into one JSON object and init(RmiData) unpacks it.
 */
package bee.cloud.core.db;

import bee.cloud.config.BConfig;
import bee.cloud.core.Bee;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.db.core.CBase;
import bee.lang.Bit;
import bee.tool.Tool;
import bee.tool.date.Dater;
import bee.tool.file.FileItem;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * 请求参数
 */
public class RequestParam implements Cloneable {
	// 请求
	public final HeaderParam header = new HeaderParam();// 请求头信息
	public final CookieParam cookie = new CookieParam();// cookie信息
	public final UriParam uri = new UriParam();// uri信息
	public QueryParam query = new QueryParam();// query信息（cloneNew 时换为新的空对象）
	public final OriginalParam original = new OriginalParam();// 请求原始信息

	/**
	 * Uploaded files keyed by business field name. The no-arg constructor may point this at the
	 * current request's map, and copies made with super.clone share it too, so changes can reach
	 * those objects.
	 */
	private Map<String, List<FileItem>> fileItems = new HashMap<>();
	/**
	 * Set by checkSharderKey after every put whose trimmed field name starts with "!", and it
	 * holds the name without the "!". It is never cleared, so the last such put wins.
	 */
	private String sharderKey = null;
	/**
	 * Cached by toFunc on its first call or fixed by setFunc. Once it is set, later changes to
	 * method or uri no longer affect toFunc.
	 */
	private QEnum.Func func = null;

	/**
	 * The body tree starts as an empty object, but from, init, setRoot, putAll and the child
	 * getters can make it an array, a scalar or null. put, remove and clear cast it to ObjectNode
	 * and need an object root.
	 */
	private JsonNode root;

	/**
	 * 通过RMI远程获取数据结构包装为RequestParam
	 * 
	 * @param rd 远程数据
	 */
	public RequestParam(RmiData rd) {
		// Inside this chained call, the caller frame seen by the no-arg constructor belongs to
		// RequestParam itself rather than to a reflective accessor. So nothing is shared, and root
		// starts as an empty object before init fills it.
		this();
		init(rd);
	}

	/**
	 * 通过RMI远程获取数据结构包装
	 * 
	 * @param rd 远程数据
	 */
	public void init(RmiData rd) {
		// Null or empty data leaves the object unchanged, including any values already in root.
		if (rd == null || Tool.Format.isEmpty(rd.getData())) {
			return;
		}
		// Only root's fields are removed. Entries already in header, cookie, uri, query and
		// original stay, and incoming values are put over them.
		clear();
		JsonNode jn = Tool.Json.readTree(rd.getData());
		Iterator<String> fieldNames = jn.fieldNames();
		while (fieldNames.hasNext()) {
			String name = fieldNames.next();
			// The "root" entry goes through putAll. An object is merged field by field through
			// put, where dotted names become nested paths, and an array replaces the emptied
			// object root.
			if ("root".equals(name)) {
				putAll(jn.get(name));
				continue;
			}
			// Every other top-level name is routed by exact match to one of the five parameter
			// objects; these five and "root" are the only names with a target.
			SupParam param = //
					"header".equals(name) ? header
							: "cookie".equals(name) ? cookie
									: "uri".equals(name) ? uri
											: "query".equals(name) ? query
													: "original".equals(name) ? original
															: null;
			JsonNode node = jn.get(name);
			Iterator<String> cname = node.fieldNames();
			while (cname.hasNext()) {
				String n = cname.next();
				// Each value is stored through asText, so a number or boolean arrives as its text;
				// for example, 12 becomes "12".
				param.put(n, node.get(n).asText());
			}
		}

	}

	/**
	 * RequestParam转为可以跨应用传输的RmiData
	 * 
	 * @return
	 */
	public RmiData toRmiData() {
		// The five parameter objects are written as POJOs from getData and the root as an embedded
		// node. The result is one object with keys header, cookie, uri, query, original and root,
		// which init(RmiData) reads back.
		ObjectNode on = Tool.Json.newObjectNode();
		on.putPOJO("header", header.getData());
		on.putPOJO("cookie", cookie.getData());
		on.putPOJO("uri", uri.getData());
		on.putPOJO("query", query.getData());
		on.putPOJO("original", original.getData());
		on.set("root", root);
		RmiData rd = new RmiData();
		// String.getBytes without a charset encodes with the platform default charset.
		rd.setData(on.toString().getBytes());
		return rd;
	}

	public RequestParam() {
		// Reads the frame two levels up, the immediate caller of this constructor. When that
		// caller is a reflective constructor accessor and a current request exists, the new object shares the current
		// request's header, cookie, uri, query and original maps, its file items and its root by
		// reference instead of copying them, so writes through either object are seen by both.
		StackTraceElement ste = Thread.currentThread().getStackTrace()[2];
		String className = ste.getClassName();
		RequestParam rp = null;
		// Both conditions must hold; a reflective caller with no current request falls through to
		// a fresh empty root like any other caller.
		if (className.startsWith("jdk.internal.reflect.") && (rp = Bee.getRequestParam()) != null) {
			// 通过反射创建时沿用当前请求的参数
			cookie.datas = rp.cookie.datas;
			header.datas = rp.header.datas;
			original.datas = rp.original.datas;
			query.datas = rp.query.datas;
			uri.datas = rp.uri.datas;
			func = rp.func;
			fileItems = rp.fileItems;
			sharderKey = rp.sharderKey;
			root = rp.root;
			return;
		}
		root = Tool.Json.readTree("{}");
	}

	/**
	 * 通过json创建RequestParam
	 * 
	 * @param json 转换的对象
	 * @return
	 */
	public static RequestParam from(String json) {
		// init(String) leaves this empty root in place when json is null or readTree yields null.
		RequestParam param = new RequestParam();
		param.init(json);
		return param;
	}

	/**
	 * 通过json对象创建RequestParam
	 * 
	 * @param json 转换的对象
	 * @return
	 */
	public static RequestParam from(JsonNode json) {
		RequestParam param = new RequestParam();
		if(json != null) {
			// The node becomes the root as is, without a copy, so later puts through the result
			// change the caller's node. A null json keeps the empty object root.
			param.root = json;
		} 
		return param;
	}

	/**
	 * 通过map对象创建RequestParam
	 * 
	 * @param map 转换的对象
	 * @return
	 */
	public static RequestParam from(Map<String, ?> map) {
		RequestParam param = new RequestParam();
		param.root = Tool.Json.objToJson(map);
		return param;
	}

	/**
	 * K-V创建
	 * 
	 * @param key   键
	 * @param value 值
	 * @return
	 */
	public static <T> RequestParam from(String key, T value) {
		RequestParam param = new RequestParam();
		// Goes through put(String, Object), so a dotted key such as "a.b" builds
		// {"a":{"b":value}}.
		param.put(key, value);
		return param;
	}

	/**
	 * 通过json字符串设置根节点
	 * 
	 * @param json
	 */
	public void init(String json) {
		JsonNode jn = null;
		if (json != null) {
			jn = Tool.Json.readTree(json);
		}
		if (jn != null) {
			root = jn;
		}
	}

	/**
	 * json
	 * 
	 * @param json
	 */
	public void init(JsonNode json) {
		if (json != null) {
			root = json;
		}
	}

	/**
	 * 设置上传文件
	 * 
	 * @param fieldName 业务字段名
	 * @param fileItems 文件列表
	 */
	public void setFileItems(String fieldName, List<FileItem> fileItems) {
		this.fileItems.put(fieldName, fileItems);
	}

	/**
	 * 添加上传文件
	 * 
	 * @param fieldName 业务字段名
	 * @param fileItem  文件
	 */
	public void addFileItem(String fieldName, FileItem fileItem) {
		// A list registered with setFileItems is appended to in place, so it must accept add.
		// Otherwise a new ArrayList is created to hold the first file.
		if (fileItems.containsKey(fieldName)) {
			fileItems.get(fieldName).add(fileItem);
		} else {
			List<FileItem> items = new ArrayList<>();
			items.add(fileItem);
			fileItems.put(fieldName, items);
		}
	}

	/**
	 * 通过业务字段名获取上传文件
	 * 
	 * @param fieldName 业务字段名
	 * @return
	 */
	public List<FileItem> getFileItems(String fieldName) {
		return fileItems.get(fieldName);
	}

	/**
	 * 迭代上传文件
	 * 
	 * @param action 接收流程
	 */
	public void forEachFileItems(BiConsumer<String, List<FileItem>> action) {
		fileItems.forEach((k, v) -> action.accept(k, v));
	}

	/**
	 * 是否为空
	 * 
	 * @return
	 */
	public boolean isEmpty() {
		// Looks only at root: a null root or one with no child nodes counts as empty. Jackson
		// reports size zero for scalar nodes, so a scalar root counts too. Header and cookie are
		// ignored here, unlike in noEmpty().
		if (root != null && !root.isEmpty())
			return false;
		return true;
	}

	public String getMethod() {
		// A body field "_method" wins. When it is missing, asText also tries query, cookie and
		// header under "_method" before falling back to header.getMethod(). Example: body
		// {"_method":"PUT"} with header method GET gives "PUT".
		return asText("_method", header.getMethod());
	}

	/**
	 * header, cookie, param是否不全为空
	 * 
	 * @return 任一不为空时为true
	 */
	public boolean noEmpty() {
		// Returns false only when root has no children and neither cookie nor header reports data.
		// Query and uri are not checked, and root must be non-null.
		if (root.isEmpty() && !cookie.noEmpty() && !header.noEmpty()) {
			return false;
		}
		return true;
	}

	public boolean isArray() {
		return root.isArray();
	}

	public boolean isArray(String fieldName) {
		// This check and the isObject, isNumber and isText checks below resolve the path with
		// findNode and return false when it is missing.
		JsonNode jn = findNode(fieldName);
		if (jn == null)
			return false;
		return jn.isArray();
	}

	public boolean isObject() {
		return root.isObject();
	}

	public boolean isObject(String fieldName) {
		JsonNode jn = findNode(fieldName);
		if (jn == null)
			return false;
		return jn.isObject();
	}

	/**
	 * 设置根对象
	 * 
	 * @param jn 数据
	 */
	public void setRoot(JsonNode jn) {
		// There is no null check here, and most readers dereference root directly afterwards.
		this.root = jn;
	}

	public boolean isNumber(String fieldName) {
		JsonNode jn = findNode(fieldName);
		if (jn == null)
			return false;
		return jn.isNumber();
	}

	public boolean isText(String fieldName) {
		JsonNode jn = findNode(fieldName);
		if (jn == null)
			return false;
		return jn.isTextual();
	}

	@Override
	public RequestParam clone() {
		try {
			// Shallow copy: every field, including root, query and the parameter objects, refers
			// to the same instance as in this object.
			return (RequestParam) super.clone();
		} catch (CloneNotSupportedException e) {
			Tool.Log.error("clone失败");
		}
		return null;
	}

	/**
	 * 过滤原有的数据重新克隆
	 * 
	 * @param keys 属性名
	 * @return 重新克隆的对象
	 */
	public RequestParam cloneNew(String... keys) {
		try {
			// The copy starts as shallow as clone(), so header, cookie, uri, original, file items,
			// func and sharderKey are shared; only query and root are replaced below.
			RequestParam rp = (RequestParam) super.clone();
			// 新对象用自己的空query，不清掉当前对象的query
			rp.query = new QueryParam();
			rp.root = Tool.Json.readTree("{}");
			for (String key : keys) {
				if (key == null)
					continue;
				// Values come from this object's tree through asObject, so an object arrives as
				// its node and an array as Object[], which reaches put's final JSON-conversion
				// branch. A dotted key rebuilds the same nesting: cloneNew("a.b") on
				// {"a":{"b":1,"c":2}} yields {"a":{"b":1}}.
				Object obj = asObject(key);
				// Keys missing from the tree are skipped; unlike asText, this does not fall back
				// to query, cookie or header.
				if (obj == null)
					continue;
				rp.put(key, obj);
			}
			return rp;
		} catch (CloneNotSupportedException e) {
			Tool.Log.error("clone失败");
		}
		return null;
	}

	/**
	 * clone属性成员
	 * 
	 * @param fieldName 属性名
	 * @return 子对象
	 */
	public RequestParam clone(String fieldName) {
		return cloneChildren(fieldName);
	}

	/**
	 * 获得子对象
	 * 
	 * @param fieldName 子对象属性名
	 * @return RequestParam, 当前为数组结构时返回空
	 */
	public RequestParam cloneChildren(String fieldName) {
		// An array root is refused with a log entry and null. getChildren alone would return a
		// copy whose root is null, since an array has no named fields.
		if (root.isArray()) {
			Tool.Log.error("当前为数组结构，不能通过指定属性名[{}]clone子对象", fieldName);
			return null;
		}
		return getChildren(fieldName);
	}

	/**
	 * 获取属性对象
	 * 
	 * @param fieldName 属性
	 * @return 属性对象
	 */
	@JsonIgnore
	public RequestParam getRequestParam(String fieldName) {
		return getChildren(fieldName);
	}

	/**
	 * 获得子对象
	 * 
	 * @param fieldName 子对象属性名
	 * @return RequestParam, 根节点为该属性的值
	 */
	@JsonIgnore
	public RequestParam getChildren(String fieldName) {
		try {
			// The child node is shared without a copy, so puts through the returned object change
			// this object's tree. A missing field gives a copy whose root is null. Query also
			// stays shared, because no cloneNew is involved.
			JsonNode on = get(fieldName);
			RequestParam nrp = (RequestParam) super.clone();
			nrp.root = on;
			return nrp;
		} catch (CloneNotSupportedException e) {
			Tool.Log.error("未找到属性【{}】", fieldName);
		}
		return new RequestParam();
	}

	/**
	 * 当前属性对象为数组时，获取指定索引则项
	 * 
	 * @param index 索引
	 * @return
	 */
	@JsonIgnore
	public RequestParam get(int index) {
		// Only array roots give results. An index outside the array gives null because
		// ArrayNode.get returns null there, and any other root also gives null.
		if (root.isArray()) {
			ArrayNode an = (ArrayNode) root;
			JsonNode jsonNode = an.get(index);
			if (jsonNode == null)
				return null;
			// cloneNew() with no keys gives a copy with an empty query before the element becomes the
			// new root.
			RequestParam nrp = this.cloneNew();
			nrp.root = jsonNode;
			return nrp;
		}
		return null;
	}

	/**
	 * 获取根层级的所有属性名
	 * 
	 * @return 所有属性名
	 */
	public Set<String> getKeys() {
		// An array root has no names and returns null, while a scalar root yields an empty set.
		// Unlike keys(), query names are not included.
		if (root.isArray()) {
			return null;
		}
		Iterator<String> fieldNames = root.fieldNames();
		Set<String> keys = new HashSet<>();
		fieldNames.forEachRemaining(key -> {
			keys.add(key);
		});
		return keys;
	}

	public JsonNode getRoot() {
		return root;
	}

	private ObjectNode getObjectRoot() {
		// Throws ClassCastException when root is an array or scalar; every put, remove and clear
		// depends on this cast.
		return (ObjectNode) root;
	}

	/**
	 * 设置http方法
	 * 
	 * @param method http方法
	 * @return RequestParam
	 */
	public RequestParam setMethod(String method) {
		header.put("method", method);
		return this;
	}

	/**
	 * 设置业务接口
	 * 
	 * @param func 业务接口
	 * @return RequestParam
	 */
	public RequestParam setFunc(QEnum.Func func) {
		// Once func is set, toFunc returns it directly without consulting method or uri.
		this.func = func;
		return this;
	}

	/**
	 * 获得uri
	 * 
	 * @return uri
	 */
	public String getUri() {
		return Tool.Value.toSingle(header.getUri(), uri.get("uri"));
	}

	/**
	 * 设置uri
	 * 
	 * @param uri uri
	 * @return RequestParam
	 */
	public RequestParam setUri(String uri) {
		// Each "//" pair is replaced once from left to right, so "/a//b" becomes "/a/b" but
		// "/a///b" becomes "/a//b". The same value goes to both the header and the uri map, and a
		// null uri throws NullPointerException.
		uri = uri.replaceAll("//", "/");
		header.put("uri", uri);
		this.uri.put("uri", uri);
		return this;
	}

	/**
	 * 清空属性集
	 * 
	 * @return RequestParam
	 */
	public RequestParam clear() {
		// Empties only the body tree; header, cookie, uri, query, original and file items keep
		// their entries.
		getObjectRoot().removeAll();
		return this;
	}

	/**
	 * 获得分表KEY
	 * 
	 * @return 分表KEY
	 */
	public String getSharderKey() {
		return sharderKey;
	}

	/**
	 * 获得当前对象分表属性标识的键值
	 * 
	 * @return 分表对象
	 */
	public String getSharderValue() {
		// put stores the shard field under its full name including the "!", while sharderKey lacks
		// it, so the prefix is added back. Example: put("!uid", 7) sets sharderKey to "uid", and
		// this then reads field "!uid" as "7".
		return asText("!" + sharderKey);
	}

	/**
	 * 根节点
	 * 
	 * @return
	 */
	public JsonNode getRootNode() {
		return root;
	}

	/**
	 * 获得请求头指定属性的属性值
	 * 
	 * @param name 属性名
	 * @return 属性值
	 */
	public String getHeader(String name) {
		return header.get(name);
	}

	/**
	 * 获取所有请求头信息
	 * 
	 * @return 请求头信息
	 */
	public Map<String, String> getHeaders() {
		return header.gets();
	}

	/**
	 * 获得cookie指定属性的属性值，cookie中没有时取请求头
	 * 
	 * @param name 属性名
	 * @return 属性值
	 */
	public String getCookie(String name) {
		return Tool.Value.toSingle(cookie.get(name), header.get(name));
	}

	/**
	 * 获得token
	 * 
	 * @return
	 */
	public String getToken() {
		return Tool.Value.toSingle(cookie.get("token"), header.get("token"), asText("token"));
	}

	/**
	 * 获得所有cookie信息
	 * 
	 * @return cookie信息
	 */
	public Map<String, String> getCookies() {
		return cookie.gets();
	}

	/**
	 * 获所有属性名
	 * 
	 * @return 属性名集合
	 */
	public Set<String> keys() {
		Set<String> keys = new HashSet<>();
		// Union of query names and the root's top-level names, with duplicates collapsed. An array
		// or scalar root contributes no names.
		keys.addAll(query.gets().keySet());
		root.fieldNames().forEachRemaining(k -> {
			keys.add(k);
		});
		return keys;
	}

	/**
	 * 获所有属性名
	 * 
	 * @param fieldName 属性名
	 * @return 属性名集合
	 */
	public Iterator<String> keys(String fieldName) {
		// Returns null when the path is missing; a scalar or array node yields an empty iterator.
		JsonNode jn = findNode(fieldName);
		if (jn == null)
			return null;
		return jn.fieldNames();
	}

	private RequestParam checkSharderKey(String fieldName) {
		// Only names whose trimmed form starts with "!" count, and the key kept is the trimmed
		// name minus the "!".
		if (fieldName.trim().startsWith("!")) {
			sharderKey = fieldName.trim().substring(1);
		}
		return this;
	}

	public JsonNode findNode(String fieldName) {
		JsonNode node = null;
		// Splits on literal dots and descends one segment at a time, returning null at the first
		// missing segment; a named segment cannot reach into an array, since ArrayNode.get with a
		// name gives null. At the first segment, a scalar followed by more segments is swapped for
		// its "$" sibling on the root: with {"city":"X","city$":{"name":"Y"}}, "city" gives "X"
		// and "city.name" gives "Y".
		String[] fieldNames = fieldName.split("\\.");
		int l = fieldNames.length;
		for (int i = 0; i < l; i++) {
			String name = fieldNames[i];
			if (node == null) {
				node = root.get(name);
				if (node != null && node.isValueNode() && i + 1 < l) {
					node = root.get(name + "$");
				}
			} else {
				node = node.get(name);
				if (node != null && node.isValueNode() && i + 1 < l) {
					node = node.get(name + "$");
				}
			}
			if (node == null)
				return null;
		}
		return node;
	}

	/**
	 * Plain walk with no "$" redirection: on {"city":"X","city$":{"name":"Y"}}, "city.name" gives
	 * null here, while findNode finds "Y".
	 */
	public JsonNode getNode(String fieldName) {
		JsonNode node = null;
		for (String name : fieldName.split("\\.")) {
			if (node == null) {
				node = root.get(name);
			} else {
				node = node.get(name);
			}
			if (node == null)
				return null;
		}
		return node;
	}

	public JsonNode getChild(JsonNode parent, String fieldName) {
		return getChild(parent, fieldName, false);
	}

	public JsonNode getChild(JsonNode parent, String fieldName, boolean isCreate) {
		// Without isCreate, a missing child gives null. With it, parent must be an ObjectNode and
		// gets an empty object under that name.
		JsonNode n = parent.get(fieldName);
		if (n != null)
			return n;
		if (!isCreate) {
			return n;
		}
		ObjectNode op = (ObjectNode) parent;
		return op.with(fieldName);
	}

	/**
	 * Walks every segment except the last, creating missing objects, and returns the object that
	 * will hold the last segment. A scalar in the way is kept, and a "$" sibling is used instead:
	 * put("city.name","Y") on {"city":"X"} gives {"city":"X","city$":{"name":"Y"}}.
	 */
	private ObjectNode findParent(String fieldName) {
		ObjectNode node = (ObjectNode) root;
		String[] fieldNames = fieldName.split("\\.");
		for (int i = 0; i < fieldNames.length - 1; i++) {
			String name = fieldNames[i];
			if (node.has(name)) {
				JsonNode jn = node.get(name);
				if (jn.isValueNode()) {
					node = node.with(name + "$");
				} else {
					// An array in the way fails this cast with ClassCastException.
					node = (ObjectNode) jn;
				}
			} else {
				node = node.with(name);
			}
		}
		return node;
	}

	private String[] tFieldName(String fieldName) {
		return fieldName.split("\\.");
	}

	/**
	 * 该字段是否不为空，不存在时返回false
	 * 
	 * @param fieldName 字段名，支持多层级，如 city.school.bad
	 * @return
	 */
	public boolean noEmpty(String fieldName) {
		JsonNode findNode = findNode(fieldName);
		if (findNode == null)
			return false;
		if (Tool.Format.noEmpty(findNode.asText())) {
			return true;
		}
		return false;
	}

	/**
	 * 该字段是否为空，不存在时返回true
	 * 
	 * @param fieldName 字段名，支持多层级，如 city.school.bad
	 * @return
	 */
	public boolean isEmpty(String fieldName) {
		JsonNode findNode = findNode(fieldName);
		if (findNode == null)
			return true;
		if (findNode.isObject() || findNode.isArray()) {
			if (findNode.size() == 0) {
				return true;
			}
		} else if (Tool.Format.isEmpty(findNode.asText())) {
			return true;
		}
		return false;
	}

	/**
	 * 该字段是否存在，如果为多层级且中间为空则返回false
	 * 
	 * @param fieldName 字段名，支持多层级，如 city.school.bad
	 * @return
	 */
	public boolean has(String fieldName) {
		if (query.has(fieldName) || findNode(fieldName) != null) {
			return true;
		}
		return false;
	}

	/**
	 * 移除属性并获取值
	 * 
	 * @param fieldName 属性名
	 * @return 属性名对应的值，如果不存在则为null
	 */
	public String remove(String fieldName) {
		JsonNode value = null;
		String[] names = tFieldName(fieldName);
		if (names.length != 1) {
			ObjectNode node = getObjectRoot();
			for (int i = 0; i < names.length - 1; i++) {
				// Unlike findParent, this creates no levels. A value segment is followed to its "$"
				// sibling, as in findParent, and a missing or non-object level gives null.
				JsonNode jn = node.get(names[i]);
				if (jn != null && jn.isValueNode()) {
					jn = node.get(names[i] + "$");
				}
				if (!(jn instanceof ObjectNode)) {
					return null;
				}
				node = (ObjectNode) jn;
			}
			value = node.remove(names[names.length - 1]);
		} else {
			value = getObjectRoot().remove(fieldName);
		}
		// Missing fields and JSON null both give null, objects and arrays come back as JSON text,
		// and scalars as asText; removing "a" from {"a":[1,2]} returns "[1,2]". Only the tree is
		// touched, so asText may still find the name afterwards in query, cookie or header.
		return value == null || value.isNull() ? null
				: value.isArray() || value.isObject() ? value.toString() : value.asText();
	}

	public String asTextTrim(String fieldName) {
		String text = asText(fieldName, null);
		return text == null ? text : text.trim();
	}

	public String asText(String fieldName) {
		return asText(fieldName, null);
	}

	/**
	 * Array elements are joined with commas and an object becomes its JSON text, so [1,"x"] reads
	 * as "1,x". Only a missing node or a JSON null moves on to query, cookie and header, in that
	 * order.
	 */
	public String asText(String fieldName, String defval) {
		JsonNode jn = findNode(fieldName);
		String text;
		if (jn != null && jn.isArray()) {
			StringBuffer sb = new StringBuffer();
			jn.forEach(node -> {
				sb.append(sb.length() > 0 ? "," : "").append(node.asText(defval));
			});
			text = sb.toString();
		} else if (jn != null && jn.isObject()) {
			text = jn.toString();
		} else if (jn == null || jn.isNull()) {
			// 当前层没有值时，依次从query、cookie、请求头获取
			text = query.has(fieldName) ? query.get(fieldName)
					: cookie.has(fieldName) ? cookie.get(fieldName)
							: header.has(fieldName) ? header.get(fieldName) : defval;
		} else {
			text = jn.asText(defval);
		}
		// Any result Tool.isEmpty treats as empty becomes defval. A body value of that kind
		// therefore yields defval without consulting query, since the fallback above runs only for
		// missing or null nodes.
		if (Tool.isEmpty(text)) {
			text = defval;
		}
		return text;
	}

	public String[] asArray(String fieldName) {
		// An array gives each element's text. Anything else gives a one-element array from asText,
		// fallbacks included, and that element can be null when nothing is found.
		JsonNode jn = findNode(fieldName);
		if (jn != null && jn.isArray()) {
			ArrayNode an = (ArrayNode) jn;
			String[] arr = new String[an.size()];
			for (int i = 0; i < an.size(); i++) {
				arr[i] = an.get(i).asText();
			}
			return arr;
		}
		String[] arr = new String[1];
		arr[0] = asText(fieldName);
		return arr;
	}

	public int[] asArrayInt(String fieldName) {
		// Array elements are converted with Jackson asInt, which turns non-numeric text into 0.
		// Any other case gives one element from asInt, which is 0 when nothing is found; the long
		// and double variants work the same way.
		JsonNode jn = findNode(fieldName);
		if (jn != null && jn.isArray()) {
			ArrayNode an = (ArrayNode) jn;
			int[] arr = new int[an.size()];
			for (int i = 0; i < an.size(); i++) {
				arr[i] = an.get(i).asInt();
			}
			return arr;
		}
		int arr[] = new int[1];
		arr[0] = asInt(fieldName);
		return arr;
	}

	public long[] asArrayLong(String fieldName) {
		JsonNode jn = findNode(fieldName);
		if (jn != null && jn.isArray()) {
			ArrayNode an = (ArrayNode) jn;
			long[] arr = new long[an.size()];
			for (int i = 0; i < an.size(); i++) {
				arr[i] = an.get(i).asLong();
			}
			return arr;
		}
		long arr[] = new long[1];
		arr[0] = asLong(fieldName);
		return arr;
	}

	public double[] asArrayDouble(String fieldName) {
		JsonNode jn = findNode(fieldName);
		if (jn != null && jn.isArray()) {
			ArrayNode an = (ArrayNode) jn;
			double[] arr = new double[an.size()];
			for (int i = 0; i < an.size(); i++) {
				arr[i] = an.get(i).asDouble();
			}
			return arr;
		}
		double arr[] = new double[1];
		arr[0] = asDouble(fieldName);
		return arr;
	}

	public long asLong(String fieldName) {
		return asLong(fieldName, 0);
	}

	/**
	 * When the node exists, Jackson's conversion is used and defval is ignored, so {"n":"abc"}
	 * with defval 7 gives 0. defval only reaches query when the path is missing, and asInt,
	 * asBoolean and asDouble follow the same rule.
	 */
	public long asLong(String fieldName, long defval) {
		JsonNode jn = findNode(fieldName);
		return jn != null ? jn.asLong() : query.asLong(fieldName, defval);
	}

	public int asInt(String fieldName) {
		return asInt(fieldName, 0);
	}

	public int asInt(String fieldName, int defval) {
		JsonNode jn = findNode(fieldName);
		return jn != null ? jn.asInt() : query.asInt(fieldName, defval);
	}

	public boolean asBoolean(String fieldName) {
		return asBoolean(fieldName, false);
	}

	public boolean asBoolean(String fieldName, boolean defval) {
		// fieldName must be at least one character long, or substring throws
		// StringIndexOutOfBoundsException.
		BConfig.CachePrefix.hasSign(fieldName.substring(0, 1));
		JsonNode jn = findNode(fieldName);
		return jn != null ? jn.asBoolean() : query.asBoolean(fieldName, defval);
	}

	public Date asDate(String fieldName) {
		// There is no fallback to query or a default: a missing path gives null, and a present one
		// is parsed from its text by Tool.Dater.
		JsonNode jn = findNode(fieldName);
		return jn != null ? Tool.Dater.instence(jn.asText()).getDate() : null;
	}

	public double asDouble(String fieldName) {
		return asDouble(fieldName, 0);
	}

	public double asDouble(String fieldName, double defval) {
		JsonNode jn = findNode(fieldName);
		return jn != null ? jn.asDouble() : query.asDouble(fieldName, defval);
	}

	public JsonNode get(String fieldName) {
		return findNode(fieldName);
	}

	/**
	 * 获得请求标识
	 * 
	 * @return
	 */
	public String getRequestSign() {
		return header.getRequestSign();
	}

	/**
	 * 当根结构为对象时使用
	 * 
	 * @return
	 */
	public Map<String, String> toMap() {
		Map<String, String> map = new HashMap<>();
		forEach((field, value) -> {
			// JSON null maps to null and arrays to JSON text. Other values go through
			// asObject(JsonNode), so an object prints as JSON and a number as its Java text, for
			// example 1.5 as "1.5".
			map.put(field, value.isNull() ? null : value.isArray() ? value.toString() : asObject(value).toString());
		});
		return map;
	}

	public Map<String, String> toMap(String fieldName) {
		return toMap(fieldName, "\n");
	}

	public Map<String, String> toMap(String fieldName, String splitRegex) {
		Map<String, String> map = new HashMap<>();
		JsonNode node = getNode(fieldName);
		// A missing or non-text value is read as an object through getChildren. If that child's
		// root is null, forEach adds nothing and the map stays empty.
		if (node == null || !node.isTextual()) {
			getChildren(fieldName).forEach((field, value) -> {
				map.put(field, value.isNull() ? null : value.isArray() ? value.toString() : asObject(value).toString());
			});
			return map;
		}
		String str = node.asText().trim();
		// Text shaped like a JSON object is parsed, and its top-level entries are converted as in
		// toMap().
		if (str.startsWith("{") && str.endsWith("}")) {
			RequestParam rp = from(str);
			rp.forEach((field, value) -> {
				map.put(field, value.isNull() ? null : value.isArray() ? value.toString() : asObject(value).toString());
			});
			return map;
		}
		// Runs of newlines collapse first, then the text is split by splitRegex. Each piece is cut
		// at its first colon with no trimming, and pieces without a colon are skipped. Example:
		// "a:1\n\nb:2:3\nc" gives {a=1, b=2:3}.
		String[] arr = str.replaceAll("\\n+", "\n").split(splitRegex);
		int idx = 0;
		for (String s : arr) {
			if ((idx = s.indexOf(":")) < 0)
				continue;
			String k = s.substring(0, idx);
			String v = s.substring(idx + 1);
			map.put(k, v);
		}
		return map;
	}

	public Object asObject(String fieldName) {
		JsonNode jn = findNode(fieldName);
		if (jn == null)
			return null;
		// Each array element is converted with asObject(JsonNode), giving an Object[] of boxed
		// values, nodes and strings.
		if (jn.isArray()) {
			ArrayNode an = (ArrayNode) jn;
			Object[] arr = new Object[an.size()];
			int l = an.size();
			for (int i = 0; i < l; i++) {
				arr[i] = asObject(an.get(i));
			}
			return arr;
		}
		return asObject(jn);
	}

	public Object asObject() {
		if (root.isArray()) {
			ArrayNode an = (ArrayNode) root;
			Object[] arr = new Object[an.size()];
			int l = an.size();
			for (int i = 0; i < l; i++) {
				arr[i] = asObject(an.get(i));
			}
			return arr;
		}
		return root.asText();
	}

	public String[] toArray(String fieldName) {
		return toArray(fieldName, "\n");
	}

	public String[] toArray(String fieldName, String splitRegex) {
		JsonNode jn = findNode(fieldName);
		// A missing field gives an empty array.
		if (jn == null)
			return new String[0];
		if (jn.isArray()) {
			ArrayNode an = (ArrayNode) jn;
			String[] arr = new String[an.size()];
			int l = an.size();
			for (int i = 0; i < l; i++) {
				arr[i] = asObject(an.get(i)).toString();
			}
			return arr;
		}
		String str = asObject(jn).toString();
		str = str.trim();
		// Text shaped like "[...]" is parsed as a JSON array. If readTree gives null, the trimmed
		// text is returned as the only element.
		if (str.startsWith("[") && str.endsWith("]")) {
			JsonNode node = Tool.Json.readTree(str);
			if (node == null) {
				return new String[] { str };
			}
			ArrayNode an = (ArrayNode) node;
			String[] arr = new String[an.size()];
			int l = an.size();
			for (int i = 0; i < l; i++) {
				arr[i] = asObject(an.get(i)).toString();
			}
			return arr;
		}
		// Plain text has runs of newlines collapsed and is then split by splitRegex, so "a\n\nb"
		// gives ["a","b"] and a number such as 5 gives ["5"].
		String[] arr = str.replaceAll("\\n+", "\n").split(splitRegex);
		return arr;
	}

	private Object asObject(JsonNode jn) {
		// Checks run in this order and the first match wins. BigInteger values come back through
		// longValue and objects as the node itself; text and every remaining type, arrays
		// included, go through asText(null), which gives null for JSON null.
		if (jn.isBoolean())
			return jn.booleanValue();
		else if (jn.isDouble())
			return jn.doubleValue();
		else if (jn.isFloat())
			return jn.floatValue();
		else if (jn.isInt())
			return jn.intValue();
		else if (jn.isLong())
			return jn.longValue();
		else if (jn.isBigDecimal())
			return jn.decimalValue();
		else if (jn.isBigInteger())
			return jn.longValue();
		else if (jn.isBinary())
			try {
				return jn.binaryValue();
			} catch (IOException e) {
				// A binary node that fails to decode prints the stack trace and gives null.
				e.printStackTrace();
				return null;
			}
		else if (jn.isShort())
			return jn.shortValue();
		else if (jn.isObject())
			return jn;
		return jn.asText(null);
	}

	/**
	 * 关键，动态替换
	 * 
	 * @param fieldName
	 * @param value
	 * @return
	 */
	public RequestParam put(String fieldName, Object value) {
		// The field is removed first so the typed put below starts from an absent name, including
		// a nested one reached through a "$" sibling.
		remove(fieldName);
		// The first matching type wins, and types not listed here, such as BigDecimal, Short or
		// Character, reach the final branch and round-trip through a JSON string. A Date becomes
		// epoch milliseconds and a Bit its long value. Example: put("a.b", 5) on {} gives
		// {"a":{"b":5}}.
		if (value instanceof Integer) {
			put(fieldName, (Integer) value);
		} else if (value instanceof Long) {
			put(fieldName, (Long) value);
		} else if (value instanceof Double) {
			put(fieldName, (Double) value);
		} else if (value instanceof Float) {
			put(fieldName, (Float) value);
		} else if (value instanceof Bit) {
			put(fieldName, ((Bit) value).longValue());
		} else if (value instanceof Boolean) {
			put(fieldName, (Boolean) value);
		} else if (value instanceof JsonNode) {
			put(fieldName, (JsonNode) value);
		} else if (value instanceof String) {
			put(fieldName, (String) value);
		} else if (value instanceof Map) {
			// The map is converted to JSON as a whole, so values of any type are kept.
			put(fieldName, from((Map<String, ?>) value).root);
		} else if (value instanceof Date) {
			put(fieldName, ((Date) value).getTime());
		} else if (value instanceof LocalDate) {
			put(fieldName, Dater.instence((LocalDate) value).getTime());
		} else if (value instanceof LocalDateTime) {
			put(fieldName, Dater.instence((LocalDateTime) value).getTime());
		} else if (value instanceof RequestParam) {
			// The other RequestParam's root node is inserted by reference, so later changes to
			// either tree show in both.
			put(fieldName, ((RequestParam) value).root);
		} else if (value instanceof CBase) {
			put(fieldName, ((CBase) value).toRequestParam().root);
		} else if (value instanceof Collection) {
			putCollection(fieldName, (Collection<Object>) value);
		} else {
			JsonNode jn = Tool.Json.readTree(Tool.Json.objToJsonString(value));
			put(fieldName, jn);
		}
		return this;
	}

	public RequestParam put(ArrayNode jn, Object value) {
		// Appends to the array and skips null values, so [1, null, 2] is stored as [1,2].
		if (value == null)
			return this;
		if (value instanceof Integer) {
			jn.add((Integer) value);
		} else if (value instanceof Long) {
			jn.add((Long) value);
		} else if (value instanceof Double) {
			jn.add((Double) value);
		} else if (value instanceof Float) {
			jn.add((Float) value);
		} else if (value instanceof Boolean) {
			jn.add((Boolean) value);
		} else if (value instanceof JsonNode) {
			jn.add((JsonNode) value);
		} else if (value instanceof String) {
			jn.add((String) value);
		} else if (value instanceof CBase) {
			jn.add(((CBase) value).toRequestParam().root);
		} else if (value instanceof BigDecimal) {
			jn.add((BigDecimal) value);
		} else if (value instanceof Date) {
			jn.add(((Date) value).getTime());
		} else if (value instanceof Map || value instanceof Collection) {
			jn.add(Tool.Json.readTree(Tool.Json.objToJsonString(value)));
		} else {
			// Unlike put(String, Object), unlisted types such as Bit, LocalDate or RequestParam
			// are stored as their toString text rather than as JSON.
			jn.add(value.toString());
		}
		return this;
	}

	public RequestParam put(String fieldName, String value) {
		// Every typed put follows this pattern: a single name is written on the root and a dotted
		// name on the object findParent returns. The value replaces any existing one under that
		// name, and checkSharderKey runs last. Unlike put(String, Object), nothing is removed
		// first.
		String[] names = tFieldName(fieldName);
		if (names.length == 1) {
			getObjectRoot().put(fieldName, value);
		} else {
			ObjectNode parent = findParent(fieldName);
			parent.put(names[names.length - 1], value);
		}
		checkSharderKey(fieldName);
		return this;
	}

	public RequestParam put(String fieldName, long value) {
		String[] names = tFieldName(fieldName);
		if (names.length == 1) {
			getObjectRoot().put(fieldName, value);
		} else {
			ObjectNode parent = findParent(fieldName);
			parent.put(names[names.length - 1], value);
		}
		checkSharderKey(fieldName);
		return this;
	}

	public RequestParam put(String fieldName, Long value) {
		String[] names = tFieldName(fieldName);
		if (names.length == 1) {
			getObjectRoot().put(fieldName, value);
		} else {
			ObjectNode parent = findParent(fieldName);
			parent.put(names[names.length - 1], value);
		}
		checkSharderKey(fieldName);
		return this;
	}

	public RequestParam put(String fieldName, int value) {
		String[] names = tFieldName(fieldName);
		if (names.length == 1) {
			getObjectRoot().put(fieldName, value);
		} else {
			ObjectNode parent = findParent(fieldName);
			parent.put(names[names.length - 1], value);
		}
		checkSharderKey(fieldName);
		return this;
	}

	public RequestParam put(String fieldName, Integer value) {
		String[] names = tFieldName(fieldName);
		if (names.length == 1) {
			getObjectRoot().put(fieldName, value);
		} else {
			ObjectNode parent = findParent(fieldName);
			parent.put(names[names.length - 1], value);
		}
		checkSharderKey(fieldName);
		return this;
	}

	public RequestParam put(String fieldName, double value) {
		String[] names = tFieldName(fieldName);
		if (names.length == 1) {
			getObjectRoot().put(fieldName, value);
		} else {
			ObjectNode parent = findParent(fieldName);
			parent.put(names[names.length - 1], value);
		}
		checkSharderKey(fieldName);
		return this;
	}

	public RequestParam put(String fieldName, Double value) {
		String[] names = tFieldName(fieldName);
		if (names.length == 1) {
			getObjectRoot().put(fieldName, value);
		} else {
			ObjectNode parent = findParent(fieldName);
			parent.put(names[names.length - 1], value);
		}
		checkSharderKey(fieldName);
		return this;
	}

	public RequestParam put(String fieldName, float value) {
		String[] names = tFieldName(fieldName);
		if (names.length == 1) {
			getObjectRoot().put(fieldName, value);
		} else {
			ObjectNode parent = findParent(fieldName);
			parent.put(names[names.length - 1], value);
		}
		checkSharderKey(fieldName);
		return this;
	}

	public RequestParam put(String fieldName, Float value) {
		String[] names = tFieldName(fieldName);
		if (names.length == 1) {
			getObjectRoot().put(fieldName, value);
		} else {
			ObjectNode parent = findParent(fieldName);
			parent.put(names[names.length - 1], value);
		}
		checkSharderKey(fieldName);
		return this;
	}

	public RequestParam put(String fieldName, boolean value) {
		String[] names = tFieldName(fieldName);
		if (names.length == 1) {
			getObjectRoot().put(fieldName, value);
		} else {
			ObjectNode parent = findParent(fieldName);
			parent.put(names[names.length - 1], value);
		}
		checkSharderKey(fieldName);
		return this;
	}

	public RequestParam put(String fieldName, Boolean value) {
		String[] names = tFieldName(fieldName);
		if (names.length == 1) {
			getObjectRoot().put(fieldName, value);
		} else {
			ObjectNode parent = findParent(fieldName);
			parent.put(names[names.length - 1], value);
		}
		checkSharderKey(fieldName);
		return this;
	}

	/**
	 * Jackson's ObjectNode has no char overload, so the char widens to int and is stored as a
	 * number: 'A' becomes 65.
	 */
	public RequestParam put(String fieldName, char value) {
		String[] names = tFieldName(fieldName);
		if (names.length == 1) {
			getObjectRoot().put(fieldName, value);
		} else {
			ObjectNode parent = findParent(fieldName);
			parent.put(names[names.length - 1], value);
		}
		checkSharderKey(fieldName);
		return this;
	}

	/**
	 * Jackson stores the bytes as a binary node, which prints as base64 text in JSON and comes
	 * back as byte[] from asObject.
	 */
	public RequestParam put(String fieldName, byte[] value) {
		String[] names = tFieldName(fieldName);
		if (names.length == 1) {
			getObjectRoot().put(fieldName, value);
		} else {
			ObjectNode parent = findParent(fieldName);
			parent.put(names[names.length - 1], value);
		}
		checkSharderKey(fieldName);
		return this;
	}

	public RequestParam put(String fieldName, JsonNode value) {
		String[] names = tFieldName(fieldName);
		if (names.length == 1) {
			getObjectRoot().set(fieldName, value);
		} else {
			ObjectNode parent = findParent(fieldName);
			parent.set(names[names.length - 1], value);
		}
		checkSharderKey(fieldName);
		return this;
	}

	/**
	 * with() reuses an existing object at that name, so the map's entries are merged over it and
	 * keys not in the map stay. An existing non-object value there makes with() throw.
	 */
	public RequestParam putMap(String fieldName, Map<String, String> value) {
		String[] names = tFieldName(fieldName);
		ObjectNode on;
		if (names.length == 1) {
			on = getObjectRoot().with(fieldName);
		} else {
			on = findParent(fieldName);
			on = on.with(names[names.length - 1]);
		}
		for (Map.Entry<String, String> entry : value.entrySet()) {
			String name = entry.getKey();
			on.put(name, entry.getValue());
		}
		checkSharderKey(fieldName);
		return this;
	}

	public RequestParam put(String fieldName, BigDecimal value) {
		String[] names = tFieldName(fieldName);
		if (names.length == 1) {
			getObjectRoot().put(fieldName, value);
		} else {
			ObjectNode parent = findParent(fieldName);
			parent.put(names[names.length - 1], value);
		}
		checkSharderKey(fieldName);
		return this;
	}

	public RequestParam putCollection(String fieldName, Collection<Object> value) {
		String[] names = tFieldName(fieldName);
		ArrayNode arrNode;
		if (names.length == 1) {
			// At the top level, withArray returns any existing array and the items are appended to
			// it. The dotted branch below empties an existing array and replaces any other value.
			// Through put(String, Object), the field was already removed, so both paths start
			// empty.
			arrNode = getObjectRoot().withArray(names[0]);
		} else {
			ObjectNode parent = findParent(fieldName);
			String ndName = names[names.length - 1];
			JsonNode cNode = parent.get(ndName);
			if (cNode == null) {
				arrNode = parent.withArray(ndName);
			} else if (cNode.isArray()) {
				arrNode = (ArrayNode) cNode;
				arrNode.removeAll();
			} else {
				parent.remove(ndName);
				arrNode = parent.withArray(ndName);
			}
		}
		// Each element goes through put(ArrayNode, Object), so null elements are dropped.
		for (Object o : value) {
			put(arrNode, o);
		}
		checkSharderKey(fieldName);
		return this;
	}

	public RequestParam put(String fieldName, Set<Object> value) {
		if (value == null) {
			return this;
		}
		// The set is copied into a list in its iteration order and stored through the Collection
		// branch of put(String, Object); a null set changes nothing.
		List<Object> list = new ArrayList<>(value);
		put(fieldName, list);
		return this;
	}

	public RequestParam putAll(JsonNode value) {
		// An array is appended to an array root and otherwise replaces the whole root. An object
		// is merged one field at a time through put, so a key like "a.b" lands as {"a":{"b":...}},
		// and a scalar has no fields and adds nothing.
		if (value.isArray()) {
			ArrayNode anv = (ArrayNode) value;
			if (root.isArray()) {
				ArrayNode anon = (ArrayNode) root;
				anon.addAll(anv);
			} else {
				root = value;
			}
		} else {
			Iterator<Map.Entry<String, JsonNode>> fields = value.fields();
			fields.forEachRemaining(e -> {
				put(e.getKey(), e.getValue());
			});
		}
		return this;
	}

	public RequestParam putAll(Map<String, ?> value) {
		// Each entry goes through put(String, Object), so dotted keys nest and values are
		// converted by their type.
		for (Map.Entry<String, ?> entry : value.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
		return this;
	}

	public void forEach(String fieldName, Consumer<? super JsonNode> action) {
		Objects.requireNonNull(action);
		// A missing path does nothing. An array passes each element, an object passes each field
		// value without its name, and a scalar is passed once.
		JsonNode jn = findNode(fieldName);
		if (jn == null)
			return;
		if (jn.isArray()) {
			ArrayNode an = (ArrayNode) jn;
			an.forEach(node -> {
				action.accept(node);
			});
		} else if (jn.isObject()) {
			jn.forEach(node -> {
				action.accept(node);
			});
		} else {
			action.accept(jn);
		}
	}

	public void forEachRequestParam(String fieldName, Consumer<RequestParam> action) {
		Objects.requireNonNull(action);
		JsonNode jn = findNode(fieldName);
		if (jn == null)
			return;
		// One copy is reused for every item and only its root is swapped, so an action that keeps
		// the RequestParam will later see it pointing at the last item. The copy shares header,
		// cookie, uri, original and files with this object.
		RequestParam data = this.cloneNew();
		if (jn.isArray()) {
			ArrayNode an = (ArrayNode) jn;
			an.forEach(node -> {
				data.root = node;
				action.accept(data);
			});
		} else if (jn.isObject()) {
			jn.forEach(node -> {
				data.root = node;
				action.accept(data);
			});
		} else {
			data.root = jn;
			action.accept(data);
		}
	}

	public void forEach(BiConsumer<String, JsonNode> action) {
		// An object root passes each field with its name, an array root passes each element with a
		// null name, and a scalar root passes nothing.
		if (root == null) {
			return;
		}
		if (root.isObject()) {
			Iterator<Map.Entry<String, JsonNode>> fields = root.fields();
			fields.forEachRemaining(e -> {
				action.accept(e.getKey(), e.getValue());
			});
		} else if (root.isArray()) {
			ArrayNode anon = (ArrayNode) root;
			anon.forEach(node -> {
				action.accept(null, node);
			});
		}
	}

	public void forEachString(BiConsumer<String, String> action) {
		forEach((name, node) -> {
			// JSON null becomes null, objects and arrays become their JSON text, and scalars their
			// asText, matching what remove returns.
			action.accept(name, node.isNull() ? null : node.isObject() || node.isArray() ? node.toString() : node.asText());
		});
	}

	public void forEachRequestParam(BiConsumer<String, RequestParam> action) {
		forEach((field, node) -> {
			// Each entry gets its own copy, with an empty query.
			RequestParam data = this.cloneNew();
			data.root = node;
			action.accept(field, data);
		});
	}

	public Iterator<String> fieldNames() {
		return root.fieldNames();
	}

	public QEnum.Func toFunc() {
		if (func != null) {
			return func;
		}
		// The computed value is cached in func, so later changes to method or uri do not alter it.
		// For SELECT, the uri must be non-null.
		String method = getMethod();
		if (Tool.isEmpty(method)) {
			return null;
		}
		func = QEnum.Func.methodOf(method);
		// A SELECT is refined by the uri: an "'s" starting anywhere except index 0 makes it QUERY,
		// and otherwise a trailing "$" makes it AGGREGATE. Example: "/user's" gives QUERY,
		// "/user$" gives AGGREGATE, and "/user" stays SELECT.
		if (QEnum.Func.SELECT.equals(func)) {
			String uri = this.getUri();
			if (uri.indexOf("'s") > 0) {
				func = QEnum.Func.QUERY;
			} else if (uri.endsWith("$")) {
				func = QEnum.Func.AGGREGATE;
			}
		}
		return func;
	}

	@Override
	public String toString() {
		// A scalar root prints without JSON quotes, so a text root "abc" gives abc, while objects
		// and arrays print as JSON.
		if (!root.isObject() && !root.isArray()) {
			return root.asText();
		}
		return root.toString();
	}

	public String toJson() {
		// Only the header object and the root are serialized, under "header" and "params"; cookie,
		// uri, query, original and file items are left out. The map is cleared in finally after
		// the string has been built, so the result is unaffected.
		Map<String, Object> map = new HashMap<>();
		try {
			map.put("header", header);
			map.put("params", root);
			return Tool.Json.objToJsonString(map);
		} finally {
			map.clear();
		}
	}
}
