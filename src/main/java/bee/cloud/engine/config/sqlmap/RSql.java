/*
 * Holds a hand-written SQL statement for a QTable and turns it, per request, into a VSql with
 * inline text and bound parameters. The constructor scans the raw text twice, first rewriting
 * query placeholders into sign-wrapped names held as SParam objects, then rewriting split
 * placeholders into @name@ held as SSpilt objects. toVsql works on a copy of that rewritten text
 * in three passes. It inlines $name$ field text, replaces #name# with ? or literals while
 * appending bound values in order, and fills @name@ with split suffixes. RBuild exposes this as a
 * Wrap; most Relation accessors return null or false.
 */
package bee.cloud.engine.config.sqlmap;

import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.VSql;
import bee.cloud.engine.config.sqlmap.QEnum.QPSrc;
import bee.cloud.engine.config.sqlmap.QEnum.QType;
import bee.cloud.engine.config.sqlmap.QTable.TJoin;
import bee.cloud.engine.config.sqlmap.vsql.VConfig;
import bee.cloud.engine.config.sqlmap.vsql.VSqlWrap;
import bee.cloud.engine.db.pool.ConnectionPoolFactory;
import bee.tool.Tool;
import bee.tool.date.DateUtil;
import bee.tool.err.BeeException;
import bee.tool.string.Format;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

/**
 * sql类型
 */
public class RSql implements Relation {

	private String alias;

	private String sql;

	private QTable qtable;

	private String datasource;

	private final List<SParam> params;

	private final List<SSpilt> spilts;

	public RSql(String alias, String sql, QTable parent, String datasource) {
		this.alias = alias;
		this.sql = sql;
		// qtable must be assigned before extractQParam runs, because the SParam constructor reads
		// qtable.fields.
		this.qtable = parent;
		this.datasource = datasource;
		// Order matters: extractQSpilt scans the text already rewritten by extractQParam.
		this.params = extractQParam();
		this.spilts = extractQSpilt();
	}

	public RSql(String alias, String sql, QTable parent) {
		// Takes the datasource from the parent, so parent must not be null here.
		this(alias, sql, parent, parent.datasource);
	}

	@Override
	public String getName() {
		return this.alias;
	}

	@Override
	public String getParentKey() {
		return null;
	}

	@Override
	public String getKey() {
		return null;
	}

	public String getParentField() {
		return null;
	}

	public String getChildrenField() {
		return null;
	}

	@Override
	public String getLinkField(QTable qtable) {
		return null;
	}

	@Override
	public boolean isTree() {
		return false;
	}

