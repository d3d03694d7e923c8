/*
 * Builds a parameterized SQL query that fetches rows of a table through a middle (link) table,
 * keyed by one or more parent key values. The constructor fills the join placeholders of the
 * database-specific "link" template once. For each request, LBuild (from build(RequestParam)) or
 * UBuild (from build().toVsql) fills the remaining placeholders: real table names that honor
 * splits, ordering, page size, parent key values, the select list, middle-table filters at #on#
 * and filters on either table at #where#. In the generated SQL the main table is aliased a. and
 * the middle table b. Bound values go into config.params in the same pass that writes their ?
 * marks, and the finished SQL is wrapped in a VSqlWrap.
 */
package bee.cloud.engine.config.sqlmap;

import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.VSql;
import bee.cloud.engine.config.sqlmap.vsql.VSqlWrap;
import bee.cloud.engine.db.pool.DatabaseSqls;
import bee.cloud.engine.util.Utils;
import bee.tool.Tool;
import bee.tool.string.Format;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 通过中间表关联查询
 */
public class RLink extends Tblation {

	/**
	 * Parent field of the link. Its values are read from the request as "<name>.<pkeyName>", it is
	 * never used as an ON or WHERE filter, and b.<pkeyName> always ends up in the select list.
	 */
	public final String pkeyName;

	/**
	 * Middle table, aliased b. in the generated SQL. Its split setting decides its real table
	 * name, and its sqlmapId is the prefix of its request parameters.
	 */
	public final QTable ltable;

	public RLink(Relation.Link link) {
		super(link);
		this.pkeyName = link.getParentField();
		this.ltable = link.getMiddleTable();
		// The children field is resolved in the middle table so that #bfield# gets that table's
		// own column name. The field must be found there, because its name is read right away.
		QTable.QField lfield = this.findQField(link.getChildrenField(), link.getMiddleTable());

		// Only the join placeholders are filled here. Table names, values and conditions stay as
		// placeholders until a request arrives, so one template serves every request.
		this.sql = DatabaseSqls.getSql(this.dbtype, "link").replace("#afield#", link.getChildrenField()).replace("#bfield#", lfield.name).replace("#pfield#", this.pkeyName);
	}

