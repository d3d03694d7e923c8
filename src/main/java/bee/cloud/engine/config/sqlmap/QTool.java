/*
 * Supports a query engine. It reversibly encrypts strings into a marked hex format, resolves
 * parameter defaults from the request, a cache or variables, and converts raw values to column
 * types. It also merges date ranges and parses field-selection strings into per-table selections
 * and aggregate specifications. toFields turns link syntax such as "dept(name,code)" into OLink,
 * LKey and LField pieces and returns one OField per linked group, plus a null-keyed OField for the
 * base table. Aggregate reads the "fields" and "orderby" request parameters, removes them, and
 * builds group-by, order-by and aggregate attributes with join aliases "a", "t1", "t2" and so on.
 * The only shared mutable state is the lazily cached encryption password.
 */
package bee.cloud.engine.config.sqlmap;

import bee.cloud.cache.Cache;
import bee.cloud.cache.CacheManage;
import bee.cloud.config.BConfig;
import bee.cloud.config.tool.Dict;
import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.config.Variable;
import bee.cloud.engine.db.pool.DateFunc;
import bee.lang.Bit;
import bee.tool.Tool;
import bee.tool.date.Dater;
import bee.tool.err.BeeException;
import bee.tool.string.Format;
import bee.tool.string.MD5;
import bee.tool.string.Security;
import bee.tool.string.Value;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 工具类
 *
 */
public final class QTool {

    /**
     * Never instantiated; everything here is static or a nested type.
     */
    private QTool() {
    }

    /**
     * 字符串加密
     *
     * @param value
     */
    public static String senc(String value) {
        // The input must be non-null, since toString is called on it directly.
        String ostr = value.toString();
        // 由原文 MD5 截取得到的加密 key
        String key = MD5.encode(ostr).substring(24);
        // Each string gets its own key, taken from its MD5 digest from index 24 onward, so equal
        // inputs always produce the same ciphertext body.
        String estr = Security.encrypt(ostr, key);
        // The per-string key is itself encrypted with the configured password and embedded in the
        // output, so sdec can recover it without storing anything.
        String ekey = Security.encrypt(key, getDesPWD());
        // The last hex digit of the ciphertext picks where the encrypted key is spliced in, an
        // offset from 0 to 15. For example, a ciphertext ending in 'a' gives op = 10, so the key
        // lands after the tenth character. A non-hex last character would make parseInt throw.
        int op = Integer.parseInt(estr.substring(estr.length() - 1), 16);
        StringBuilder sb = new StringBuilder(estr);
        sb.insert(op, ekey);
        // Prepends one random letter from G to Z. It lies outside the hex alphabet, so it marks
        // the string for SEDRULE and is dropped again by sdec. Math.random() * 20 truncates to an
        // index from 0 to 19.
        return DIGITS[(int) (0 + Math.random() * (DIGITS.length))] + sb.toString();
    }

    // 加密所需密码
    public static final String DES_PASSWORD = "des.password";
    /**
     * Fallback used by getDesPWD when the "des.password" setting is absent.
     */
    private static String DEF_PWD = "CHANGEME";
    /**
     * Filled on first use by getDesPWD and reused by every later senc and sdec call.
     */
    private static String password = null;

    /**
     * Reads the password once from BConfig and caches it. Changing the setting afterwards has no
     * effect until the class is reloaded.
     */
    private static String getDesPWD() {
        if (password == null) {
            password = BConfig.asText(DES_PASSWORD, DEF_PWD);
        }

        return password;
    }

