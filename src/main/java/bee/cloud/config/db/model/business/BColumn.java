/*
 * Builds a column description for the business layer from a raw database column (OColumn). The
 * constructor copies the raw attributes, maps the database type to a QEnum.QType name and derives
 * a lowercase alias from the column name. It then mines the column comment for a display title, a
 * default value and a trailing JSON block of settings. The JSON settings are parsed last, so their
 * values override anything copied earlier.
 */
package bee.cloud.config.db.model.business;

import bee.cloud.config.db.model.original.OColumn;
import bee.cloud.config.db.model.sup.Column;
import bee.cloud.config.db.model.sup.DType;
import bee.cloud.config.db.model.sup.Table;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.tool.Tool;
import bee.tool.string.Format;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Set;
import java.util.regex.Matcher;

public class BColumn extends Column {

	private String title, alias, tuomin, dic, oname, fk;
	private Boolean encrypt;//false：静态，true：动态
	private String formatter;// 字段显示的格式化
	private String pinyin;//拼音的列名
	private String befrom;
	/**
	 * Parsed JSON block taken from the tail of the comment; stays null when the comment has no
	 * such block.
	 */
	private JsonNode config;

	/** 供JSON反序列化（BTable(JsonNode)） **/
	private BColumn() {
	}
	
	/**
	 * Copies the raw attributes first and runs init last, so a default value or other setting
	 * written in the comment overrides the one copied from the raw column.
	 */
	public BColumn(OColumn oc) {

		setAutoincrement(oc.isAutoincrement());
		setName(oc.getName());
		setAlias(toAlias(oc.getName()));
		setNul(oc.isNul());
		// The database type goes through DType.toJType and then QType.nameOf; only the enum name
		// is stored, and isDatetime on it decides below whether the raw default is kept.
		QEnum.QType type = QEnum.QType.nameOf(DType.toJType(oc.getType()));
		setType(type.name());
		setSize(oc.getSize());
		setPk(oc.isPk());
		setUnique(oc.isUnique());
		setRemarks(oc.getRemarks());
		setCfk(oc.getCfk());
		if(!type.isDatetime()) {// 为日期类型 不处理默认值
			setDefval(oc.getDefval());
		}
		init(oc);
	}

