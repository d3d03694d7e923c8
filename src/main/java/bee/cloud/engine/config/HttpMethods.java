/*
 * Keeps a static registry of API descriptions keyed by URI and turns it into sorted listings of
 * plain maps. Each API builds and caches its own maps: toMap gives the summary, and toMapInfo adds
 * sorted Param maps and relations into that same map. Param turns table fields, query parameters
 * or "name|type|default" strings into those entries. getApis walks the registry, can filter it by
 * cache or search setting, can split each comma-separated method list into one entry per method,
 * and caches the unfiltered result. Each add or remove empties those cached lists, so the next
 * call rebuilds them.
 */
package bee.cloud.engine.config;

import bee.cloud.config.tool.Dict;
import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.config.sqlmap.QConfig;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.config.sqlmap.QTable;
import bee.tool.Tool;
import bee.tool.string.Format;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HttpMethods {

    /**
     * Filter for getApis: CACHE keeps APIs with a non-empty cache, SEARCH keeps those with a
     * non-empty search, and ALL or null keeps every API that has a method.
     */
    public static enum AType {
        CACHE,
        SEARCH,
        ALL
    }
    
    /**
     * Registry keyed by URI, or by the explicit key given to addApi; all static methods of this
     * class share it.
     */
    private static Map<String, API> apis = new HashMap();
    /**
     * Last unfiltered listings, both built in the same getApis call: listApis holds the split
     * per-method entries and mergeApis holds one entry per API.
     */
    private static List<Object> listApis, mergeApis;
    /**
     * Whether the cached listings were built with parameter details; a call asking for the other
     * form rebuilds them.
     */
    private static boolean listChildren;


    /**
     * Base for a registered endpoint: subclasses supply the object, dictionaries, type code and
     * update logic, while this class holds the shared metadata and the cached map forms.
     */
    public static abstract class API {

        protected String uri;
        /**
         * Parameters are ordered by name; a null name compares equal to every name.
         */
        protected final Map<String, Param> params = new TreeMap(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                if (o1 == null || o2 == null) return 0;
                return o1.compareTo(o2);
            }
        });
        protected String method, describe, title;
        protected QTable.QCache cache;
        protected String search;
        protected boolean tuomin;
        protected String contentType = "application/json;charset=utf-8";
        /**
         * Cached outputs of toMapInfo and toMap; once toMapInfo has run, both refer to the same
         * map object.
         */
        private Map<String, Object> mapinfo, mapuri;

        public String getMethod() {
            return method;
        }

        public abstract Object getObject();

        public abstract Map<String, Object> getDicts();

        public abstract void update(RequestParam param);
        public abstract int getType();

        public String getUri() {
            return uri;
        }

        public Param getParam(String name) {
            return params.get(name);
        }

        public void addParam(Param param) {
            params.put(param.name, param);
        }

        /**
         * Builds the summary once and reuses it while it is non-empty, so later changes to the
         * fields show up only after flushMap.
         */
        public Map<String, Object> toMap() {
            if (Tool.Format.noEmpty(mapuri)) return mapuri;
            Map<String, Object> map = new LinkedHashMap();
            map.put("uri", this.uri);
            map.put("title", this.title);
            map.put("method", this.method);
            map.put("describe", this.describe);
            map.put("cache", this.cache);
            map.put("search", this.search);
            map.put("tuomin", this.tuomin);
            map.put("dicts", this.getDicts());
            map.put("type", this.getType());
            map.put("contentType", this.contentType);
            mapuri = map;
            return map;
        }

        /**
         * Rewrites the scalar entries into the cached summary in place, so holders of that map,
         * including toMapInfo's result, see the new values; does nothing before toMap has run.
         */
        public void flushMap() {
            if (mapuri == null) return;
            mapuri.put("uri", this.uri);
            mapuri.put("title", this.title);
            mapuri.put("method", this.method);
            mapuri.put("describe", this.describe);
            mapuri.put("cache", this.cache);
            mapuri.put("search", this.search);
            mapuri.put("tuomin", this.tuomin);
            mapuri.put("dicts", this.getDicts());
            mapuri.put("type", this.getType());
            mapuri.put("contentType", this.contentType);
        }

        /**
         * Reuses the cached result when it is non-empty; otherwise it adds the params list to the
         * map returned by toMap, so the summary map also gains "params" and, for types other than
         * 4, "relations".
         */
        public Map<String, Object> toMapInfo() {
            if (Tool.Format.noEmpty(mapinfo)) return mapinfo;
            List<Map<String, Object>> list = new ArrayList();
            this.params.values().forEach(param -> list.add(param.toMap()));
            // Moves primary-key parameters to the front, then unique ones; the others compare
            // equal, and because Collections.sort is stable they keep the TreeMap's name order.
            Collections.sort(list, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                    boolean pk1 = (boolean) o1.get("pk"), pk2 = (boolean) o2.get("pk"),
                            uk1 = (boolean) o1.get("uk"), uk2 = (boolean) o2.get("uk");
                    return pk1 ? -1 : pk2 ? 1 : uk1 ? -1 : uk2 ? 1 : 0;
                }
            });
            Map<String, Object> map = this.toMap();
            map.put("params", list);
            // type 4 carries no relations
            if (4 != this.getType()) map.put("relations", this.getRelations());
            mapinfo = map;
            return map;
        }

        /**
         * Refills the cached params list in place from the current params, without the pk/uk
         * reordering; nothing changes if toMapInfo has not run or the list is empty.
         */
        public void flushMapInfo() {
            if (mapinfo == null) return;
            List list = (List) mapinfo.get("params");
            if (Tool.isEmpty(list)) return;
            list.clear();
            this.params.values().forEach(param -> list.add(param.toMap()));
        }

        public String toJson() {
            return Tool.Json.objToJsonString(toMap());
        }

        /**
         * The default has no relations; subclasses may override this, and toMapInfo stores
         * whatever it returns.
         */
        public Map<String, Object> getRelations() {
            return null;
        }

        @Override
        public String toString() {
            return this.toJson();
        }

        public Map<String, Param> getParams() {
            return params;
        }

        public String getDescribe() {
            return describe;
        }

        public String getTitle() {
            return title;
        }

        public QTable.QCache getCache() {
            return cache;
        }

        public String getSearch() {
            return search;
        }

        public boolean isTuomin() {
            return tuomin;
        }

        public String getContentType() {
            return contentType;
        }

        public Map<String, Object> getMapinfo() {
            return mapinfo;
        }

        public Map<String, Object> getMapuri() {
            return mapuri;
        }

        public void setUri(final String uri) {
            this.uri = uri;
        }

        public void setMethod(final String method) {
            this.method = method;
        }

        public void setDescribe(final String describe) {
            this.describe = describe;
        }

        public void setTitle(final String title) {
            this.title = title;
        }

        public void setCache(final QTable.QCache cache) {
            this.cache = cache;
        }

        public void setSearch(final String search) {
            this.search = search;
        }

        public void setTuomin(final boolean tuomin) {
            this.tuomin = tuomin;
        }

        public void setContentType(final String contentType) {
            this.contentType = contentType;
        }

        public void setMapinfo(final Map<String, Object> mapinfo) {
            this.mapinfo = mapinfo;
        }

        public void setMapuri(final Map<String, Object> mapuri) {
            this.mapuri = mapuri;
        }

    }

    /**
     * One parameter description, built from a query-config parameter, a table field or a
     * "name|type|default" string, and rendered by toMap.
     */
    public static class Param {

        public final String name;
        public QEnum.QType type;
        public String describe, title;
        public String defval;
        public int length;
        public String dic, tuomin;
        public boolean pk, uk, required, encrypt;
        public JsonNode setting;
        public int index;

        public Param(String name, QEnum.QType type) {
            this.name = name;
            this.type = type;
        }

        /**
         * Copies name, type, default, length and encrypt from the query-config parameter; the
         * descriptive fields stay null.
         */
        public Param(QConfig.QParam param) {
            this.name = param.name;
            this.type = param.type;
            this.describe = null;
            this.title = null;
            this.defval = param.defaultValue;
            this.length = param.length;
            this.dic = null;
            this.tuomin = null;
            this.encrypt = param.encrypt;
        }

        /**
         * Double quotes are stripped from the name, so "\"user_id\"" becomes user_id, and a field
         * that allows empty values is not required.
         */
        public Param(QTable.QField field) {
            this.name = field.name.replace("\"", "");
            this.type = field.qtype;
            this.defval = field.defval;
            this.length = field.length;
            this.dic = field.dic;
            this.tuomin = field.tuomin;
            this.setDescribe(field.describe);
            this.pk = field.pk;
            this.uk = field.unique;
            this.title = field.title;
            this.required = !field.empty;
        }

        /**
         * Splits on '|': "age|int|18" gives name age, a type from QType.nameOf("int") and default
         * 18, while a bare "age" leaves type and default null; the title defaults to the name and
         * the length to -1.
         */
        public Param(String name) {
            String[] tmps = name.split("\\|");
            this.name = tmps[0];
            this.type = tmps.length > 1 ? QEnum.QType.nameOf(tmps[1]) : null;
            this.defval = tmps.length > 2 ? tmps[2] : null;
            this.title = this.name;
            this.describe = null;
            this.length = -1;
            this.dic = null;
            this.tuomin = null;
        }

        /**
         * Ignores empty input. A trailing JSON object is split off into setting, so "Status
         * {\"x\":1}" gives setting {"x":1} and describe "Status". One trailing colon, semicolon,
         * comma or period, ASCII or full-width, is then dropped, so "Name:" becomes "Name".
         */
        public void setDescribe(String describe) {
            if (Format.isEmpty(describe)) return;
            describe = describe.trim();
            // Applies only when the text ends with '}'; everything from the first '{' onward is
            // parsed as JSON.
            if (describe.indexOf("{") >= 0 && describe.endsWith("}")) {
                this.setting = Tool.Json.readTree(describe.substring(describe.indexOf("{")));
                this.describe = describe.substring(0, describe.indexOf("{")).trim();
            } else {
                this.describe = describe;
            }
            if (this.describe.endsWith(":") || this.describe.endsWith("：")
                    || this.describe.endsWith("；") || this.describe.endsWith(";")
                    || this.describe.endsWith(",") || this.describe.endsWith("，")
                    || this.describe.endsWith("。") || this.describe.endsWith(".")) {
                this.describe = this.describe.substring(0, this.describe.length() - 1);
            }
        }

        /**
         * Produces the map used in API listings; the title falls back to the name and a null type
         * becomes an empty string.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap();
            map.put("name", this.name);
            map.put("title", Tool.Value.toSingle(title, this.name));
            String mtype = type != null ? type.name().toLowerCase() : "";
            map.put("type", mtype);
            map.put("pk", pk);
            map.put("uk", uk);
            // The "index" key is written again further down from the index field, and that later
            // value is the one that remains.
            map.put("index", pk ? 2 : uk ? 1 : 0);
            map.put("defval", defval);
            map.put("describe", describe);
            map.put("setting", setting);
            // A BIT length is multiplied by 8, so 2 gives 16; any other length of 10000 or more is
            // reported as 0, so 20000 gives 0 while 255 stays 255.
            map.put("length", QEnum.QType.BIT.equals(type) ? this.length * 8 : (this.length >= 10000 ? 0 : this.length));
            map.put("tuomin", tuomin);
            map.put("required", this.required);
            map.put("dic", getDic());
            map.put("index", index);
            return map;
        }

        /**
         * Resolves dic in order: empty gives null; text shaped like a JSON object or array is
         * returned parsed if it parses; then a named Dict's map; otherwise the raw string.
         */
        public Object getDic() {
            if (Format.isEmpty(this.dic)) return null;
            if ((this.dic.startsWith("{") && this.dic.endsWith("}"))
                    || (this.dic.startsWith("[") && this.dic.endsWith("]"))) {
                JsonNode jsondic = Tool.Json.readTree(this.dic);
                if (jsondic != null) return jsondic;
            }
            Dict dict = Dict.get(this.dic);
            if (dict != null) return dict.toMap();
            return this.dic;
        }

        /**
         * The map is cleared after serializing because it was built only for this call.
         */
        @Override
        public String toString() {
            Map<String, Object> map = this.toMap();
            try {
                return Tool.Json.objToJsonString(map);
            } finally {
                map.clear();
                map = null;
            }
        }

    }

    /**
     * Unfiltered listing; see the three-argument form.
     */
    public static List<Object> getApis(boolean isChildren, boolean isSplit) {
        return getApis(isChildren, isSplit, null);
    }

    /**
     * The unfiltered listing is cached until the registry changes; a CACHE or SEARCH listing is
     * built each time and not cached.
     */
    public static List<Object> getApis(boolean isChildren, boolean isSplit, AType type) {
        final boolean isAll = type == null || AType.ALL.equals(type);
        // A cached listing is returned only when it is non-empty and was built with the same
        // isChildren value. Split and merged lists come from one build, so after getApis(true,
        // true) a call to getApis(true, false) returns mergeApis without rebuilding.
        if(isAll && listChildren == isChildren && Tool.Format.noEmpty(HttpMethods.listApis) && isSplit) return HttpMethods.listApis;
        if(isAll && listChildren == isChildren && Tool.Format.noEmpty(HttpMethods.mergeApis) && !isSplit) return HttpMethods.mergeApis;
        List<Object> list = new ArrayList();
        for (Map.Entry<String, API> entry : apis.entrySet()) {
            API api = entry.getValue();
            // APIs without a method are left out of every listing.
            if (Format.isEmpty(api.method)) continue;
            if (type == null || AType.ALL.equals(type)) {
                list.add(isChildren ? api.toMapInfo() : api.toMap());
            } else if (AType.CACHE.equals(type) && Format.noEmpty(api.cache)) {
                list.add(isChildren ? api.toMapInfo() : api.toMap());
            } else if (AType.SEARCH.equals(type) && Format.noEmpty(api.search)) {
                list.add(isChildren ? api.toMapInfo() : api.toMap());
            }
        }
        // api translate
        List<Object> napis = new ArrayList();
        // Each comma-separated method becomes its own copy of the API map: "get,gets,aggr" gives
        // three get entries at uri, uri's and uri$ with func select, query and aggregate. A token
        // matching no case is added with the copied method string and no func.
        if (isSplit) {
            list.forEach(obj -> {
                Map<String, Object> map = (Map) obj;
                String[] methods = map.get("method").toString().split(",");
                for (String m : methods) {
                    Map<String, Object> item = new LinkedHashMap();
                    item.putAll(map);
                    switch (m) {
                        case "get": {
                            item.put("method", "get");
                            item.put("func", QEnum.Func.SELECT.name().toLowerCase());
                            break;
                        }
                        case "gets": {
                            item.put("method", "get");
                            item.put("uri", map.get("uri") + "'s");
                            item.put("func", QEnum.Func.QUERY.name().toLowerCase());
                            break;
                        }
                        case "aggr": {
                            item.put("method", "get");
                            item.put("uri", map.get("uri") + "$");
                            item.put("func", QEnum.Func.AGGREGATE.name().toLowerCase());
                            break;
                        }
                        case "post": {
                            item.put("method", "post");
                            item.put("func", QEnum.Func.INSERT.name().toLowerCase());
                            break;
                        }
                        case "put": {
                            item.put("method", "put");
                            item.put("func", QEnum.Func.UPDATE.name().toLowerCase());
                            break;
                        }
                        case "delete": {
                            item.put("method", "delete");
                            item.put("func", QEnum.Func.DELETE.name().toLowerCase());
                            break;
                        }
                        // Import and export become post entries at the sub-URIs uri/@import and
                        // uri/@export.
                        case "import": {
                            item.put("method", "post");
                            item.put("uri", map.get("uri") + "/@import");
                            item.put("func", "import");
                            break;
                        }
                        case "export": {
                            item.put("method", "post");
                            item.put("uri", map.get("uri") + "/@export");
                            item.put("func", "export");
                            break;
                        }
                    }
                    napis.add(item);
                }
            });
        } else {
            napis.addAll(list);
        }
        // Sorts by URI, pushing URIs whose first character is not a letter or digit after the
        // others by prefixing "zzzzzzzzz", so "/user" sorts after "zebra"; equal URIs compare 0
        // and keep their order.
        Collections.sort(napis, (a,b)->{
            Map<String, Object> ma = (Map) a, mb = (Map) b;
            String uria = ma.get("uri").toString(),
                    urib = mb.get("uri").toString();
            if(uria.equals(urib)) return 0;
            String letterA = uria.substring(0, 1),
                    letterB = urib.substring(0, 1);
            if(letterA.matches("[^A-Za-z0-9]")) uria = "zzzzzzzzz" + uria;
            if(letterB.matches("[^A-Za-z0-9]")) urib = "zzzzzzzzz" + urib;
            return uria.compareTo(urib);
        });
        // 会折分离状态一起转换
        Collections.sort(list, (a,b)->{
            Map<String, Object> ma = (Map) a, mb = (Map) b;
            String uria = ma.get("uri").toString(),
                    urib = mb.get("uri").toString();
            if(uria.equals(urib)) return 0;
            String letterA = uria.substring(0, 1),
                    letterB = urib.substring(0, 1);
            if(letterA.matches("[^A-Za-z0-9]")) uria = "zzzzzzzzz" + uria;
            if(letterB.matches("[^A-Za-z0-9]")) urib = "zzzzzzzzz" + urib;
            return uria.compareTo(urib);
        });
        // Filtered listings are returned without touching the cache.
        if (!isAll) return isSplit ? napis : list;
        // Both forms are cached together with the isChildren flag they were built with.
        HttpMethods.listApis = napis;
        HttpMethods.mergeApis = list;
        HttpMethods.listChildren = isChildren;
        return isSplit ? HttpMethods.listApis : HttpMethods.mergeApis;
    }
    
    /**
     * Clears the cached lists in place rather than replacing them, so a caller still holding a
     * list from getApis sees it empty; the next getApis call finds them empty and rebuilds.
     */
    private static void clearListApis() {
        // 重置API菜单
        if(Tool.Format.noEmpty(HttpMethods.listApis)) HttpMethods.listApis.clear();
        if(Tool.Format.noEmpty(HttpMethods.mergeApis)) HttpMethods.mergeApis.clear();
    }

    public static void removeApi(String uri) {
        apis.remove(uri);
        clearListApis();
    }

    /**
     * Removes by api.uri, so an API added under a different key with addApi(key, api) stays
     * registered.
     */
    public static void removeApi(API api) {
        apis.remove(api.uri);
        clearListApis();
    }

    public static void addApi(API api) {
        Tool.Log.info("addApi:{},{}", api.uri, api.getTitle());
        apis.put(api.uri, api);
        clearListApis();
    }

    /**
     * Registers under an explicit key that may differ from api.uri; getApi and exists look up by
     * this key.
     */
    public static void addApi(String key, API api) {
        Tool.Log.info("addApi:{},{}", key, api.getTitle());
        apis.put(key, api);
        clearListApis();
    }

    public static API getApi(String uri) {
        return apis.get(uri);
    }

    public static boolean exists(String uri) {
        return apis.containsKey(uri);
    }

    private HttpMethods() {
    }

}