	@Override
	public Object getObject() {
		return null;
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public void setTitle(String title) {

	}

	@Override
	public QTable getTable() {
		return this.qtable;
	}

	@Override
	public boolean isSingle() {
		return false;
	}

	@Override
	public Wrap build() {
		return new RBuild();
	}

	@Override
	public Link getLink() {
		return null;
	}

	/* 提取查询参数 */
	private List<SParam> extractQParam() {
		List<SParam> list = new ArrayList<SParam>();
		// The matcher keeps scanning the original string, so rewriting this.sql inside the loop
		// does not shift match positions.
		Matcher matcher = QConfig.patternParam.matcher(this.sql);

		while (matcher.find()) {
			String prefix = matcher.group(1);
			String sign = matcher.group(2);
			String v = matcher.group(3);
			String suffix = matcher.group(5);
			// A placeholder with text before or after the variable (captured prefix or suffix)
			// becomes an SLikeParam, whose values get that text wrapped around them.
			SParam qparam = Format.noEmpty(prefix) || Format.noEmpty(suffix) ? new SLikeParam(prefix, v, suffix) : new SParam(v);
			// String.replace swaps every occurrence of the matched text, not only the current
			// match.
			this.sql = this.sql.replace(matcher.group(), sign + qparam.name + sign);
			list.add(qparam);
		}
		return list;
	}

	/* 提取分拆参数 */
	private List<SSpilt> extractQSpilt() {
		List<SSpilt> list = new ArrayList<SSpilt>();
		Matcher matcher = QConfig.patternSpilt.matcher(this.sql);
		while (matcher.find()) {
			SSpilt qspilt = new SSpilt(matcher.group(1));
			this.sql = this.sql.replace(matcher.group(), "@" + qspilt.name + "@");
			list.add(qspilt);
		}

		if (list.size() > 0) {
			return list;
		}

		// Returns null rather than an empty list when nothing matched; toVsql checks for null
		// before using spilts.
		list = null;
		return null;
	}

	public VSql toVsql(RequestParam datas) {
		VConfig config = new VConfig();
		config.dsname = this.datasource;
		config.data = datas;

		VSql vsql = new VSqlWrap(config);
		String nsql = this.sql;
		
		// $name$ values are written straight into the SQL text, so each non-empty value must fully
		// match FIELD_TEXT or the call fails.
		Matcher m = QConfig.FIELD_NAME.matcher(nsql);
		while (m.find()) {
			String tmp = m.group(1);
			String value = datas.asText(tmp);
			if (Format.noEmpty(value) && !QConfig.FIELD_TEXT.matcher(value).matches()) {
				throw new BeeException("参数[{}]的值不能写入SQL", tmp);
			}
			if (Format.isEmpty(value)) {
				// An empty value is tolerated only when the text begins with an HTTP method name
				// followed by ':'; then the placeholder is simply removed.
				if (!(this.sql.indexOf(":") > 0 && QEnum.HttpMethod.nameOf(this.sql.substring(0, this.sql.indexOf(":"))) != null)) {
					throw new BeeException(100104, new Object[] { tmp });
				}
				nsql = nsql.replaceAll("\\$" + tmp + "\\$", "");
			} else {
				// 数组参数处理
				if (datas.isArray(tmp)) {
					// For array input, "= $ids$" becomes " in(value)" using the value's text as
					// is.
					nsql = nsql.replaceAll("=(\\s+)?\\$" + tmp + "\\$", " in(" + value + ")");
				} else {
					nsql = nsql.replaceAll("\\$" + tmp + "\\$", value);
				}
			}
		}

		String fp;
		for (SParam qparam : this.params) {
			fp = "#" + qparam.name + "#";
			Object value = null;
			
			// mysql下pageno转换为起始偏移量
			String dbtype = ConnectionPoolFactory.getDatabaseType(this.datasource);
			// Example: pageno 3 and pagesize 20 give offset (3-1)*20 = 40; missing values default
			// to 1 and 20.
			if("mysql".equalsIgnoreCase(dbtype) && qparam.name.equalsIgnoreCase("pageno")) {
				value = (datas.asInt("pageno", 1) - 1) * datas.asInt("pagesize", 20);
			} else {
				value = qparam.getValue(datas);
			}

			// For three elements, tmp is ",?,?,?", trimmed to "?,?,?", and "= #ids#" becomes "
			// in(?,?,?)". An empty array writes '' without the in( rewrite; a null array leaves
			// the placeholder untouched.
			if (qparam.isArray || (value instanceof Object[])) {
				String tmp = "";
				Object[] objs = (Object[]) value;
				if (objs == null) {
					continue;
				}

				for (Object obj : objs) {
					tmp += ",?";
					vsql.getParams().add(obj);
				}
				
				if (objs.length > 0) {
					nsql = nsql.replaceFirst("=(\\s+)?" + fp, " in(" + fp + ")");
				}

				nsql = nsql.replaceFirst(fp, objs.length == 0 ? "''" : tmp.substring(1));
			} else {
				
				// A parameter absent from the request and without a default is skipped, so its
				// placeholder text stays in the SQL.
				if (!datas.has(qparam.name) && Format.isEmpty(qparam.defaultValue)) {
					continue;
				}
				
				// A null value still consumes the placeholder and binds a null parameter.
				if (value == null) {
					nsql = nsql.replaceFirst(fp, "?");
					vsql.getParams().add(value);
					continue;
				}
				// A value starting or ending with % turns "= #x#" into LIKE; a value like "ab*"
				// also switches to LIKE and binds "ab%".
				if (value.toString().startsWith("%") || value.toString().endsWith("%")) {
					nsql = nsql.replaceFirst("=(\\s+)?" + fp, " LIKE " + fp);
				} else if(value.toString().indexOf("*") >=0) {//支持*号
					nsql = nsql.replaceFirst("=(\\s+)?" + fp, " LIKE " + fp);
					value = value.toString().replace("*", "%");
				}

				// Only acts if the placeholder is still present after the LIKE rewrite.
				if (nsql.indexOf(fp) >= 0) {
					//如果分页参数配置写入了sql中，不替换成？处理
					if(("pageno".equals(qparam.name) || "pagesize".equals(qparam.name)) && qparam.type.isNumber()) {
						nsql = nsql.replaceFirst(fp, value.toString());
					} else {
						nsql = nsql.replaceFirst(fp, "?");
						vsql.getParams().add(value);
					}
				}
			}
		}

		// Split suffixes are substituted last, after all bound parameters are placed.
		if (this.spilts != null) {
			for (SSpilt qspilt : this.spilts) {
				nsql = nsql.replaceAll("@" + qspilt.name + "@", qspilt.toValue(datas));
			}
		}

		vsql.getSql().append(nsql);
		return vsql;
	}

	/**
	 * A split placeholder is written as "name|type|rule"; type defaults to CHARACTER and rule to
	 * "10".
	 */
	class SSpilt {

		private final String name;
		private String variable;
		private final QType type;// 变量类型，如char、float
		private final String rule;// 分拆规则

		private SSpilt(String variable) {
			this.variable = variable.trim();
			String[] arr = this.variable.split("\\|");
			this.name = arr[0];
			this.type = arr.length > 1 ? QType.nameOf(arr[1]) : QType.CHARACTER;
			this.rule = arr.length > 2 ? arr[2] : "10";
		}

		/**
		 * Example for FLOAT with rule "10": value 37.5 gives 37 % 10 + 1 = 8, padded to "0000008",
		 * then cut to rule length, giving "08". DATE formats the parsed time with rule as pattern;
		 * other types use the string hash the same way as FLOAT. Empty input yields "".
		 */
		private String toValue(RequestParam datas) {
			String value = datas.asText(name);
			if (Format.isEmpty(value)) {
				return "";
			}

			String val = "";
			if (this.type.equals(QType.FLOAT)) {
				double v = Format.strToDouble(value);
				int r = Format.strToInt(this.rule, 10);
				val = "000000" + (((int) v) % r + 1);
			} else if (this.type.equals(QType.DATE)) {
				Timestamp t = Format.strToDate(value);
				String v = DateUtil.formatDate(t, this.rule);
				val = v;
			} else {
				int r = Format.strToInt(this.rule, 10);
				val = "000000" + (Math.abs(value.hashCode()) % r + 1);
			}
			return this.type.equals(QType.DATE) ? val : val.substring(val.length() - this.rule.length());
		}

	}

	/**
	 * A query placeholder is written as "name[]|type(len)|default"; brackets mark an array and
	 * (len) sets the maximum length.
	 */
	public class SParam {

		private String variable;
		public final String name;//变量名
		public final boolean isArray;//是否是数组
		public final String defaultValue;//默认值
		public final QType type;//变量类型，如char、float
		public final QPSrc psrc;
		public final int length;//最大长度
		public final String tuomin;

		private SParam(String variable) {
			if (Format.isEmpty(variable)) {
				throw new BeeException(100107);
			}

			this.variable = variable.trim();
			String[] arr = this.variable.split("\\|");
			this.isArray = arr[0].matches("(.*)\\[.*\\](.*)");
			// A name starting with @ gets a random UUID name and keeps the whole text as its
			// default value.
			this.name = arr[0].startsWith("@")
					? Tool.getUUID()
					: arr[0].replaceAll("\\[.*\\]", "").trim();
			// Without "(n)", replaceAll leaves the type part unchanged and it is parsed with
			// fallback -1.
			String tmpLength = arr.length > 1 ? arr[1].replaceAll(".*\\((\\d+)\\).*","$1") : null;
			this.length = (arr.length > 1 && tmpLength != null)
					? Format.strToInt(tmpLength, -1)
					: -1;
					String tpName = arr.length > 1 ? arr[1].replaceAll("\\((\\d+)\\)", "") : null;
			if (tpName == null) {
				// With no type part, pageno and pagesize default to type "I".
				tpName = "pageno".equals(name) || "pagesize".equals(name) ? "I" : null;
			}
			// Otherwise the type falls back to the type of the same-named field of the table.
			if (Format.isEmpty(tpName) && qtable.fields.containsKey(this.name)) {
				tpName = qtable.fields.get(this.name).qtype.name().toLowerCase();
			}

			QType mtype = Format.noEmpty(tpName) ? QType.nameOf(tpName) : QType.CHARACTER;
			this.type = "now".equalsIgnoreCase(mtype.name()) ? QType.TIME : mtype;

			// With only two parts, the second one counts as the default when it is not a known
			// type name.
			String tmpDefaultValue = arr[0].startsWith("@")
					? arr[0]
					: arr.length > 2
							? arr[2]
							: arr.length == 2 && !QType.isType(tpName)
									? tpName
									: null;
			if (tmpDefaultValue == null) {
				tmpDefaultValue = "pageno".equals(this.name) ? "1"
						: "pagesize".equals(this.name) ? "20" : null;
			}
			this.defaultValue = tmpDefaultValue;
			this.psrc = QPSrc.nameOf(this.defaultValue);
			
			this.tuomin = this.defaultValue != null && defaultValue.matches(Tool.TUOMIN.pattern())
					? defaultValue
					: null;
		}

		/**
		 * Splits the raw value with Format.strToStrArr and converts each piece through toValue.
		 */
		private Object[] toArrayValue(Object value) {
			if (value == null) {
				return null;
			}

			String[] arr = Format.strToStrArr(value.toString());
			Object[] vs = new Object[arr.length];
			for (int i = 0; i < arr.length; i++) {
				vs[i] = toValue(arr[i]);
			}
			return vs;
		}

		/**
		 * Empty input takes the default value. Character values longer than length throw, and
		 * java.util.Date results become java.sql.Date.
		 */
		protected Object toValue(Object value) {
			if (Format.isEmpty(value)) {
				value = this.defaultValue;
			}

			if (QType.CHARACTER.equals(this.type) && this.length > 0 && value != null && value.toString().length() > this.length) {
				throw new BeeException("输入字符超限，属性【" + name + "】最大长度为：" + this.length + "|" + value.toString().length());
			}
			value = QTool.toValue(value, this.type);
			if (value instanceof Date) {
				return new java.sql.Date(((Date) value).getTime());
			}
			return value;
		}

		protected Object getValue(RequestParam maps) {

			Object value = QTool.getDefval(maps, this.name, this.type, this.defaultValue);
			// An array from QTool.getDefval is returned without per-element conversion.
			if (value instanceof Object[]) {
				return value;
			}

			return this.isArray ? toArrayValue(value) : toValue(value);
		}

	}

	class SLikeParam extends SParam {

		private final String prefix;
		private final String suffix;

		private SLikeParam(String prefix, String variable, String suffix) {
			super(variable);
			this.prefix = prefix;
			this.suffix = suffix;
		}

		@Override
		protected Object toValue(Object value) {
			Object sv = super.toValue(value);
			if (sv == null) {
				return null;
			}
			// Null stays null so it binds as a null parameter rather than being wrapped.
			return this.prefix + sv + this.suffix;
		}

	}

	protected class RBuild implements Wrap {

		private String path;
		
		private String alias;

		@Override
		public VSql toVsql(RequestParam datas) {
			return RSql.this.toVsql(datas);
		}

		@Override
		public void setFields(String fields) {

		}

		@Override
		public String getAlias() {
			// Falls back to the RSql alias when no alias was set on this wrap.
			return Tool.noEmpty(this.alias) ? this.alias : RSql.this.getName();
		}
		
		@Override
		public void setAlias(String alias) {
			this.alias = alias;
		}
		
		@Override
		public void setFields(QTable table, String fields) {

		}

		@Override
		public <T extends Relation> boolean typeof(Class<T> relation) {
			// Compares exact classes, so subclasses of the given relation type do not match.
			return RSql.this.getClass().equals(relation);
		}

		@Override
		public Relation getRelation() {
			return RSql.this;
		}

		@Override
		public Object getObject() {
			return RSql.this.getObject();
		}

		@Override
		public QTable getTable() {
			return RSql.this.getTable();
		}

		@Override
		public void setParentPath(String path) {
			this.path = path;
		}

		@Override
		public String getParentPath() {
			return this.path;
		}

		@Override
		public void addJoin(TJoin join) {
			// Joins are only logged and ignored for raw SQL.
			Tool.Log.warn("不支持join操作");
		}

		@Override
		public String getName() {
			return RSql.this.getName();
		}

		@Override
		public String getKey() {
			return RSql.this.getKey();
		}
		
		@Override
		public String getLinkField(QTable qtable) {
			
			return null;
		}

	}

}