    // 规则
    public static final String SEDRULE = "^[G-Z][0-9A-F]+$";
    /**
     * The twenty marker letters that senc can prepend. They match the first character class of
     * SEDRULE.
     */
    private static char[] DIGITS = {'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q',
            'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};

    /**
     * 字符串解密
     *
     * @param value
     */
    public static String sdec(String value) {
        // Rejects any string that does not have the length and alphabet senc produces, throwing
        // BeeException before any parsing.
        if (!isSed(value)) {
            throw new BeeException("非法字符串！");
        }
        // Drops the marker letter, leaving the ciphertext with the encrypted key spliced into it.
        String estr = value.substring(1).toString();
        // Recomputes the splice offset exactly as senc did, from the last hex digit.
        int op = Integer.parseInt(estr.substring(estr.length() - 1), 16);
        // The embedded encrypted key is taken as exactly 32 characters starting at the offset.
        String ekey = estr.substring(op, op + 32);
        // Decrypting with the configured password yields the per-string key. A different password
        // than the one used at encryption gives a wrong key.
        String key = Security.decrypt(ekey, getDesPWD());
        // Removes the embedded key to restore the plain ciphertext. Because the value passed
        // SEDRULE, ekey holds only hex digits and matches literally as a regex.
        estr = estr.replaceFirst(ekey, "");
        String ostr = Security.decrypt(estr, key);

        return ostr;
    }

    /**
     * 判断是否是可解析的加密串
     *
     * @param value
     */
    public static boolean isSed(String value) {
        // Accepts lengths of 1 plus a multiple of 16, at least 49 (1 marker, 32 key, at least 16
        // cipher). For example, 65 passes and 64 fails. A null value throws.
        if (value.length() >= 49 && value.length() % 16 == 1 && value.matches(SEDRULE)) {
            return true;
        }
        return false;
    }

    /**
     * Resolves a cache lookup described by signKey. A registered one-character sign selects a
     * configured group and key template, with the rest of signKey used as a hash field. Otherwise
     * the form is "group;keyTemplate". Placeholders in the key are filled from the request before
     * the read.
     */
    public static String getCacheValue(RequestParam maps, String signKey) {
        // An empty signKey makes substring throw here.
        String sign = signKey.substring(0, 1);
        String group;
        String cachekey;
        String field = null;

        if (BConfig.CachePrefix.hasSign(sign)) {
            BConfig.BCache bCache = BConfig.getBCache(sign);
            group = bCache.getGroup();
            cachekey = bCache.getCacheKey();
            field = signKey.substring(1);
        } else {
            // indexOf returns -1 when there is no ';' and 0 when the group part is empty. Both
            // cases are logged and yield null.
            if (signKey.indexOf(";") <= 0) {
                Tool.Log.warn("{}：未指定缓存分组", signKey);
                return null;
            }
            group = signKey.substring(0, signKey.indexOf(";"));
            cachekey = signKey.substring(signKey.indexOf(";") + 1);
        }
        // An unknown cache group falls through to the final null return.
        Cache cache = CacheManage.getCache(group);
        if (cache != null) {
            Matcher matcher = QConfig.patternCacheParam.matcher(cachekey);
            Set<String> done = new HashSet<>();
            // Each placeholder is replaced in the key text and the matcher is rebuilt, so scanning
            // restarts on the updated string.
            while (matcher.find()) {
                String key = matcher.group(1);  // 用来做缓存的key
                // Names containing '{' are nested placeholders and are skipped. The done set stops
                // a name from being resolved twice after the matcher restarts.
                if (key.indexOf("{") >= 0 || !done.add(key)) {
                    continue;
                }
                // Picks a single value from the cookie, header and parameter candidates. With no
                // request, the placeholder becomes an empty string.
                String val = maps == null ? "" : Value
                        .toSingle(maps.getCookie(key),
                                maps.getHeader(key),
                                maps.asText(key)
                        );

                // "uuid" and "luid" always get freshly generated ids, overriding any request value
                // of that name.
                if (key.equals("uuid")) {
                    val = Tool.getUUID();
                } else if (key.equals("luid")) {
                    val = Tool.getLUID() + "";
                }
                if (val == null) {
                    val = "";
                }
                // replace swaps every occurrence of the placeholder, not only the matched one.
                cachekey = cachekey.replace("{" + key + "}", val);
                // The old matcher still scans the previous text, so a new one is needed after each
                // replacement.
                matcher = QConfig.patternCacheParam.matcher(cachekey);
            }

            String value;
            // With no field, this is a plain get. A field without a dot is a hash field.
            // "user.name" reads hash field "user", parses it as JSON and returns its "name" value.
            if (field == null) {
                value = cache.get(cachekey);
            } else {
                if (field.indexOf(".") < 0) {
                    value = cache.hget(cachekey, field);
                } else {
                    String sss = field.substring(0, field.indexOf("."));
                    String subkey = field.substring(field.indexOf(".") + 1);
                    String json = cache.hget(cachekey, sss);
                    // The stored hash value is expected to be JSON text; it is wrapped in a
                    // RequestParam so asText can read the sub-key.
                    JsonNode jn = Tool.Json.readTree(json);
                    RequestParam param = new RequestParam();
                    param.setRoot(jn);
                    value = param.asText(subkey);
                }
            }

            return value;
        }

        return null;
    }

    /**
     * Computes a parameter's effective value. The keywords md5, sha1 and sed transform the request
     * value and require it. Otherwise the request value wins unless defval starts with '@'. Then
     * the code tries placeholder expansion, cache lookups and Variable defaults, and finally falls
     * back to the literal defval.
     */
    public static Object getDefval(RequestParam maps, String name, QEnum.QType type, String defval) {
        Object value = maps.asText(name);
        // For example, defval "md5" with request value "abc" returns the MD5 of "abc". An empty
        // value throws BeeException 100104 with the parameter name.
        if ("md5".equalsIgnoreCase(defval)) {
            if (Format.isEmpty(value)) {
                throw new BeeException(100104, name);
            }
            value = MD5.encode(value.toString());
            return value;
        } else if ("sha1".equalsIgnoreCase(defval)) {
            if (Format.isEmpty(value)) {
                throw new BeeException(100104, name);
            }
            value = MD5.sha1(value.toString());
            return value;
        } else if ("sed".equalsIgnoreCase(defval)) {
            if (Format.isEmpty(value)) {
                throw new BeeException(100104, name);
            }
            value = senc(value.toString());
            return value;
        }


        // A default starting with '@' discards the request value, so the default is computed even
        // when the request supplies one.
        if (Format.noEmpty(defval) && defval.startsWith("@")) {
            value = null;
        }
        if (Format.noEmpty(value)) {
            // A datetime range written "x - y" becomes "[x,y]", the bracketed range form. Only the
            // separator with surrounding spaces is recognised.
            if (type != null && type.isDatetime() && value.toString().indexOf(" - ") > 0) {
                value = "[" + value.toString().replace(" - ", ",") + "]";
            }
            return value;
        }

        // Expands every {name} placeholder in defval. uuid and luid are generated, cache-signed
        // names go through getCacheValue, and other names come from cookie, header or parameter.
        // Any name that resolves to null aborts with BeeException 100104.
        if (Format.noEmpty(defval)) {
            String tmp = null;
            Matcher matcher = QConfig.patternCacheParam.matcher(defval);
            Set<String> done = new HashSet<>();
            while (matcher.find()) {
                String key = matcher.group(1);  // 用来做缓存的key
                if (key.indexOf("{") >= 0 || !done.add(key)) {
                    continue;
                }
                String val;
                if (key.equals("uuid")) {
                    val = Tool.getUUID();
                } else if (key.equals("luid")) {
                    val = Tool.getLUID() + "";
                } else if (BConfig.CachePrefix.hasSign(key.substring(0, 1))) {
                    val = getCacheValue(maps, key);
                } else {
                    val = Value.toSingle(maps.getCookie(key),
                            maps.getHeader(key),
                            maps.asText(key)
                    );
                }
                if (val == null) {
                    throw new BeeException(100104, key);
                }

                // tmp tracks the expanded text. If no placeholder matches, tmp stays null and
                // value remains empty.
                tmp = defval.replace("{" + key + "}", val);
                defval = defval.replace("{" + key + "}", val);
                // Rebuilt because defval has just changed under the old matcher.
                matcher = QConfig.patternCacheParam.matcher(defval);
            }
            value = tmp;
        }
        // If the (possibly expanded) default starts with a cache sign, the whole default is a
        // cache lookup, and its result replaces anything found so far.
        if (Format.noEmpty(defval) && BConfig.CachePrefix.hasSign(defval.substring(0, 1))) {
            value = getCacheValue(maps, defval);
        }

        if (Format.isEmpty(value)) {
            // The variable key is the part of defval before the first ':', or all of it. For
            // example, "time:x" gives "time".
            String defkey = Tool.Format.isEmpty(defval) ? null :
                    defval.indexOf(":") > 0 ? defval.substring(0, defval.indexOf(":")) : defval;
            if (defkey == null) {
                value = null;
            } else if (defkey.startsWith("time")) {
                // Defaults whose key starts with "time" are only evaluated for POST requests; any
                // other method leaves the value null.
                value = "post".equalsIgnoreCase(maps.header.getMethod()) ? Variable.getValue(defval) : null;
            } else {
                value = Variable.getValue(defval);
            }
        }
        // If nothing was produced, or Variable returned defval unchanged, the request value is
        // read again. So even an '@' default falls back to what the request sent.
        if (Format.isEmpty(value) || value.equals(defval)) {
            value = maps.asText(name);
        }

        // The last resort is the literal defval text itself.
        return Format.noEmpty(value) ? value : defval;
    }

    /**
     * Converts a raw parameter value to the Java value for a column type. Empty values (null or
     * empty) are returned untouched, so they never reach the parsers. A null type makes the switch
     * throw.
     */
    public static Object toValue(Object oval, QEnum.QType type) {

        if (Format.isEmpty(oval)) {
            return oval;
        }

        switch (type) {
            case SHORT:
                return Format.objToShort(oval);
            case BIT:
                return Bit.valueOf(oval.toString());
            case BYTE:
                // Narrowing keeps only the low byte, so "300" becomes 44 and "128" becomes -128.
                return Integer.valueOf(oval.toString()).byteValue();
            case BYTES:
                return Format.objToBytes(oval);
            case LBYTES:
                return Format.objToLBytes(oval.toString());
            case IBYTES:
                return Format.objToIBytes(oval.toString());
            case INTEGER:
                return Format.objToInt(oval);
            case LONG:
                return Format.objToLong(oval);
            case FLOAT:
                return Format.objToFloat(oval);
            case DOUBLE:
                return Format.objToDouble(oval);
            case BIGDECIMAL:
                return Format.objToDecimal(oval);
            case CHARACTER:
            case JSON:
                // Character and JSON values are kept as text, only trimmed.
                return oval.toString().trim();
            case BOOLEAN:
                return Format.objToBoolean(oval);
            case TIME:
                // The text is parsed as a date-time and only its time-of-day part is kept. For
                // example, 250 ms becomes 250,000,000 ns in the LocalTime.
                Dater dateTime = Dater.instence(oval.toString());
                // LocalTime 的第四个参数为纳秒
                LocalTime lt = LocalTime.of(dateTime.getCalendar().get(Calendar.HOUR_OF_DAY),
                        dateTime.getCalendar().get(Calendar.MINUTE),
                        dateTime.getCalendar().get(Calendar.SECOND),
                        dateTime.getCalendar().get(Calendar.MILLISECOND) * 1_000_000);
                return lt;
            case YEAR:
                // Each of these date cases parses the text with Dater and returns a single
                // component or conversion of it.
                return Dater.instence(oval.toString()).getYear();
            case MONTH:
                return Dater.instence(oval.toString()).getMonth();
            case DAY:
                return Dater.instence(oval.toString()).getDay();
            case QUARTER:
                return Dater.instence(oval.toString()).getQuarter();
            case WEEK:
                return Dater.instence(oval.toString()).getWeek();
            case TIMESTAMP:
                return Dater.instence(oval.toString()).getTimestamp();
            case DATE:
                Dater dater = Dater.instence(oval.toString());
                return dater.getDate();
            default:
                // Any other type is passed on as trimmed text.
                return oval.toString().trim();
        }
    }

    /**
     * Turns a comma-separated list of time keys into one interval running from the start of the
     * first key to the end of the last. Middle keys are ignored. Empty input is returned as is.
     */
    public static String toInterval(String timeKey){
        if(Format.isEmpty(timeKey)){
            return timeKey;
        }

        String[] arr = timeKey.split(",");
        Dater.Between between1 = Dater.getBetween(arr[0]);
        // A single key yields that key's own interval.
        if(arr.length == 1){
            return between1.toString();
        }

        Dater.Between between2 = Dater.getBetween(arr[arr.length - 1]);
        Dater.Between between = new Dater.Between(between1.start, between2.end);

        return between.toString();
    }

    /**
     * 联动所需解析 正则
     */
    public static final String LINK_FIELD = ",?([\\w_>\\-\\u4E00-\\u9FA5]+)(\\(|\\[)([\\w_,\\+\\-\\*>\\u4E00-\\u9FA5]+(\\|([\\w_>\\-\\u4E00-\\u9FA5]+))?)?(\\)|\\])";
    /**
     * LINK_FIELD captures: group 1 is the link name (letters, digits, '_', '-', '>' and CJK, so
     * "a->b" fits); group 2 is the opening bracket; group 3 is the inner list; group 5 is an
     * optional "|formatter" name; group 6 is the closing bracket. For example, "dd(ab,cd)" gives
     * "dd", "(", "ab,cd" and ")". Brackets are not allowed inside group 3, so nested links match
     * innermost first.
     */
    public static final Pattern LINK_FIELD_PATTERN = Pattern.compile(LINK_FIELD, Pattern.CASE_INSENSITIVE);
    /**
     * 字段所需解析 正则
     */
    public static final Pattern FIELD_PATTERN = Pattern.compile(",?([\\w_>\\-\\u4E00-\\u9FA5]+)(\\|([\\w_>\\-\\u4E00-\\u9FA5]+))?(\\s+as\\s+([\\w_>\\-\\u4E00-\\u9FA5]+))?", Pattern.CASE_INSENSITIVE);
    /**
     * 聚合函数 正则
     * [ 计数，求和，平均值，最大，最小 ]
     */
    public static final Pattern AGG_PATTERN = Pattern.compile("(count|sum|avg|max|min)\\((.*)\\)");
    /**
     * 聚合 参数 正则
     * [ >=，<=，> ，<  ，=， 不等号： <>，!=]
     */
    public static final Pattern AGG_PARAM_PATTERN = Pattern.compile("([A-Za-z0-9_\\.]+)(>=|<=|!=|<>|>|<|=)?(.*)?");

    /**
     * Splits a link name on "->" into foreign key, target group and alias.
     */
    static class LKey {
        public final String fk;
        public final String group;
        public final String alias;

        private LKey(String key) {
            // "dept" gives fk null, group and alias "dept". "boss->user" gives fk "boss", group
            // "user" and alias "boss$". "boss->user->mgr" uses alias "mgr". Parts after the third
            // are ignored.
            String tmp[] = key.split("->");
            if (tmp.length == 1) {
                fk = null;
                group = tmp[0];
                alias = tmp[0];
            } else if (tmp.length == 2) {
                fk = tmp[0];
                group = tmp[1];
                alias = fk + "$";
            } else {
                fk = tmp[0];
                group = tmp[1];
                alias = tmp[2];
            }
        }
    }

    static class LField {
        public final String name;
        public final String formatter;
        public final String alias;

        /**
         * Parses one field token with FIELD_PATTERN, which matches "name|formatter as alias"
         * case-insensitively. For example, "price|money as p" gives name "price", formatter
         * "money" and alias "p".
         */
        private LField(String str) {
            Matcher m = FIELD_PATTERN.matcher(str);
            // find(), not matches(), so only the first recognisable token is used and leading junk
            // is skipped.
            if (m.find()) {
                name = m.group(1);
                formatter = m.group(3);
                alias = m.group(5);
            } else {
                // Text with no recognisable name means all columns.
                name = "*";
                formatter = null;
                alias = null;
            }
        }
    }

    /**
     * 联动 字段解析
     */

    public static class OField {
        /**
         * Key of this selection in the toFields result; null marks the base table.
         */
        protected String group;
        protected QTable table;
        protected String tbname;
        protected Relation rel;
        /**
         * Column that links this selection to its parent, or the primary key for the base table.
         */
        protected String fk;
        /**
         * True when selected in the same SQL join; false when the linked rows are loaded
         * separately through the relation map.
         */
        protected boolean isJoin = false;
        protected boolean isMerge = false;
        /**
         * Only the base table gets the "a" prefix by default, matching the "a" alias Aggregate
         * uses for the base table.
         */
        private String prefix = null;
        /**
         * Ordinal assigned at the end of toFields: 0 for the base table, 1 and up for links.
         */
        protected int index = 0;
        /**
         * Cached positive result of isRelationWhere; once true it is never rechecked.
         */
        private boolean isRelationWhere = false;

        /**
         * Dictionary per output column name: a Dict map, parsed JSON, or the raw dic text when
         * neither resolves.
         */
        public Map<String, Object> dics = new HashMap<>();

        /**
         * Formatter names keyed by column, taken from "col|formatter" tokens.
         */
        protected Map<String, String> formatters = new HashMap<>();

        /**
         * Columns explicitly requested. It holds "*" alone once everything is selected, and "name
         * AS alias" entries for aliased columns.
         */
        private Set<String> add;
        /**
         * Columns excluded with a '-' mark.
         */
        private Set<String> sub;

        /**
         * Non-join links registered by toFields, each wrapped in an RField.
         */
        private Map<String, RField> relation = new HashMap<>();

        OField(String group, QTable table) {
            this.group = group;
            this.rel = null;
            this.table = table;
            this.tbname = table.name;
            this.fk = table.pk != null ? table.pk.name : null;
            // Base tables (null group) get prefix "a"; linked groups leave the prefix null unless
            // set later.
            this.prefix = group == null ? "a" : null;
        }

        OField(String group, Relation rel) {
            this.group = group;
            this.rel = rel;
            this.table = (QTable) rel.getObject();
            this.tbname = table.name;
            // A linked selection joins on the relation's child field rather than the table's
            // primary key.
            this.fk = rel.getChildrenField();
        }

        /**
         * Re-targets the selection to another relation. fk goes back to the table's primary key,
         * or null without one.
         */
        protected void changeRelation(Relation rel) {
            this.rel = rel;
            this.tbname = table.name;
            this.fk = table.pk != null ? table.pk.name : null;
        }

        /**
         * Builds the comma-separated column list. For example, init("-b") on a base table with key
         * "id" gives add {id} and sub {b}. That counts as only-subtract, so the result is all
         * columns minus b plus id, each prefixed "a.".
         */
        public String getFields() {
            Set<String> all = new HashSet<>();

            // 只有减去的字段时（主键总会加入add），从全部字段中减去
            boolean onlySub = sub != null && (add == null || add.size() == 1 && add.contains(fk));
            // With real additions the base is just the added columns; otherwise it is every table
            // column.
            all.addAll(add != null && !onlySub ? add : table.fields.keySet());

            if (sub != null) {
                all.removeAll(sub);
            }
            if (add != null) {
                // Re-adding add after subtraction means an explicitly added column survives even
                // if also marked '-'.
                all.addAll(add);
            }

            if (Format.isEmpty(prefix)) {
                return Format.setToStr(all);
            } else {
                // The prefix is normalised in place (whitespace removed, trailing '.' added), so
                // later getPrefix calls see the dotted form.
                prefix = prefix.trim().replaceAll("\\s", "");
                if (!prefix.endsWith(".")) {
                    prefix = prefix + ".";
                }
                // An empty selection with a prefix becomes "prefix.*".
                return all.size() == 0 ? prefix + "*" : Format.setToStr(all, prefix);
            }
        }

        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        public Relation getRelation() {
            return rel;
        }

        public Map<String, RField> getRFields() {
            return relation;
        }

        /**
         * Reports whether the request has a child object named after this group that contains at
         * least one of this table's columns. That would make the link take part in filtering.
         */
        public boolean isRelationWhere(RequestParam param) {
            if (this.isRelationWhere) {
                return true;
            }
            if (!param.has(group)) {
                return false;
            }
            Set<String> keys = param.getChildren(group).getKeys();
            if (keys == null || keys.size() == 0) {
                return false;
            }
            for (String key : keys) {
                if (table.containsField(key)) {
                    this.isRelationWhere = true;
                    return true;
                }
            }

            return false;
        }

        /**
         * Fills add and sub from a comma list. It returns the names that are not columns of this
         * table as "name[]" entries, so toFields can retry them as links. Empty input selects all
         * and returns null, which callers must handle.
         */
        StringBuffer init(String sfields) {
            if (Format.isEmpty(sfields)) {
                addField("*");
                return null;
            }
            StringBuffer otherFields = new StringBuffer();
            Set<String> fields = Format.strToSet(sfields);
            // The base table always selects its primary key so linked rows can be matched back.
            if (group == null && table.pk != null) {
                fields.add(table.pk.name);
            }
            for (String field : fields) {
                if (Format.isEmpty(field)) {
                    continue;
                }
                field = field.trim();
                // A leading or trailing '-' excludes the column; "-de" and "de-" mean the same.
                if (field.startsWith("-") || field.endsWith("-")) {
                    field = field.replaceAll("^-|-$", "");
                    subField(field);
                    continue;
                }
                // A '+' mark is stripped and treated as a plain add.
                if (field.startsWith("+") || field.endsWith("+")) {
                    field = field.replaceAll("^\\+|\\+$", "");
                    if (addField(field)) {
                        continue;
                    }
                }

                // For example, with columns id and name, init("name,dept") adds name and returns
                // "dept[]".
                if (!addField(field)) {
                    otherFields.append(otherFields.length() > 0 ? "," : "").append(field).append("[]");
                }
            }

            return otherFields;
        }

        /**
         * sub is created even for an unknown name. A non-null sub then makes getFields treat the
         * selection as subtract-only.
         */
        boolean subField(String field) {
            if (sub == null) {
                sub = new HashSet<>();
            }
            LField lfield = new LField(field);
            // Only real columns are excluded; unknown names are ignored apart from the return
            // value.
            if (table.containsField(lfield.name)) {
                sub.add(lfield.name);
                return true;
            }
            return false;
        }

        /**
         * Adds one column (or "*") and records its dictionary and formatter. It returns false for
         * names that are not columns, which init treats as possible links. A qualifier like
         * "a.name" is dropped before lookup.
         */
        boolean addField(String field) {
            if (Format.isEmpty(field)) {
                return false;
            }
            if (field.indexOf(".") > 0) {
                field = field.substring(field.indexOf(".") + 1);
            }
            LField lfield = new LField(field);
            if (this.add == null) {
                this.add = new HashSet<>();
            }
            if ("*".equals(field) || table.containsField(lfield.name)) {
                // Once "*" is selected, further columns are absorbed and reported as handled.
                if (this.add.contains("*")) {
                    return true;
                }
                // "*" replaces any earlier selections and loads dictionaries for every column. Dic
                // text starting with '$' is a Dict lookup; other dic text is parsed as JSON.
                if ("*".equals(field)) {
                    this.add.clear();
                    this.add.add("*");
                    table.fields.values().forEach(f -> {
                        if (Tool.Format.noEmpty(f.dic)) {
                            if (f.dic.startsWith("$")) {
                                Dict dict1 =  Dict.get(f.dic);
                                dics.put(f.name, dict1 != null ? dict1.toMap() : f.dic);
                            } else {
                                JsonNode jdic1 = Tool.Json.readTree(f.dic);
                                dics.put(f.name, jdic1 != null ? jdic1 : f.dic);
                            }
                        }
                    });
                } else {
                    // An aliased column is stored as "name AS alias", ready for the SQL select
                    // list.
                    this.add.add(lfield.alias != null ? lfield.name + " AS " + lfield.alias : lfield.name);
                    if (Tool.Format.noEmpty(lfield.formatter)) {
                        this.formatters.put(lfield.name, lfield.formatter);
                    }
                    QTable.QField f = table.fields.get(lfield.name);
                    if (Format.noEmpty(f.dic)) {
                        // Here Dict.get is tried for any dic text, with or without '$'. A hit is
                        // stored under the alias if given, otherwise under the column name.
                        Dict dict = Dict.get(f.dic);
                        if (dict != null) {
                            dics.put(Tool.Value.toSingle(lfield.alias, lfield.name ), dict != null ? dict.toMap() : f.dic);
                        } else {
                            // Without a Dict, the dic text is parsed as JSON and stored under the
                            // column name.
                            JsonNode jdic = Tool.Json.readTree(f.dic);
                            dics.put(f.name, jdic != null ? jdic : f.dic);
                        }
                    }
                }
                return true;
            }

            return false;
        }
    }

    /**
     * 联动 结构
     */
    static class OLink {
        // 匹配子级联动的关键字占位符
        protected static final Pattern pattern = Pattern.compile("(,\\s+?)?(_\\w{32}_)");

        /**
         * Placeholder of the form "_<id>_", meant to stand in for this link inside a parent's
         * field list.
         */
        protected final String keyword;
        protected final LKey lkey;
        protected final String sfields;
        protected final boolean isJoin;
        protected final boolean isMerge;
        /**
         * Nested links found inside this link's field list, keyed by their placeholder.
         */
        private Map<String, OLink> children;

        protected OLink(String lkey, String fields, String start, String end) {
            this.lkey = new LKey(lkey);
            this.sfields = fields;
            // Round brackets mean a join; square brackets mean a separate load. Mixed brackets
            // count as separate.
            this.isJoin = "(".equals(start) && ")".equals(end);
            this.keyword = "_" + Tool.getUUID() + "_";
            // Merging is tied to joining; both are set from the bracket form.
            this.isMerge = this.isJoin;
        }

        /**
         * Keys children by placeholder, so adding the same link twice keeps one entry.
         */
        protected void addChildren(OLink olink) {
            if (children == null) {
                children = new HashMap<>();
            }
            children.put(olink.keyword, olink);
        }

    }

    /**
     * Wraps a separately loaded link with its page size; toFields always uses 1.
     */
    static class RField {
        public final int pagesize;
        public final OField field;

        private RField(int pagesize, OField field) {
            this.pagesize = pagesize;
            this.field = field;
        }
    }

    /**
     * 联动 解析
     *
     * @param strFields fiel   d=dd(ab,bc-,cd+,-de,+ef),ab(),bc-,cd+,-de,+ef,aa(ab,bc-,cd+,-de,+ef),bb(a,bc-,cd+,-de,+ef),cc(a,bc-,cd+,-de,+ef),ee(*)
     * @param table
     */
    public static Map<String, OField> toFields(String strFields, QTable table) {
        // Non-aggregate parse: linked selections get their primary key appended.
        return toFields(strFields, table, false);
    }

    /**
     * Parses a field string into selections keyed by link group or alias, plus null for the base
     * table. Each link becomes an OField, either joined or registered for separate loading.
     * Remaining names go to the base table; names that are not columns are retried recursively as
     * links with empty field lists. Finally every link's key column is added to the base
     * selection.
     */
    public static Map<String, OField> toFields(String strFields, QTable table, boolean isAggr) {
        Map<String, OField> fields = new HashMap<>();

        // Curly braces are rewritten as square brackets, so "x{a}" behaves like "x[a]".
        strFields = strFields.replace("{", "[").replace("}", "]");
        Matcher matcher = LINK_FIELD_PATTERN.matcher(strFields);
        while (matcher.find()) {
            OLink olink = new OLink(matcher.group(1), matcher.group(3), matcher.group(2), matcher.group(6));
            LKey lkey = olink.lkey;
            String sfields = olink.sfields;
            // Outside aggregates, a link's field list gets the base table's primary-key name
            // appended unless that name already appears in it.
            if (table.pk != null && sfields != null && sfields.indexOf(table.pk.name) == -1 && !isAggr) {
                sfields += "," + table.pk.name;
            }
            boolean isJoin = olink.isJoin;
            Relation r = table.getRelation(lkey.group);

            if (r != null) { // 存在外键
                Object object = r.getObject();
                if (object instanceof QTable) {
                    QTable rtable = (QTable) object;
                    // Tables in another datasource, or split tables, cannot be joined in one SQL
                    // statement, so those links are loaded separately.
                    if (!rtable.datasource.equals(table.datasource)) {
                        isJoin = false;
                    } else if (rtable.split != null) {
                        Tool.Log.info("分表关联查询业务处理");
                        isJoin = false;
                    }
                }
            } else {    // 不存在外键
                // Without a declared relation, the group is looked up as a table by plain name,
                // then as "datasource.group".
                QTable tmpQTable = QApi.getQTable(lkey.group);
                if (tmpQTable == null) {
                    tmpQTable = QApi.getQTable(table.datasource + "." + lkey.group);
                }
                // Such a table is only usable when this table holds a column named like that
                // table's primary key; otherwise the link is silently dropped.
                if (tmpQTable == null || ((!table.ofields.containsKey(tmpQTable.pk.name) && !table.fields.containsKey(tmpQTable.pk.name)))) {
                    continue;       // 没有该外键，也没有该表的主键字段： 不处理
                }
                // 获取反向外键
                r = new RParent(lkey.fk, tmpQTable, lkey.alias);
            }

            // Plain links (no "fk->" part) are keyed by group. Child relations join on this
            // table's primary key.
            if (lkey.fk == null && r != null) {
                OField of = new OField(lkey.group, r);
                if (r instanceof RChildren) {
                    of.fk = table.pk.name;
                } else if (r instanceof RTree) {
                    table.equals(r.getObject());
                }
                of.isJoin = isJoin;
                of.init(sfields);
                // Non-joined links register themselves in their own relation map under the group
                // name.
                if (!isJoin) {
                    RField rfield = new RField(1, of);
                    of.relation.put(lkey.group, rfield);
                }
                of.isMerge = olink.isMerge;
                fields.put(of.group, of);
            } else if (lkey.fk != null) {
                QTable qtable = QApi.getQTable(table.datasource + "." + lkey.group);
                if (qtable != null) {
                    RParent lparent = new RParent(lkey.fk, qtable, lkey.alias);
                    OField of = new OField(lkey.alias, lparent);
                    of.fk = lkey.fk;
                    of.isJoin = isJoin;
                    if (!isJoin) {
                        RField rfield = new RField(1, of);
                        of.relation.put(lkey.alias, rfield);
                    }
                    of.init(sfields);
                    of.isMerge = olink.isMerge;
                    fields.put(of.group, of);
                }
            }
        }

        // With all link text removed, what is left is the base table's own field list.
        strFields = strFields.replaceAll(LINK_FIELD, "");
        OField of = new OField(null, table);
        // The base selection is always part of the main query.
        of.isJoin = true;
        fields.put(of.group, of);

        StringBuffer otherFields = of.init(strFields);

        // Unknown names are reparsed as empty links such as "x[]". The comparison stops the
        // recursion when the retry text would equal the current input.
        if (otherFields != null && otherFields.length() > 0 && !otherFields.toString().replace("[]", "").equals(strFields.replace("[]", ""))) {
            Map<String, OField> ofields = toFields(otherFields.toString(), table, isAggr);
            if (ofields != null && ofields.size() > 0) {
                // The recursive call builds its own base selection under null; it is removed so it
                // does not replace this one.
                ofields.remove(null);
                fields.putAll(ofields);
            }
        }
        AtomicInteger i = new AtomicInteger(1);
        fields.forEach((k, ofield) -> {
            // Link indexes follow HashMap iteration order, not their order in the input string.
            ofield.index = k == null ? 0 : i.getAndAdd(1);
            // Adds each selection's key column to the base selection, so joined and separately
            // loaded rows can be matched.
            of.addField(ofield.fk);
        });

        return fields;
    }

    // 联动解析
    public static void main(String[] args) {

        // Scratch driver that prints parse results. Each matched link is replaced by its
        // placeholder, and the placeholders found in a link's field list attach those links as its
        // children. The nesting is thus built innermost-first.
        String strFields = "fields=a,b,c(c1,c2,c3(c31,c32,c33(c331,c332,c333(a,b,c))))";
        System.out.println(strFields);
        Map<String, OLink> links = new HashMap<>();

        Matcher m = LINK_FIELD_PATTERN.matcher(strFields);
        while (m.find()) {
            OLink olink = new OLink(m.group(1), m.group(3), m.group(2), m.group(4));
            links.put(olink.keyword, olink);

            Matcher om = OLink.pattern.matcher(olink.sfields);
            while (om.find()) {
                String keyword = om.group(2);
                if (links.containsKey(keyword)) {
                    OLink ool = links.remove(keyword);
                    olink.addChildren(ool);
                }
            }

            String group = m.group();
            strFields = strFields.replace(group, (group.startsWith(",") ? "," : "") + olink.keyword);

            m = LINK_FIELD_PATTERN.matcher(strFields);
        }

        // Any placeholders still left are stripped to show the remaining plain fields.
        strFields = strFields.replaceAll(OLink.pattern.pattern(), "");
        System.out.println(strFields);


        String tmpFields = "dd(ab,bc-,cd+,-de,+ef),ab(),bc-,cd+,-de,+ef,aa(ab,bc-,cd+,-de,+ef),bb(ab,bc-,cd+,-de,+ef),cc(ab,bc-,cd+,-de,+ef),ee(*)";
        tmpFields = "ab,bc(),de(ab,ce),dd(fds),ff->as(),gg->aa>kk(a,b)";
        Matcher matcher = LINK_FIELD_PATTERN.matcher(tmpFields);
        while (matcher.find()) {
            String group = matcher.group(1);
            String sfields = matcher.group(2);
            System.out.println(group + ":" + sfields);
        }

        String sss = " dsf fds    sdf  \t \r\n   fds    sd fsdf    ";
        System.out.println(sss.replaceAll("\\s", ""));

        Pattern patternCacheParam = Pattern.compile("%?\\{(.*?)}%?");

        // Demonstrates placeholder expansion: nested names such as "abc{@_code}" are skipped, and
        // other names are resolved and substituted one at a time.
        String defval = "{uuid}_{abc{@_code}}_{@_code}_{abc{@_code}}";
        matcher = patternCacheParam.matcher(defval);
        while (matcher.find()) {
            String key = matcher.group(1);  // 用来做缓存的key
            if (key.indexOf("{") >= 0) {
                continue;
            }
            String val = Value.toSingle("440103");
            if (key.equals("uuid")) {
                val = Tool.getUUID();
            } else if (BConfig.CachePrefix.hasSign(key.substring(0, 1))) {
                RequestParam requestParam = new RequestParam();
                requestParam.put("_code",123);
                val = getCacheValue(requestParam, key);
            }
            if (val == null) {
                throw new BeeException(100104, key);
            }

            defval = defval.replace("{" + key + "}", val);
            matcher = patternCacheParam.matcher(defval);
        }
    }



    /**
     * 聚合数据项
     */
    public static class Aggregate {

        /**
         * Prefix for the aliases of formatted date group columns, so "created" becomes
         * "__$created".
         */
        public static final String PREFIX = "__$";

        private QTable table;
        /**
         * SQL alias per relation name: null (the base table) is "a", and relations get "t1", "t2"
         * and so on in the order they are first seen.
         */
        private Map<String, String> joinAs = new HashMap<>();
        /**
         * Select-list expressions for the group columns.
         */
        private Set<String> groupFields = new HashSet<>();
        /**
         * GROUP BY terms: date aliases or "alias.column".
         */
        private Set<String> groupby = new HashSet<>();
        /**
         * ORDER BY terms, with " DESC" appended for descending.
         */
        private Set<String> orderby = new HashSet<>();
        /**
         * Aggregate attributes keyed by the request parameter that defined them.
         */
        private Map<String, Attr> attrs = new HashMap<>();
        /**
         * Relations that must be joined for grouping or aggregate conditions.
         */
        private Map<String, Relation> relations = new HashMap<>();
        private RequestParam params;
        /**
         * Counter behind the "t1", "t2" aliases; shared by initFields and initAggregate so aliases
         * never collide.
         */
        private AtomicInteger aprex = new AtomicInteger();
        /**
         * Parsed "orderby" tokens. It stays null when the request has no "fields", which is why
         * initAggregate checks for null.
         */
        private Set<String> orderFields;
        /**
         * Template for range values: "[value1,value2]".
         */
        private static final String ARRVALUE = "[value1,value2]";
        /**
         * Allowed characters for a date format: word characters, '-', whitespace, ':', '/', '.'
         * and CJK.
         */
        private static final Pattern DATE_FORMATTER_PATTERN = Pattern.compile("^[\\w\\-\\s:/.\\u4E00-\\u9FA5]+$");

        Aggregate(QTable table, RequestParam args) {
            this.table = table;
            this.params = args;
            this.joinAs.put(null, "a"); // 本表
            // initFields must run first. It removes "fields" and "orderby" from params, so
            // initAggregate does not read them as aggregate definitions, and it fills orderFields.
            initFields();
            initAggregate();
        }

        private void initFields() {
            if (!params.has("fields")) {
                return;
            }

            // orderby is read and removed even when "fields" turns out empty.
            orderFields = Tool.Format.strToSet(params.remove("orderby"));
            String strFields = params.remove("fields");
            StringBuffer sb = new StringBuffer();

            // Expands link syntax into qualified names before splitting. For example,
            // "name,dept(title,code)" becomes "name,dept.title,dept.code". The leading comma of a
            // matched link is kept.
            Matcher m = LINK_FIELD_PATTERN.matcher(strFields);
            while (m.find()) {
                OLink olink = new OLink(m.group(1), m.group(3), m.group(2), m.group(6));
                String[] sfields = olink.sfields == null ? new String[0] : olink.sfields.split(",");
                StringBuilder builder = new StringBuilder();
                for (String f : sfields) {
                    if (builder.length() > 0) {
                        builder.append(",");
                    }

                    builder.append(m.group(1)).append(".").append(f);
                }
                m.appendReplacement(sb, m.group().trim().startsWith(",") ? "," + builder.toString() : builder.toString());
            }

            m.appendTail(sb);

            Set<String> fields = Tool.Format.strToSet(sb.toString());
            if (fields == null || fields.isEmpty()) {
                return;
            }

            groupFields = new HashSet<>();
            fields.forEach(field -> {
                // A group field may carry a formatter after '|', e.g. "created|yyyy-MM".
                String tmp[] = field.split("\\|");
                String formatter = tmp.length > 1 ? tmp[1].trim() : null;
                field = tmp[0].trim();

                // "rel.column" refers to a related table's column; a bare name refers to the base
                // table.
                String arr[] = field.split("\\.");
                String f1 = arr.length == 1 ? arr[0] : arr[1];
                String r = arr.length > 1 ? arr[0] : null;
                QTable.QField qfield = null;

                // An unknown relation or column aborts the request with BeeException rather than
                // being skipped.
                if (Tool.Format.noEmpty(r)) {
                    Relation relation = table.getRelation(r);
                    if (relation == null) {
                        Tool.Log.warn("没有这个关联关系【{}】", r);
                        throw new BeeException("没有这个关联关系【%s】", field);
                    }
                    qfield = ((QTable) table.getRelation(r).getObject()).getField(f1);
                    if (qfield == null) {
                        Tool.Log.warn("没有这个字段【{}】", field);
                        throw new BeeException("没有这个字段【%s】", field);
                    }

                    relations.put(r, table.getRelation(r));

                } else if (table.containsField(f1)) {
                    qfield = table.getField(f1);
                } else {
                    Tool.Log.warn("没有这个字段【{}】", f1);
                    throw new BeeException("没有这个字段【%s】", f1);
                }

                // Allocates a "tN" alias the first time a relation is used.
                if (!joinAs.containsKey(r)) {
                    joinAs.put(r, "t" + aprex.incrementAndGet());
                }
                String pre = joinAs.get(r);
                // Date columns are grouped by their formatted text, defaulting to "yyyy-MM-dd".
                // Other formats must pass DATE_FORMATTER_PATTERN.
                if (qfield.qtype.isDatetime()) {
                    if (Tool.Format.isEmpty(formatter)) {
                        formatter = "yyyy-MM-dd";
                    } else if (!DATE_FORMATTER_PATTERN.matcher(formatter).matches()) {
                        Tool.Log.warn("日期格式不正确【{}】", formatter);
                        throw new BeeException("日期格式不正确【%s】", field);
                    }

                    // The SQL date-format expression comes from the datasource's DateFunc, so the
                    // dialect follows the table's datasource.
                    DateFunc df = DateFunc.getDateFunc(table.datasource);
                    String format = df.dateFormat(pre + "." + qfield.name, formatter);
                    String alias = PREFIX + qfield.name;

                    groupFields.add(format + " as " + alias);
                    groupby.add(alias);

                    // "name", "name+" and "+name" sort ascending; "name-" and "-name" sort
                    // descending.
                    if (orderFields.contains(qfield.name) || orderFields.contains(qfield.name + "+") || orderFields.contains("+" + qfield.name)) {
                        orderby.add(alias);
                    } else if (orderFields.contains(qfield.name + "-") || orderFields.contains("-" + qfield.name)) {
                        orderby.add(alias + " DESC");
                    } else if (orderFields.isEmpty()) {
                        orderby.add(alias + " DESC");
                    }
                } else {
                    // Non-date columns are selected and grouped as "alias.column", and never get a
                    // default order.
                    String afieldName = pre + "." + qfield.name;
                    groupFields.add(afieldName);
                    groupby.add(afieldName);

                    if (orderFields.contains(qfield.name) || orderFields.contains(qfield.name + "+") || orderFields.contains("+" + qfield.name)) {
                        orderby.add(afieldName);
                    } else if (orderFields.contains(qfield.name + "-") || orderFields.contains("-" + qfield.name)) {
                        orderby.add(afieldName + " DESC");
                    }
                }
            });
        }


        /**
         * Turns every string parameter whose value looks like an aggregate call into an Attr named
         * after the parameter. For example, "total=sum(amount;status=1)" gives Attr total with
         * func "sum". Conditions become range or negation values per field. Finally all aggregate
         * parameters are removed, so only filter parameters remain.
         */
        private void initAggregate() {

            params.forEachString((name, args) -> {
                // AGG_PATTERN captures the function name and everything up to the last ')'
                // (greedy), so nested parentheses stay in the argument.
                Matcher matcher = AGG_PATTERN.matcher(args);
                if (matcher.find()) {
                    String fun = matcher.group(1);
                    String val = matcher.group(2);

                    Attr attr = new Attr(name, fun);
                    // Arguments are separated by ';' or '&'.
                    String ss[] = val.split(";|\\&");
                    for (String str : ss) {
                        // AGG_PARAM_PATTERN captures the field name, an optional operator
                        // (two-character operators are listed first so ">=" is not read as ">")
                        // and the rest as the value. A bare field yields an empty value.
                        Matcher m = AGG_PARAM_PATTERN.matcher(str);
                        if (m.find()) {
                            String fieldName = m.group(1);
                            String op = m.group(2);
                            String value = m.group(3);
                            // For example, ">=10" becomes "[10,]", "<=10" becomes "[,10]", ">10"
                            // becomes "(10,]", "<10" becomes "[,10)" and "!=10" becomes "!10". "="
                            // or no operator keeps the raw value.
                            if (">=".equals(op)) {
                                value = ARRVALUE.replace("value1", value).replace("value2", "");
                            } else if ("<=".equals(op)) {
                                value = ARRVALUE.replace("value1", "").replace("value2", value);
                            } else if ("!=".equals(op) || "<>".equals(op)) {
                                value = "!" + value;
                            } else if (">".equals(op)) {
                                value = ARRVALUE.replace("value1", value).replace("value2", "").replace("[", "(");
                            } else if ("<".equals(op)) {
                                value = ARRVALUE.replace("value1", "").replace("value2", value).replace("]", ")");
                            }

                            String farr[] = fieldName.split("\\.");
                            String f = farr.length == 1 ? farr[0] : farr[1];
                            String r = farr.length > 1 ? farr[0] : null;

                            // An unknown relation only logs a warning and skips that argument,
                            // unlike initFields, which throws.
                            if (Tool.Format.noEmpty(r) && !table.containsRelation(r)) {
                                Tool.Log.warn("表【】中没有这个关联关系【{}】", table.name, r);
                                continue;
                            }

                            if (!joinAs.containsKey(r)) {
                                joinAs.put(r, "t" + aprex.incrementAndGet());
                            }
                            String pre = joinAs.get(r);

                            QTable.QField qfield;
                            // A base-table column is used directly with the base alias.
                            if (Tool.Format.isEmpty(r) && (qfield = table.getField(f)) != null) {
                                AField afield = new AField(qfield, value, pre);
                                attr.addField(afield);
                            } else {
                                QTable rqtb;
                                QTable.QField qfield1;
                                // Otherwise the name must be "rel.column" with both parts
                                // existing, or BeeException is thrown.
                                if (!Tool.Format.noEmpty(r) ||
                                        (rqtb = (QTable) table.getRelation(r).getObject()) == null ||
                                        (qfield1 = rqtb.getField(f)) == null) {
                                    Tool.Log.warn("没有这个字段【{}】", farr[0]);
                                    throw new BeeException("没有这个字段【%s】", farr[0]);
                                }

                                // Related columns from another datasource are left out with a
                                // warning; only same-datasource relations are joined.
                                if (table.datasource.equals(rqtb.datasource)) {
                                    AField afield = new AField(qfield1, value, pre);
                                    attr.addField(afield);
                                    if (!relations.containsKey(r)) {
                                        relations.put(r, table.getRelation(r));
                                    }
                                } else {
                                    Tool.Log.warn("表【{}.{}】与表【{}.{}】不在同一个数据库中，不能做统计操作！", table.datasource, table.name, rqtb.datasource, rqtb.name);
                                }
                            }
                        }
                    }

                    // The Attr is stored even when none of its arguments produced a field, e.g.
                    // "count()".
                    attrs.put(name, attr);

                    // Aggregate results can also be ordered by their parameter name, using the
                    // same '+'/'-' markers.
                    if (orderFields != null) {
                        if (orderFields.contains(name) || orderFields.contains(name + "+") || orderFields.contains("+" + name)) {
                            orderby.add(name);
                        } else if (orderFields.contains(name + "-") || orderFields.contains("-" + name)) {
                            orderby.add(name + " DESC");
                        }
                    }
                }
            });

            // Grouping without any aggregate gets an implicit "count" attribute.
            if (attrs.isEmpty() && !groupFields.isEmpty()) {
                Attr attr = new Attr("count", "count");
                attrs.put(attr.name, attr);
            }

            // Removing the aggregate parameters keeps them from being applied again as filters.
            attrs.keySet().forEach(k -> {
                params.remove(k);
            });
        }

        /**
         * One aggregate output: its name, SQL function and the fields or conditions it applies to.
         */
        public class Attr {

            private final String name;
            private final String func;
            private final List<AField> fields = new ArrayList<>();

            /**
             * A leading plain column (empty value) is dropped once a field with a condition
             * arrives. For example, sum(amount;status=1) first adds amount with "", then status
             * with "1", which removes amount and leaves only status. Only the first element is
             * checked.
             */
            protected void addField(AField field) {
                if (!fields.isEmpty() && Tool.Format.isEmpty(fields.get(0).value) && Tool.Format.noEmpty(field.value)) {
                    fields.remove(0);
                }
                fields.add(field);
            }

            public String getName() {
                return name;
            }

            public String getFunc() {
                return func;
            }

            public List<AField> getFields() {
                return fields;
            }

            /**
             * Value equality over name, func and fields. canEqual keeps the comparison symmetric
             * when subclasses exist.
             */
            @Override
            public boolean equals(final Object o) {
                if (o == this) return true;
                if (!(o instanceof QTool.Aggregate.Attr)) return false;
                final QTool.Aggregate.Attr other = (QTool.Aggregate.Attr) o;
                if (!other.canEqual((Object) this)) return false;
                final Object this$name = this.getName();
                final Object other$name = other.getName();
                if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
                final Object this$func = this.getFunc();
                final Object other$func = other.getFunc();
                if (this$func == null ? other$func != null : !this$func.equals(other$func)) return false;
                final Object this$fields = this.getFields();
                final Object other$fields = other.getFields();
                if (this$fields == null ? other$fields != null : !this$fields.equals(other$fields)) return false;
                return true;
            }

            protected boolean canEqual(final Object other) {
                return other instanceof QTool.Aggregate.Attr;
            }

            /**
             * Combines the same three members as equals with multiplier 59, using 43 for nulls, so
             * equal Attrs hash alike.
             */
            public int hashCode() {
                final int PRIME = 59;
                int result = 1;
                final Object $name = this.getName();
                result = result * PRIME + ($name == null ? 43 : $name.hashCode());
                final Object $func = this.getFunc();
                result = result * PRIME + ($func == null ? 43 : $func.hashCode());
                final Object $fields = this.getFields();
                result = result * PRIME + ($fields == null ? 43 : $fields.hashCode());
                return result;
            }

            public String toString() {
                return "QTool.Aggregate.Attr(name=" + this.getName() + ", func=" + this.getFunc() + ", fields=" + this.getFields() + ")";
            }

            /**
             * Starts with no fields; they are added through addField during initAggregate.
             */
            public Attr(final String name, final String func) {
                this.name = name;
                this.func = func;
            }
        }

        /**
         * One column in an aggregate: the table field, its condition value (empty for a plain
         * column) and the SQL alias of its table.
         */
        public class AField {

            private final QTable.QField field;
            private final String value;
            private final String prefix;

            public AField(final QTable.QField field, final String value, final String prefix) {
                this.field = field;
                this.value = value;
                this.prefix = prefix;
            }

            public QTable.QField getField() {
                return field;
            }

            public String getValue() {
                return value;
            }

            public String getPrefix() {
                return prefix;
            }

            /**
             * Equality over field, value and prefix; hashCode below uses the same members.
             */
            @Override
            public boolean equals(final Object o) {
                if (o == this) return true;
                if (!(o instanceof QTool.Aggregate.AField)) return false;
                final QTool.Aggregate.AField other = (QTool.Aggregate.AField) o;
                if (!other.canEqual((Object) this)) return false;
                final Object this$field = this.getField();
                final Object other$field = other.getField();
                if (this$field == null ? other$field != null : !this$field.equals(other$field)) return false;
                final Object this$value = this.getValue();
                final Object other$value = other.getValue();
                if (this$value == null ? other$value != null : !this$value.equals(other$value)) return false;
                final Object this$prefix = this.getPrefix();
                final Object other$prefix = other.getPrefix();
                if (this$prefix == null ? other$prefix != null : !this$prefix.equals(other$prefix)) return false;
                return true;
            }

            protected boolean canEqual(final Object other) {
                return other instanceof QTool.Aggregate.AField;
            }

            public int hashCode() {
                final int PRIME = 59;
                int result = 1;
                final Object $field = this.getField();
                result = result * PRIME + ($field == null ? 43 : $field.hashCode());
                final Object $value = this.getValue();
                result = result * PRIME + ($value == null ? 43 : $value.hashCode());
                final Object $prefix = this.getPrefix();
                result = result * PRIME + ($prefix == null ? 43 : $prefix.hashCode());
                return result;
            }

            public String toString() {
                return "QTool.Aggregate.AField(field=" + this.getField() + ", value=" + this.getValue() + ", prefix=" + this.getPrefix() + ")";
            }
        }

        public QTable getTable() {
            return table;
        }

        /**
         * Returns the live internal map; changes made by callers affect this Aggregate.
         */
        public Map<String, String> getJoinAs() {
            return joinAs;
        }

        public Set<String> getGroupFields() {
            return groupFields;
        }

        public Set<String> getGroupby() {
            return groupby;
        }

        public Set<String> getOrderby() {
            return orderby;
        }

        public Map<String, Attr> getAttrs() {
            return attrs;
        }

        public Map<String, Relation> getRelations() {
            return relations;
        }

        /**
         * The request parameters left after "fields", "orderby" and the aggregate definitions were
         * removed.
         */
        public RequestParam getParams() {
            return params;
        }
    }
}
