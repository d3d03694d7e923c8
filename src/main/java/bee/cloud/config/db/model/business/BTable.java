/*
 * Builds the business-layer table model in one of two ways: from a raw database table (OTable) or
 * from a JSON node. The OTable path copies names and flags, wraps each raw column in a BColumn and
 * records child table names. It then reads a JSON settings block at the end of the table comment,
 * which can override cache, search, alias, split and logic-delete settings. Last, it derives a
 * lowercase alias from the table name and a configured prefix alias. The JSON path only assigns
 * the fields it recognises.
 */
package bee.cloud.config.db.model.business;

import bee.cloud.config.db.model.DataResource;
import bee.cloud.config.db.model.original.OColumn;
import bee.cloud.config.db.model.original.OTable;
import bee.cloud.config.db.model.sup.Table;
import bee.tool.Tool;
import bee.tool.string.Format;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;

public class BTable extends Table<BColumn> {

	private int version;
	private String alias;// 表别名
	private String splitColumn, splitRule;// 分表字段、分表规则
	private int status;
	private String logicDelete;//逻辑删除字段
	/**
	 * JSON block parsed from the table comment; null on the JSON path or when the comment has
	 * none.
	 */
	private JsonNode config;
	
	/**
	 * A null table returns at once and leaves every field at its default. Columns and child tables
	 * are added before init, which depends on the name and data source name already being set.
	 */
	public BTable(OTable ot) {
		if (ot == null) {
			return;
		}
		setName(ot.getName());
		// A schema named "public", in any case, is left unset.
		if(!"public".equalsIgnoreCase(ot.getSchem())) setSchem(ot.getSchem());
		setRemarks(ot.getRemarks());
		setDsName(ot.getDsName());
		setCode(ot.getCode());
		setSplit(ot.getSplit());
		setCache(ot.getCache());
		setSearch(ot.getSearch());
		initColumn(ot);
		initChildTable(ot);

		init(ot);
	}
	
	/**
	 * No alias derivation or pinyin conversion happens on this path; the alias is stored exactly
	 * as given.
	 */
	public BTable(JsonNode jn) {
		init(jn);
	}

	/**
	 * Fields are applied in the order the node lists them. Unrecognised names are skipped, and
	 * "pk" and "unique" are deliberately ignored.
	 */
	private void init(JsonNode jn) {
		Iterator<String> fields = jn.fieldNames();
		while(fields.hasNext()) {
			String fieldName = fields.next();
			JsonNode item = jn.get(fieldName);
			switch (fieldName) {
			case "name":setName(item.asText());break;
			case "title":setTitle(item.asText());break;
			case "schem":setSchem(item.asText());break;
			case "remarks":setRemarks(item.asText());break;
			case "dsName":setDsName(item.asText());break;
			case "code":setCode(item.asInt());break;
			case "tree":setTree(item.asBoolean());break;
			case "childTables":{
				for(JsonNode ct:item) {
					addChildTable(ct.asText());
				}
			};break;
			case "columns":initColumns(item);break;
			case "alias":setAlias(item.asText());break;
			case "splitColumn":setSplitColumn(item.asText());break;
			case "splitRule":setSplitRule(item.asText());break;
			case "version":setVersion(item.asInt());break;
			case "logicDelete":setLogicDelete(item.asText());break;
			case "pk":;break;
			case "unique":;break;
			}
		}
	}

	private void initColumns(JsonNode jn) {
		for(JsonNode jc:jn) {
			BColumn bc = initColumn(jc);
			addColumn(bc);
		}
	}

	/**
	 * Jackson fills the BColumn through its private no-argument constructor, so the comment
	 * parsing in BColumn is not applied.
	 */
	private BColumn initColumn(JsonNode jn) {
		BColumn bc = (BColumn) Tool.Json.readValue(jn, BColumn.class);
		return bc;
	}

	private void initColumn(OTable ot) {
		for(OColumn oc:ot.getColumns().values()) {
			addColumn(new BColumn(oc));
		}
	}
	
	private void initChildTable(OTable ot) {
		for(String tname:ot.getChildTables()) {
			addChildTable(tname);
		}
	}

