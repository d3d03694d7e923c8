/*
 * Builds a query that joins a child table (alias a) with a link table (alias b) for one or more
 * parent key values. The constructor fills the "link" template with both table names, the child
 * primary key and the parent key field. Each request then goes through LBuild, which replaces the
 * remaining placeholders and collects bound parameters into the shared config. Parameters are
 * added in this order: parent key values, then ON conditions, then WHERE conditions, so the
 * template's placeholders must appear in that same order.
 */
package bee.cloud.engine.config.sqlmap;

import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.VSql;
import bee.cloud.engine.config.sqlmap.vsql.VSqlWrap;
import bee.cloud.engine.db.pool.DatabaseSqls;
import bee.tool.err.BeeException;
import bee.tool.string.Format;

import java.util.Set;

/**
 * 带关连表的sql语句对象处理。
 */
public class Link extends Tblation {

	protected final String pkeyName; // 父表主键
	private final QTable ltable; // 关连表

	public Link(String pkeyName, QTable ctable, QTable ltable) {
		super(ctable);
		this.pkeyName = pkeyName;
		this.ltable = ltable;
		this.sql = DatabaseSqls.getSql(dbtype, "link").replace("#table#", table.name).replace("#ltable#",
				this.ltable.name);
		// #cfield# gets the child table's primary key name, and #pfield# gets the parent key field
		// name.
		this.sql = this.sql.replace("#cfield#", this.table.pk.name);
		this.sql = this.sql.replace("#pfield#", this.pkeyName);
	}

	@Override
	protected Build build(RequestParam datas) {
		return new LBuild(datas);
	}

	@Override
	public String getParentField() {
		return this.pkeyName;
	}

	@Override
	public String getParentKey() {
		return this.table.sqlmapId;
	}

	class LBuild extends Tblation.Build {
		/**
		 * 
		 * @param data
		 *            RequestParam 请求数据项
		 */
		LBuild(RequestParam data) {
			super(data);
		}

		@Override
		protected VSql build() {
			// 替换公共属性项。
			this.nsql = this.nsql.replaceAll("#orderby#", getOrderby());
			// 计算得的到分页属性
			// 可选用属性名.pagesize动态设置请求数量
			int pagesize = config.data.asInt(Link.this.getName() + ".pagesize", 1);
			this.nsql = this.nsql.replace("#pagesize#", pagesize + "");
			// These steps must keep this order: each one appends "?" parameters to config.params,
			// and those have to line up with the placeholders in the final SQL.
			initPfieldValue();
			initFields(); // 处理字段属性。
			initOn();
			initWhere(); // 处理Where属性。
			config.sql = new StringBuilder(this.nsql.trim().replaceAll("\\s+", " ")); // 将多个空格换成一个空格。
			return new VSqlWrap(config);
		}

		/**
		 * 注入父表主键数值
		 */
		protected void initPfieldValue() {
			// Each parsed key adds one "?" and one bound long. For example, two parsed values 3
			// and 7 give "?,?" with params 3, 7 in that order.
			long[] pkeyvalues = Format.strTolongArray(this.config.data.asText(Link.this.pkeyName));
			String pkeyv = "";
			for (int i = 0; i < pkeyvalues.length; i++) {
				pkeyv += ((i > 0 ? "," : "") + "?");
				this.config.params.add(pkeyvalues[i]);
			}
			this.nsql = this.nsql.replace("#pfieldval#", pkeyv);
		}

		@Override
		protected void initFields() {
			StringBuilder sbFields = new StringBuilder();
			// Requested fields come from "<name>.fields". Whitespace is stripped before splitting,
			// and a name found in the child table wins over the same name in the link table.
			String tmpFields = this.config.data.asText(Link.this.getName() + ".fields");
			if (Format.noEmpty(tmpFields)) {
				Set<String> sFields = Format.strToSet(tmpFields.replaceAll("\n|\r|\t| ", "")); // 消除空字符
				for (String field : sFields) {
					sbFields.append(sbFields.length() > 0 ? "," : "");
					if (Link.this.table.containsField(field)) {
						sbFields.append("a.").append(field);
					} else if (Link.this.ltable.containsField(field)) {
						sbFields.append("b.").append(field);
					} else {
						// An unknown field fails the whole request instead of being dropped.
						throw new BeeException(field + "不存在。");
					}
				}
			}
			if ((sbFields.length() == 0)) {
				sbFields.append("a.*," + "b." + Link.this.pkeyName); // 多表关连时需要知道父表主键。
			}
			this.nsql = this.nsql.replace("#fields#", sbFields);
			sbFields.setLength(0);
			sbFields = null;
		}

