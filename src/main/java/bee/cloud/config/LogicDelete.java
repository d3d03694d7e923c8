/*
 * Keeps three static concurrent maps: tables, filled by addTable and deleteTable, and configs and
 * defaults, filled by init. getLDField reads them in that order. A default rule is given only to a
 * table whose QApi definition contains the rule's field.
 */
package bee.cloud.config;

import bee.cloud.engine.config.sqlmap.QApi;
import bee.cloud.engine.config.sqlmap.QTable;
import bee.tool.Tool;
import bee.tool.string.Format;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 逻辑删除配置：删除数据时改为把标志字段置为删除值，查询时过滤掉已删除的数据。<br>
 * 设置文本格式：field[=value]（也可写作 field:value），value缺省为1，如："is_delete=1"。<br>
 * 来源：
 * <ul>
 * <li>表定义（sqlmap的&lt;table logic_delete="..."&gt;、JSON表定义的logic_delete、表注释的logic_delete）：{@link #addTable}</li>
 * <li>dbconfig.yml 的 datasources.logic_delete（全部数据源）或某数据源下的 logic_delete：{@link #init}，其值可为：
 * <ul>
 * <li>设置文本：作为缺省规则，用于含有该字段的所有表；</li>
 * <li>对象 {field: is_delete, value: 1, tables: [t_a, t_b]}：tables缺省时作为缺省规则；</li>
 * <li>对象 {t_a: "is_delete=1", t_b: "status=9"}：按表设置；</li>
 * <li>以上形式组成的数组。</li>
 * </ul>
 * </li>
 * </ul>
 * 查找顺序：表定义的设置、配置中该表的设置、该数据源的缺省规则、全局缺省规则。
 */
public final class LogicDelete {

	/** 逻辑删除字段及其删除值 */
	public static class LDField {
		public final String fname;
		public final String fvalue;

		LDField(String fname, String fvalue) {
			this.fname = fname;
			this.fvalue = fvalue;
		}

		/**
		 * Parses a setting: "is_delete=1" gives is_delete/1, "status:9" gives status/9, "flag" or
		 * "flag=" gives flag/1, "=1" or blank gives null, and "a=b=c" gives a/"b=c" because of the
		 * split limit of 2.
		 */
		static LDField of(String setting) {
			if (Format.isEmpty(setting)) {
				return null;
			}
			String[] arr = setting.trim().split("=|:", 2);
			String fname = arr[0].trim();
			if (Format.isEmpty(fname)) {
				return null;
			}
			String fvalue = arr.length > 1 && Format.noEmpty(arr[1].trim()) ? arr[1].trim() : "1";
			return new LDField(fname, fvalue);
		}

		@Override
		public String toString() {
			return fname + "=" + fvalue;
		}
	}

	/**
	 * Key in defaults for the rule that covers all sources.
	 */
	private static final String GLOBAL = "";

	/** 表定义中的设置：ds.table -> 字段 */
	private static final Map<String, LDField> tables = new ConcurrentHashMap<>();

	/** 配置文件中按表的设置：ds.table -> 字段 */
	private static final Map<String, LDField> configs = new ConcurrentHashMap<>();

	/** 配置文件中的缺省规则：数据源（全局为空串） -> 字段 */
	private static final Map<String, LDField> defaults = new ConcurrentHashMap<>();

	private LogicDelete() {
	}

	/**
	 * A null ds becomes the prefix "null.", which is how source-wide per-table settings are stored
	 * and found. Quotes and backticks are dropped, so "\"t_a\"" and `t_a` share a key. table must
	 * not be null.
	 */
	private static String key(String ds, String table) {
		return new StringBuilder(String.valueOf(ds)).append(".").append(table.replace("\"", "").replace("`", "")).toString();
	}

	/**
	 * 读取dbconfig.yml中的逻辑删除配置
	 * @param ds 数据源名称，为null时表示全部数据源
	 * @param item 配置节点
	 */
	public static void init(String ds, JsonNode item) {
		if (item == null || item.isNull()) {
			return;
		}
		String dskey = ds == null ? GLOBAL : ds;
		if (item.isArray()) {
			for (JsonNode n : item) {
				// Each array element is read with the same ds, so the forms may be mixed.
				init(ds, n);
			}
		} else if (item.isObject()) {
			if (item.has("field")) {
				// A missing value yields "field=", which LDField.of turns into the value 1.
				LDField ldf = LDField.of(item.get("field").asText() + "=" + (item.has("value") ? item.get("value").asText("") : ""));
				if (ldf == null) {
					return;
				}
				JsonNode tbs = item.get("tables");
				if (tbs == null || tbs.isNull()) {
					defaults.put(dskey, ldf);
				} else if (tbs.isArray()) {
					// A tables array maps every listed table to the same rule; a text value is
					// split by Tool.Format.strToSet.
					tbs.forEach(t -> configs.put(key(ds, t.asText()), ldf));
				} else {
					for (String t : Tool.Format.strToSet(tbs.asText())) {
						configs.put(key(ds, t), ldf);
					}
				}
			} else {
				// An object without "field" is read as table to setting; entries with an empty
				// setting are skipped.
				for (Iterator<Map.Entry<String, JsonNode>> it = item.fields(); it.hasNext();) {
					Map.Entry<String, JsonNode> e = it.next();
					LDField ldf = LDField.of(e.getValue().asText());
					if (ldf != null) {
						configs.put(key(ds, e.getKey()), ldf);
					}
				}
			}
		} else {
			LDField ldf = LDField.of(item.asText());
			if (ldf != null) {
				defaults.put(dskey, ldf);
			}
		}
	}

	/**
	 * 表定义中设置逻辑删除
	 */
	public static void addTable(String ds, String table, String setting) {
		// An empty or unparsable setting removes the table's earlier definition setting instead of
		// storing anything.
		LDField ldf = LDField.of(setting);
		if (ldf == null) {
			deleteTable(ds, table);
			return;
		}
		tables.put(key(ds, table), ldf);
	}

	/**
	 * 去掉表定义中的逻辑删除设置（配置文件中的设置仍然有效）
	 */
	public static void deleteTable(String ds, String table) {
		if (table == null) {
			return;
		}
		tables.remove(key(ds, table));
	}

	public static boolean isLogicDelete(String ds, String table) {
		return getLDField(ds, table) != null;
	}

	/**
	 * 获取表的逻辑删除字段，没有时返回null
	 */
	public static LDField getLDField(String ds, String table) {
		if (table == null) {
			return null;
		}
		String key = key(ds, table);
		LDField ldf = tables.get(key);
		if (ldf == null) {
			ldf = configs.get(key);
		}
		// Falls back to a per-table setting made for all sources.
		if (ldf == null && ds != null) {
			ldf = configs.get(key(null, table));
		}
		if (ldf != null) {
			return ldf;
		}
		// The source's own default is tried first, then the global one.
		ldf = ds != null ? defaults.get(ds) : null;
		if (ldf == null) {
			ldf = defaults.get(GLOBAL);
		}
		// 缺省规则只用于含有该字段的表
		if (ldf != null) {
			QTable qtable = QApi.getQTable(ds, table);
			// For example, with the default is_delete=1, a table without an is_delete column, or
			// one QApi does not know, gets null.
			if (qtable == null || !qtable.containsField(ldf.fname)) {
				return null;
			}
		}
		return ldf;
	}
}