	/**
	 * Replaces every character matched by HANZI_PATTERN in the name, then cuts the result at the
	 * first separator found by the indexOf calls.
	 */
	private String toAlias(String hanzi) {
		// 转为拼音
		Matcher matcher = Tool.Pinyin.HANZI_PATTERN.matcher(hanzi);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String group = matcher.group();
			sb.append(group);
		}
		// The threshold counts every matched character, repeats included: two matched characters
		// get full pinyin, while five get only their first letters.
		if (sb.length() > 0) {
			int size = sb.length();
			// split("") yields single characters, and the set removes repeats; String.replace then
			// rewrites every occurrence of each one.
			Set<String> strToSet = Tool.Format.arrToSet(sb.toString().split(""));
			for (String s : strToSet) {
				if (size > 4) {
					String letter = Tool.Pinyin.getFirstLetter(s).toLowerCase();
					hanzi = hanzi.replace(s, letter);
				} else {
					String letter = Tool.Pinyin.getPinyinString(s).toLowerCase();
					hanzi = hanzi.replace(s, letter);
				}
			}
		}
		int step = (int) Tool.Value.min0(hanzi.indexOf("，"), hanzi.indexOf(","), hanzi.indexOf(":"), hanzi.indexOf("："),
				hanzi.indexOf(";"), hanzi.indexOf("；"), hanzi.indexOf("("), hanzi.indexOf("（"), hanzi.indexOf("【"),
				hanzi.indexOf("["), hanzi.indexOf("{"), hanzi.indexOf("<"), hanzi.indexOf("《"));
		// A separator at position 0 gives step 0, so the whole converted name is kept rather than
		// an empty alias.
		return step > 0 ? hanzi.substring(0, step) : hanzi;
	}

	/**
	 * Stores the untrimmed comment as remarks, then works on a trimmed copy to find a default
	 * value, a title and an optional JSON settings block.
	 */
	private void init(OColumn oc) {
		String remarks = oc.getRemarks();
		setRemarks(remarks);
		if (Format.isEmpty(remarks)) {
			return;
		}
		remarks = remarks.trim();
		// Group 1 of Table.patternParam, when found, becomes the default value; a "defval" key in
		// the JSON block below can still replace it.
		Matcher matcher = Table.patternParam.matcher(remarks);
		if (matcher.find()) {// 注释中包含参数时作为默认值
			String key = matcher.group(1);
			setDefval(key);
		}
		// Catches comments that are empty only after trimming; the column name then serves as the
		// title.
		if (Format.isEmpty(remarks)) {
			setTitle(oc.getName());
			return;
		}
		{
			int index = (int) Tool.Value.min0(remarks.indexOf("，"), remarks.indexOf(","), 
					remarks.indexOf("("), remarks.indexOf("（"),
					remarks.indexOf(":"), remarks.indexOf("："), remarks.indexOf("【"), remarks.indexOf("["),
					remarks.indexOf("；"), remarks.indexOf(";"), remarks.indexOf("{"), remarks.indexOf(" "));
			// Examples: "用户名,必填" gives title "用户名", a comment with no separator becomes the title
			// as a whole, and a comment starting with "{" uses the column name.
			if (index <= 0 && remarks.indexOf("{") != 0) {
				title = remarks;
			} else {
				if(remarks.indexOf("{") == 0) {
					title = getName();
				}else {
					title = remarks.substring(0, index);
				}
			}
			
			// The block runs from the first "{" to the end and is read only when the comment ends
			// with "}".
			if(remarks.indexOf("{")>=0 && remarks.endsWith("}")) {
				config = Tool.Json.readTree(remarks.substring(remarks.indexOf("{")));
				if(config != null) {
					if (config.has("defval")) {
						setDefval(config.get("defval").asText());
					}
					if (config.has("dic") || config.has("dict")) {
						// Tool.Value.toSingle chooses between the two keys; an array or object is
						// kept as JSON text, and a scalar is kept as plain text.
						JsonNode dic = (JsonNode) Tool.Value.toSingle(config.get("dic"), config.get("dict"));
						setDic((dic.isArray() || dic.isObject()) ? dic.toString() : dic.asText());
					}
					if (config.has("tuomin")) {
						setTuomin(config.get("tuomin").asText());
					}
					
					if (config.has("oname")) {// 外键主表字段
						setOname(config.get("oname").asText());
					}
					if (config.has("fk")) {// 外键主表名
						setFk(config.get("fk").asText());
					}
					// "static" and "dynamic" are matched ignoring case and surrounding spaces; any
					// other value falls back to Jackson's asBoolean.
					if (config.has("encrypt")) {
						if("static".equalsIgnoreCase(config.get("encrypt").asText().trim())) {
							setEncrypt(false);
						}else if("dynamic".equalsIgnoreCase(config.get("encrypt").asText().trim())) {
							setEncrypt(true);
						}else {
							setEncrypt(config.get("encrypt").asBoolean());
						}
					}
					if(config.has("formatter")) {
						setFormatter(config.get("formatter").asText());
					}
					if(config.has("pinyin")) {
						setPinyin(config.get("pinyin").asText());
					}
					if(config.has("befrom")) {
						setBefrom(config.get("befrom").asText());
					}
					// Applied after "befrom", so "fromto" wins when both keys are present.
					if(config.has("fromto")) {
						setBefrom(config.get("fromto").asText());
					}
				}
				
			}
			
		}

	}

	private void setTuomin(String tuomin) {
		this.tuomin = tuomin;
	}

	public String getTuomin() {
		return tuomin;
	}

	public Boolean getEncrypt() {
		return encrypt;
	}

	public void setEncrypt(Boolean encrypt) {
		this.encrypt = encrypt;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDic() {
		return dic;
	}

	public void setDic(String dic) {
		this.dic = dic;
	}

	public String getOname() {
		return oname;
	}

	public void setOname(String oname) {
		this.oname = oname;
	}

	public String getFk() {
		return fk;
	}

	public void setFk(String fk) {
		this.fk = fk;
	}

	public JsonNode getConfig() {
		return config;
	}

	public String getFormatter() {
		return formatter;
	}

	public void setFormatter(String formatter) {
		this.formatter = formatter;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getBefrom() {
		return befrom;
	}

	public void setBefrom(String befrom) {
		this.befrom = befrom;
	}
}