	/**
	 * Looks up a field by its map key first. Otherwise it scans every field, comparing name, oname
	 * and the column name of cfk, and returns the first match in iteration order, or null when
	 * nothing matches.
	 */
	private QTable.QField findQField(final String fieldName, final QTable ltable) {
		if (ltable.containsField(fieldName)) {
			return ltable.getField(fieldName);
		}
		QTable.QField f;
		for (Iterator<QTable.QField> iterator = ltable.fields.values().iterator(); iterator.hasNext();) {
			f = iterator.next();
			if (fieldName.equals(f.name)) {
				return f;
			} else if (fieldName.equals(f.oname)) {
				return f;
			} else if (f.cfk != null) {
				if (fieldName.equals(f.cfk.getColumnName())) {
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * Accepts only non-empty labels made of letters, digits and underscores, so "title AS t_1"
	 * keeps its alias while "title AS t-1" is reduced to "title".
	 */
	private static boolean isColumnLabel(final String label) {
		if (label.isEmpty()) {
			return false;
		}
		for (int i = 0; i < label.length(); i++) {
			char c = label.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_') {
				return false;
			}
		}
		return true;
	}

	@Override
	public QTable getLTable() {
		return this.ltable;
	}

	@Override
	protected Tblation.Build build(final RequestParam datas) {
		return new LBuild(datas);
	}

	public String getParentField() {
		return this.pkeyName;
	}

	/**
	 * The main table's sqlmapId is the prefix for main-table filters in initWhere, read as
	 * "<sqlmapId>.<column>".
	 */
	@Override
	public String getParentKey() {
		return table.sqlmapId;
	}

	/**
	 * Prefix for the middle table's request parameters, as in "<linkName>.fields" and
	 * "<linkName>.<column>".
	 */
	public String getLinkName() {
		return ltable.sqlmapId;
	}

	@Override
	public boolean isSingle() {
		return false;
	}

	/**
	 * Per-request builder returned by build(RequestParam). It edits the inherited nsql template in
	 * place and fills config.params, config.sql and config.qbean.
	 */
	class LBuild extends Tblation.Build {

		LBuild(final RequestParam data) {
			super(data);
		}

		@Override
		protected VSql build() {
			QTable.VSplit vsp;
			// With a split setting, the real table name is chosen from the request values;
			// otherwise it is the plain name mapped for the table's datatype.
			if (table.split != null) {
				vsp = table.split.toVSplit(config.data);
				this.nsql = this.nsql.replace("#table#", table.getRealName(vsp));
			} else {
				this.nsql = this.nsql.replace("#table#", Utils.toTableName(table.name, table.datatype));
			}
			if (ltable.split != null) {
				vsp = ltable.split.toVSplit(config.data);
				this.nsql = this.nsql.replace("#ltable#", ltable.getRealName(vsp));
			} else {
				this.nsql = this.nsql.replace("#ltable#", Utils.toTableName(ltable.name, ltable.datatype));
			}
			this.nsql = this.nsql.replaceAll("#orderby#", this.getOrderby());

			// Page size comes from "<name>.pagesize" and defaults to 1 when absent.
			int pagesize = config.data.asInt(RLink.this.getName() + ".pagesize", 1);
			this.nsql = this.nsql.replace("#pagesize#", pagesize + "");
			// Each init step appends its bound values to config.params while writing its ? marks,
			// so this call order fixes the bind order: parent key values first, then ON values,
			// then WHERE values.
			this.initPfieldValue();
			this.initFields();
			this.initOn();
			this.initWhere();
			this.nsql = this.nsql.replace("#distinct#", "");
			// Runs of whitespace, including line breaks from the template, collapse to single
			// spaces before the SQL is stored.
			config.sql = new StringBuilder(this.nsql.trim().replaceAll("\\s+", " "));
			config.qbean = table.getQbean();
			return new VSqlWrap(config);
		}

		protected void initPfieldValue() {
			// Parent key values are read from "<name>.<pkeyName>" and parsed by the table's
			// primary key field. Each value becomes one ? mark, so three values give "?,?,?" and
			// no values give an empty string.
			Object[] pkeyvalues = table.pk().toArrayValue(config.data.asText(RLink.this.getName() + "." + pkeyName));
			String pkeyv = "";
			for (int i = 0; i < pkeyvalues.length; i++) {
				pkeyv += (i > 0 ? "," : "") + "?";
				config.params.add(pkeyvalues[i]);
			}
			this.nsql = this.nsql.replace("#pfieldval#", pkeyv);

		}

		@Override
		protected void initFields() {
			StringBuilder sbFields = new StringBuilder();
			String tmpFields = config.data.asText(RLink.this.getName() + ".fields");
			if (Format.noEmpty(tmpFields)) {
				// Prefixes of one lowercase letter and one digit followed by a dot are stripped,
				// so "a1.title" becomes "title". Middle-table fields are merged in only when the
				// main field list is non-empty.
				Set<String> sFields = Format.strToSet(tmpFields.replaceAll("[a-z][0-9]\\.", ""));
				String tmpLinkFields = config.data.asText(RLink.this.getLinkName() + ".fields");
				if (Tool.Format.noEmpty(tmpLinkFields)) {
					tmpLinkFields = tmpLinkFields.replaceAll("[a-z][0-9]\\.", "");
					sFields.addAll(Format.strToSet(tmpLinkFields));
				}
				String[] tmp;
				for (String field : sFields) {
					// Only the exact separator " AS ", with its spaces, splits off a label, and
					// the part before it must name a column of either table.
					tmp = field.split(" AS ");
					field = tmp[0].trim();
					if (tmp.length > 1 && isColumnLabel(tmp[1].trim())) {
						field = tmp[0].trim() + " " + "AS" + " " + tmp[1].trim();
					}
					// The comma is written together with a field found in one of the tables. A
					// field found in neither table is skipped.
					if (table.containsField(tmp[0].trim())) {// 被选择字段在table里存下
						sbFields.append(sbFields.length() > 0 ? "," : "").append("a.").append(field);
					} else if (ltable.containsField(tmp[0].trim())) {// 被选择字段在ltable表里存下
						sbFields.append(sbFields.length() > 0 ? "," : "").append("b.").append(field);
					}
				}
			}
			// When no field was usable, the select list is every main-table column plus
			// b.<pkeyName>; otherwise b.<pkeyName> is appended if the list lacks it.
			if (sbFields.length() == 0) {
				sbFields.append("a.*,b.").append(pkeyName);
			} else if (sbFields.indexOf("b." + pkeyName) < 0) {
				sbFields.append(",b.").append(pkeyName);
			}
			this.nsql = this.nsql.replace("#fields#", sbFields);
			sbFields.setLength(0);
			sbFields = null;
		}

		protected void initOn() {
			// Filters on middle-table columns go into the join condition. A key is skipped when it
			// is the parent key, when it has no "<name>.<key>" value, or when the main table also
			// has that column.
			Set<String> lkeys = ltable.fields.keySet();
			StringBuilder son = new StringBuilder();
			for (String key : lkeys) {
				if (key.equals(pkeyName)) {
					continue;
				} else if (!config.data.has(RLink.this.getName() + "." + key)) {
					continue;
				} else {
					if (table.containsField(key)) {
						continue;
					}
				}
				String value = config.data.asText(RLink.this.getName() + "." + key);
				if (Format.isEmpty(value)) {
					continue;
				}

				if (ltable.fields.get(key).isNumber()) {
					// Numeric ranges use interval notation. For example, "[10,20)" gives b.key>=?
					// AND b.key<?, bound with 10 and 20. Without brackets the defaults are > and
					// <=. One value gives =, and three or more give IN.
					String sop = value.startsWith("[") ? ">=" : (value.startsWith("(") ? ">" : null);
					String eop = value.endsWith("]") ? "<=" : (value.endsWith(")") ? "<" : null);
					// Brackets are removed before parsing, so "[10,20)" is parsed as "10,20". A
					// bracket changes the operator only when two values result.
					value = value.substring(sop == null ? 0 : 1, eop == null ? value.length() : value.length() - 1);
					Object[] vs = ltable.fields.get(key).toArrayValue(value);
					son.append(son.length() > 0 ? " AND " : " ");
					if (vs.length == 1) {
						son.append("b." + key).append("=?");
						config.params.add(vs[0]);
					} else if (vs.length == 2) {
						son.append("b." + key).append(sop == null ? ">" : sop).append("?").append(" AND ").append("b." + key).append(eop == null ? "<=" : eop).append("?");
						config.params.add(vs[0]);
						config.params.add(vs[1]);
					} else {
						String sv = "";
						for (int i = 0; i < vs.length; i++) {
							sv += (i > 0 ? "," : "") + "?";
							config.params.add(vs[i]);
						}
						son.append("b." + key).append(" in(").append(sv).append(")");
					}
				} else {
					Object v = ltable.fields.get(key).toValue(value);
					son.append(son.length() > 0 ? " AND " : " ").append("b." + key).append("=?");
					config.params.add(v);
				}
			}
			// A non-empty result is added with a leading AND; with no filters, #on# is simply
			// removed.
			this.nsql = this.nsql.replace("#on#", (son.length() > 0 ? (" AND " + son.toString()) : ""));
			son.setLength(0);
			son = null;
		}

		@Override
		protected void initWhere() {
			// Candidate keys are the union of both tables' field names, so one key can match a
			// parameter under either prefix.
			Set<String> lkeys = new HashSet<String>(table.fields.keySet());
			lkeys.addAll(ltable.fields.keySet());

			StringBuilder swhere = new StringBuilder();
			for (String key : lkeys) {
				// The parent key is already bound through #pfieldval#.
				if (key.equals(pkeyName)) {
					continue;
				}
				String linkA = RLink.this.getParentKey() + "." + key;
				boolean aparam = config.data.has(linkA) && table.containsField(key);
				String linkB = RLink.this.getLinkName() + "." + key;
				boolean bparam = config.data.has(linkB) && ltable.containsField(key);
				if (aparam || bparam) {
					// When both the table-qualified and the link-qualified parameter are present,
					// the value comes from the link name and the column prefix is "b.".
					String prefix = bparam ? "b." : "a.";
					String value = bparam ? config.data.asText(linkB) : config.data.asText(linkA);
					if (Format.isEmpty(value)) {
						continue;
					}
					// A key counts as numeric if either table marks it so, while the field used to
					// parse the value comes from the same side as the value.
					if ((table.containsField(key) && table.fields.get(key).isNumber()) || (ltable.containsField(key) && ltable.fields.get(key).isNumber())) {
						String sop = value.startsWith("[") ? ">=" : (value.startsWith("(") ? ">" : null);
						String eop = value.endsWith("]") ? "<=" : (value.endsWith(")") ? "<" : null);
						value = value.substring(sop == null ? 0 : 1, eop == null ? value.length() : value.length() - 1);
						Object[] vs = null;
						QTable.QField qfield = bparam ? ltable.fields.get(key) : table.fields.get(key);
						if (qfield.qtype != null && qfield.qtype.isDatetime()) {
							// Because && binds tighter than ||, a datetime value with no brackets
							// at all, or any value shorter than ten characters, is expanded
							// through QTool.toInterval. When that gives two values, the range is
							// closed at both ends; any other datetime value is bound as a single
							// value.
							if (sop == eop && eop == null || value.length() < 10) {
								String tmpVal = QTool.toInterval(value);
								vs = qfield.toArrayValue(tmpVal);
								if (vs.length == 2) {
									sop = ">=";
									eop = "<=";
								}
							} else {
								vs = new Object[] { qfield.toValue(value) };
							}
						}
						// Non-datetime numbers, and fields without a qtype, are split by
						// toArrayValue just as in initOn.
						if (vs == null) {
							vs = qfield.toArrayValue(value);
						}
						swhere.append(swhere.length() > 0 ? " AND " : " ");
						if (vs.length == 1) {
							swhere.append(prefix + key).append("=?");
							config.params.add(vs[0]);
						} else if (vs.length == 2) {
							swhere.append(prefix + key).append(sop == null ? ">" : sop).append("?").append(" AND ").append(prefix + key).append(eop == null ? "<=" : eop).append("?");
							config.params.add(vs[0]);
							config.params.add(vs[1]);
						} else {
							// Three or more values become an IN list with one ? per value, for
							// example IN(?,?,?).
							String sv = "";
							for (int i = 0; i < vs.length; i++) {
								sv += (i > 0 ? "," : "") + "?";
								config.params.add(vs[i]);
							}
							swhere.append(prefix + key).append(" IN(").append(sv).append(")");
						}
					} else {
						// A non-numeric key binds one equality value, parsed by the field of the
						// side chosen above.
						if (bparam) {
							Object v = ltable.fields.get(key).toValue(config.data.asText(linkB));
							swhere.append(swhere.length() > 0 ? " AND " : " ").append(prefix + key).append("=?");
							config.params.add(v);
						} else if (aparam && table.containsField(key)) {
							Object v = table.fields.get(key).toValue(config.data.asText(linkA));
							swhere.append(swhere.length() > 0 ? " AND " : " ").append(prefix + key).append("=?");
							config.params.add(v);
						}
					}
				}
			}

			// The WHERE keyword is added only when at least one filter was written.
			if (swhere.length() > 0) {
				this.nsql = this.nsql.replace("#where#", " WHERE " + swhere.toString());
			} else {
				this.nsql = this.nsql.replace("#where#", "");
			}

			swhere.setLength(0);
			swhere = null;
		}
	}

	@Override
	public Relation.Wrap build() {
		return new UBuild();
	}

	/**
	 * Builder returned by build(). It repeats LBuild's steps but receives the request in toVsql,
	 * reads the parent key under getAlias() and reads other parameters under its own getName().
	 */
	class UBuild extends RBuild {

		@Override
		public VSql toVsql(final RequestParam datas) {
			// The request is stored first because every following step reads its values from
			// config.data.
			config.data = datas;
			QTable.VSplit vsp;
			if (table.split != null) {
				vsp = table.split.toVSplit(config.data);
				this.nsql = this.nsql.replace("#table#", table.getRealName(vsp));
			} else {
				this.nsql = this.nsql.replace("#table#", Utils.toTableName(table.name, table.datatype));
			}
			if (ltable.split != null) {
				vsp = ltable.split.toVSplit(config.data);
				this.nsql = this.nsql.replace("#ltable#", ltable.getRealName(vsp));
			} else {
				this.nsql = this.nsql.replace("#ltable#", Utils.toTableName(ltable.name, ltable.datatype));
			}
			this.nsql = this.nsql.replaceAll("#orderby#", this.getOrderby());

			int pagesize = config.data.asInt(getName() + ".pagesize", 1);
			this.nsql = this.nsql.replace("#pagesize#", pagesize + "");
			// Same call order as in LBuild, so parameters bind as parent key values, then ON
			// values, then WHERE values.
			this.initPfieldValue();
			this.initFields();
			this.initOn();
			this.initWhere();
			this.nsql = this.nsql.replace("#distinct#", "");
			config.sql = new StringBuilder(this.nsql.trim().replaceAll("\\s+", " "));
			config.qbean = table.getQbean();

			return new VSqlWrap(config);
		}

		protected void initPfieldValue() {
			// Unlike LBuild, parent key values are read under the alias, as "<alias>.<pkeyName>".
			Object[] pkeyvalues = table.pk().toArrayValue(config.data.asText(getAlias() + "." + pkeyName));
			String pkeyv = "";
			for (int i = 0; i < pkeyvalues.length; i++) {
				pkeyv += (i > 0 ? "," : "") + "?";
				config.params.add(pkeyvalues[i]);
			}
			this.nsql = this.nsql.replace("#pfieldval#", pkeyv);

		}

		@Override
		protected void initFields() {
			StringBuilder sbFields = new StringBuilder();
			String tmpFields = config.data.asText(this.getName() + ".fields");
			if (Format.noEmpty(tmpFields)) {
				// Same prefix stripping as in LBuild, but the main field list is read under this
				// builder's getName().
				Set<String> sFields = Format.strToSet(tmpFields.replaceAll("[a-z][0-9]\\.", ""));
				String tmpLinkFields = config.data.asText(RLink.this.getLinkName() + ".fields");
				if (Tool.Format.noEmpty(tmpLinkFields)) {
					tmpLinkFields = tmpLinkFields.replaceAll("[a-z][0-9]\\.", "");
					sFields.addAll(Format.strToSet(tmpLinkFields));
				}
				String[] tmp;
				for (String field : sFields) {
					tmp = field.split(" AS ");
					field = tmp[0].trim();
					if (tmp.length > 1 && isColumnLabel(tmp[1].trim())) {
						field = tmp[0].trim() + " " + "AS" + " " + tmp[1].trim();
					}
					if (table.containsField(tmp[0].trim())) {// 被选择字段在table里存下
						sbFields.append(sbFields.length() > 0 ? "," : "").append("a.").append(field);
					} else if (ltable.containsField(tmp[0].trim())) {// 被选择字段在ltable表里存下
						sbFields.append(sbFields.length() > 0 ? "," : "").append("b.").append(field);
					}
				}
			}
			if (sbFields.length() == 0) {
				sbFields.append("a.*,b.").append(pkeyName);
			} else if (sbFields.indexOf("b." + pkeyName) < 0) {
				sbFields.append(",b.").append(pkeyName);
			}
			this.nsql = this.nsql.replace("#fields#", sbFields);
			sbFields.setLength(0);
			sbFields = null;
		}

		protected void initOn() {
			Set<String> lkeys = ltable.fields.keySet();
			StringBuilder son = new StringBuilder();
			for (String key : lkeys) {
				// Same skipping rules as LBuild.initOn, with values read from "<getName()>.<key>"
				// of this builder.
				if (key.equals(pkeyName)) {
					continue;
				} else if (!config.data.has(this.getName() + "." + key)) {
					continue;
				} else {
					if (table.containsField(key)) {
						continue;
					}
				}
				String value = config.data.asText(this.getName() + "." + key);
				if (Format.isEmpty(value)) {
					continue;
				}

				if (ltable.fields.get(key).isNumber()) {
					String sop = value.startsWith("[") ? ">=" : (value.startsWith("(") ? ">" : null);
					String eop = value.endsWith("]") ? "<=" : (value.endsWith(")") ? "<" : null);
					// Brackets are stripped as in LBuild, so "(5,9]" becomes b.key>? AND b.key<=?
					// bound with 5 and 9.
					value = value.substring(sop == null ? 0 : 1, eop == null ? value.length() : value.length() - 1);
					Object[] vs = ltable.fields.get(key).toArrayValue(value);
					son.append(son.length() > 0 ? " AND " : " ");
					if (vs.length == 1) {
						son.append("b." + key).append("=?");
						config.params.add(vs[0]);
					} else if (vs.length == 2) {
						son.append("b." + key).append(sop == null ? ">" : sop).append("?").append(" AND ").append("b." + key).append(eop == null ? "<=" : eop).append("?");
						config.params.add(vs[0]);
						config.params.add(vs[1]);
					} else {
						String sv = "";
						for (int i = 0; i < vs.length; i++) {
							sv += (i > 0 ? "," : "") + "?";
							config.params.add(vs[i]);
						}
						son.append("b." + key).append(" in(").append(sv).append(")");
					}
				} else {
					Object v = ltable.fields.get(key).toValue(value);
					son.append(son.length() > 0 ? " AND " : " ").append("b." + key).append("=?");
					config.params.add(v);
				}
			}
			this.nsql = this.nsql.replace("#on#", (son.length() > 0 ? (" AND " + son.toString()) : ""));
			son.setLength(0);
			son = null;
		}

		@Override
		protected void initWhere() {
			Set<String> lkeys = new HashSet<String>(table.fields.keySet());
			lkeys.addAll(ltable.fields.keySet());

			StringBuilder swhere = new StringBuilder();
			for (String key : lkeys) {
				// The parent key is already bound through #pfieldval#.
				if (key.equals(pkeyName)) {
					continue;
				}
				String linkA = RLink.this.getParentKey() + "." + key;
				boolean aparam = config.data.has(linkA) && table.containsField(key);
				String linkB = RLink.this.getLinkName() + "." + key;
				boolean bparam = config.data.has(linkB) && ltable.containsField(key);
				if (aparam || bparam) {
					String prefix = bparam ? "b." : "a.";
					String value = bparam ? config.data.asText(linkB) : config.data.asText(linkA);
					if (Format.isEmpty(value)) {
						continue;
					}
					if ((table.containsField(key) && table.fields.get(key).isNumber()) || (ltable.containsField(key) && ltable.fields.get(key).isNumber())) {
						String sop = value.startsWith("[") ? ">=" : (value.startsWith("(") ? ">" : null);
						String eop = value.endsWith("]") ? "<=" : (value.endsWith(")") ? "<" : null);
						value = value.substring(sop == null ? 0 : 1, eop == null ? value.length() : value.length() - 1);
						Object[] vs = null;
						QTable.QField qfield = bparam ? ltable.fields.get(key) : table.fields.get(key);
						if (qfield.qtype != null && qfield.qtype.isDatetime()) {
							// Same datetime rule as in LBuild: a value with no brackets, or one
							// shorter than ten characters, goes through QTool.toInterval.
							if (sop == eop && eop == null || value.length() < 10) {
								String tmpVal = QTool.toInterval(value);
								vs = qfield.toArrayValue(tmpVal);
								if (vs.length == 2) {
									sop = ">=";
									eop = "<=";
								}
							} else {
								vs = new Object[] { qfield.toValue(value) };
							}
						}
						if (vs == null) {
							vs = qfield.toArrayValue(value);
						}
						swhere.append(swhere.length() > 0 ? " AND " : " ");
						if (vs.length == 1) {
							swhere.append(prefix + key).append("=?");
							config.params.add(vs[0]);
						} else if (vs.length == 2) {
							swhere.append(prefix + key).append(sop == null ? ">" : sop).append("?").append(" AND ").append(prefix + key).append(eop == null ? "<=" : eop).append("?");
							config.params.add(vs[0]);
							config.params.add(vs[1]);
						} else {
							String sv = "";
							for (int i = 0; i < vs.length; i++) {
								sv += (i > 0 ? "," : "") + "?";
								config.params.add(vs[i]);
							}
							swhere.append(prefix + key).append(" IN(").append(sv).append(")");
						}
					} else {
						if (bparam) {
							Object v = ltable.fields.get(key).toValue(config.data.asText(linkB));
							swhere.append(swhere.length() > 0 ? " AND " : " ").append(prefix + key).append("=?");
							config.params.add(v);
						} else if (aparam && table.containsField(key)) {
							Object v = table.fields.get(key).toValue(config.data.asText(linkA));
							swhere.append(swhere.length() > 0 ? " AND " : " ").append(prefix + key).append("=?");
							config.params.add(v);
						}
					}
				}
			}

			// As in LBuild, WHERE is written only when a filter exists, and #where# is removed
			// otherwise.
			if (swhere.length() > 0) {
				this.nsql = this.nsql.replace("#where#", " WHERE " + swhere.toString());
			} else {
				this.nsql = this.nsql.replace("#where#", "");
			}

			swhere.setLength(0);
			swhere = null;
		}
	}

}