		protected void initOn() {
			// Only request keys that belong to the link table and not to the child table become ON
			// conditions, and each one begins with " AND ".
			Set<String> lkeys = Link.this.ltable.fields.keySet();
			StringBuilder son = new StringBuilder();
			for (String key : lkeys) {
				if (config.data.has(key) && !Link.this.table.containsField(key)) {
					String value = config.data.asText(key);
					if (Format.isEmpty(value)) {
						continue;
					}
					if (Link.this.ltable.fields.get(key).isNumber()) {
						// Numeric values may carry interval brackets: "[10,20)" strips to "10,20"
						// with sop ">=" and eop "<", so two values give "b.key>=? and b.key<?".
						// Without brackets, two values mean ">" and "<=", one value means
						// equality, and three or more give an IN list.
						String sop = value.startsWith("[") ? ">=" : (value.startsWith("(") ? ">" : null);
						String eop = value.endsWith("]") ? "<=" : (value.endsWith(")") ? "<" : null);
						value = value.substring((sop == null ? 0 : 1), (eop == null ? value.length() : value.length() - 1));
						Object[] vs = Link.this.ltable.fields.get(key).toArrayValue(value);
						son.append(" AND ");
						if (vs.length == 1) {
							son.append("b." + key).append("=?");
							this.config.params.add(vs[0]);
						} else if (vs.length == 2) {
							son.append("b." + key).append(sop == null ? ">" : sop).append("?").append(" and ");
							son.append("b." + key).append(eop == null ? "<=" : eop).append("?");
							this.config.params.add(vs[0]);
							this.config.params.add(vs[1]);
						} else {
							String sv = "";
							for (int i = 0; i < vs.length; i++) {
								sv += ((i > 0 ? "," : "") + "?");
								this.config.params.add(vs[i]);
							}
							son.append("b." + key).append(" in(").append(sv).append(")");
						}
					} else { // int String Date
						// Non-numeric fields take the raw text as a single equality, so brackets
						// are not interpreted here.
						Object v = Link.this.ltable.fields.get(key).toValue(config.data.asText(key));
						son.append(" AND ").append("b." + key).append("=?");
						this.config.params.add(v);
					}
				}
			}
			this.nsql = this.nsql.replace("#on#", son.toString());
			son.setLength(0);
			son = null;
		}

		@Override
		protected void initWhere() {
			// Mirrors initOn for the child table with alias a, so keys present in both tables are
			// filtered by neither method. The first condition gets a leading space and later ones
			// get " AND ". The WHERE keyword is not added here.
			Set<String> lkeys = Link.this.table.fields.keySet();
			StringBuilder swhere = new StringBuilder();
			for (String key : lkeys) {
				if (config.data.has(key) && !Link.this.ltable.containsField(key)) {
					String value = config.data.asText(key);
					if (Format.isEmpty(value)) {
						continue;
					}
					if (Link.this.table.fields.get(key).isNumber()) {
						String sop = value.startsWith("[") ? ">=" : (value.startsWith("(") ? ">" : null);
						String eop = value.endsWith("]") ? "<=" : (value.endsWith(")") ? "<" : null);
						value = value.substring((sop == null ? 0 : 1), (eop == null ? value.length() : value.length() - 1));
						Object[] vs = Link.this.table.fields.get(key).toArrayValue(value);
						swhere.append(swhere.length() > 0 ? " AND " : " ");
						if (vs.length == 1) {
							swhere.append("a." + key).append("=?");
							this.config.params.add(vs[0]);
						} else if (vs.length == 2) {
							swhere.append("a." + key).append(sop == null ? ">" : sop).append("?").append(" and ");
							swhere.append("a." + key).append(eop == null ? "<=" : eop).append("?");
							this.config.params.add(vs[0]);
							this.config.params.add(vs[1]);
						} else {
							String sv = "";
							for (int i = 0; i < vs.length; i++) {
								sv += ((i > 0 ? "," : "") + "?");
								this.config.params.add(vs[i]);
							}
							swhere.append("a." + key).append(" in(").append(sv).append(")");
						}
					} else {
						// int String Date
						Object v = Link.this.table.fields.get(key).toValue(config.data.asText(key));
						swhere.append(swhere.length() > 0 ? " AND " : " ").append("a." + key).append("=?");
						this.config.params.add(v);
					}
				}
			}
			this.nsql = this.nsql.replace("#where#", swhere.toString());
			swhere.setLength(0);
			swhere = null;
		}
	}
}