	private void init(OTable ot) {
		String remarks = ot.getRemarks();
		// The "{" must appear after the first character of the untrimmed comment, so a comment
		// that is only a JSON block is not parsed here.
		if (Tool.Format.noEmpty(remarks) && (remarks.indexOf("{") > 0 && remarks.endsWith("}"))) {// 结构在表注释后面
			remarks = remarks.trim();
			config = Tool.Json.readTree(remarks.substring(remarks.indexOf("{")));
			if (config != null) {
				if (config.has("cache")) {
					JsonNode jcache = config.get("cache");
					if(jcache.isObject()) {
						// An object is flattened to "group;init;column":
						// {"group":"g","init":true,"column":"id"} gives "g;true;id". A missing
						// init drops both its value and its semicolon, giving "g;id".
						StringBuilder scache = new StringBuilder();
						scache.append(jcache.path("group").asText("")).append(";");
						if(jcache.has("init"))scache.append(jcache.get("init").asBoolean(false)).append(";");
						if(jcache.has("column"))scache.append(jcache.get("column").asText(""));
						setCache(scache.toString());
					}else {
						setCache(config.get("cache").asText());
					}
				}
				if (config.has("search")) {
					setSearch(config.get("search").asText());
				}
				// This check comes after cache and search are set, so a mongodb setting always
				// clears both.
				if (config.has("mongodb")) {
					setMongodb(config.get("mongodb").asText());
					
					//mongodb的表不启用cache和es的search
					setCache(null);
					setSearch(null);
				}
				if (config.has("alias")) {
					setAlias(config.get("alias").asText());
				}
				if(config.has("split")) {
					JsonNode jsplit = config.get("split");
					if(jsplit.has("column")) splitColumn = jsplit.get("column").asText(); 
					if(jsplit.has("rule")) splitRule = jsplit.get("rule").asText(); 
					// Stored as "column|rule:_"; for example, column "uid" with rule "mod4" gives
					// "uid|mod4:_".
					setSplit(new StringBuilder(String.valueOf(splitColumn)).append("|").append(splitRule).append(":_").toString());
				}
				if (config.has("logic_delete")){
					JsonNode node = config.get("logic_delete");
					
					setLogicDelete(node.asText());
				}
				// Keeps only the text before the block, so the JSON does not show in the remarks.
				setRemarks(remarks.substring(0, remarks.indexOf("{")));
			}else{
				if(Format.noEmpty(remarks))setRemarks(remarks);//解析{失败，但注释有效
			}
		}

		// Prefixes of one to three characters before "_" are looked up for the table's data
		// source. "sys_user" with "sys" mapped to "s" gives "s_user", and a mapping to "" gives
		// "user". With no mapping, a one-letter prefix is dropped ("t_user" gives "user"), and a
		// longer one keeps the name unchanged.
		if (Format.isEmpty(alias)) {// alias在备注结构中未定义
			String oName = ot.getName();
			// 根据表名前缀用别名指定
			int iPrefix = oName.indexOf("_");
			if (iPrefix > 0 && iPrefix <= 3) {
				String prefix = oName.substring(0, iPrefix);
				String prefixAlias = DataResource.getDataResource(getDsName()).getPrefixAlias(prefix);
				if (prefixAlias != null) {
					alias = prefixAlias + ("".equals(prefixAlias) ? "" : "_") + oName.substring(iPrefix+1);
				} else {
					if (iPrefix == 1) {
						alias = oName.substring(iPrefix + 1);
					} else {
						alias = oName;
					}
				}
			} else {
				alias = oName;
			}

		}
		// Runs for aliases from the config block as well as derived ones. Each matched character
		// becomes its lowercase first letter, whatever the count, unlike BColumn.
		if (alias != null) {
			{// 中文转首字母（全部变小写）
				Matcher matcher = Tool.Pinyin.HANZI_PATTERN.matcher(alias);
				StringBuffer sb = new StringBuffer();
				while (matcher.find()) {
					String group = matcher.group();
					sb.append(group);
				}
				if (sb.length() > 0) {
					Set<String> strToSet = Tool.Format.arrToSet(sb.toString().split(""));
					for (String s : strToSet) {
						String letter = Tool.Pinyin.getFirstLetter(s).toLowerCase();
						alias = alias.replace(s, letter);
					}
				}
			}
			{// 特殊处理
				// Both bracket forms and "-" become "_" before the whole alias is lowercased.
				alias = alias.replace("(", "_").replace("（", "_").replace("-", "_").toLowerCase();
			}

		}
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		// A null alias is still stored; it is only logged as a warning.
		if(alias==null) {
			Tool.Log.warn("alias is null.");
		}
		this.alias = alias;
	}

	public String getSplitColumn() {
		return splitColumn;
	}

	public void setSplitColumn(String splitColumn) {
		this.splitColumn = splitColumn;
	}

	public String getSplitRule() {
		return splitRule;
	}

	public void setSplitRule(String splitRule) {
		this.splitRule = splitRule;
	}

	public JsonNode getConfig() {
		return config;
	}

	public String getLogicDelete() {
		return logicDelete;
	}

	public void setLogicDelete(String logicDelete) {
		this.logicDelete = logicDelete;
	}

}
