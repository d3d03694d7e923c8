/*
 * Holds one database table's metadata and turns request parameters into SQL statements for it. The
 * metadata covers name, datasource, columns as QField, primary and unique keys, split rule, cache
 * and search settings, and relations to other tables, and comes from a BTable model, a JSON
 * description or a sqlmap XML element. build picks a TSql subclass for the requested QEnum.Func,
 * and TSql.build fills the placeholders (#table#, #fields#, #leftjoin#, #where#, #values#, paging,
 * #orderby#) of a per-database template from DatabaseSqls, collecting bind values in order. QField
 * converts request text into typed values and conditions, and QSplit computes the physical table
 * suffix. Relations come from addChildrenTable and addParentTable, and every constructor also
 * registers or clears the table in the global LogicDelete registry.
 */
package bee.cloud.engine.config.sqlmap;

import bee.cloud.config.BConfig;
import bee.cloud.config.LogicDelete;
import bee.cloud.config.db.model.DataResource;
import bee.cloud.config.db.model.business.BColumn;
import bee.cloud.config.db.model.business.BTable;
import bee.cloud.config.db.model.sup.CFK;
import bee.cloud.config.tool.Dict;
import bee.cloud.core.Bee;
import bee.cloud.core.db.DBE;
import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.Sql;
import bee.cloud.core.db.work.VSql;
import bee.cloud.engine.config.HttpMethods;
import bee.cloud.engine.config.sqlmap.vsql.VConfig;
import bee.cloud.engine.config.sqlmap.vsql.VSqlWrap;
import bee.cloud.engine.db.core.CBase;
import bee.cloud.engine.db.pool.ConnectionPoolFactory;
import bee.cloud.engine.db.pool.DatabaseSqls;
import bee.cloud.engine.db.pool.DateFunc;
import bee.cloud.engine.db.pool.Sharder;
import bee.cloud.engine.util.Utils;
import bee.lang.Bit;
import bee.tool.Tool;
import bee.tool.date.DateUtil;
import bee.tool.date.Dater;
import bee.tool.err.BeeException;
import bee.tool.file.FileItem;
import bee.tool.string.Format;

import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

public class QTable {

	/**
	 * Table name as written in SQL; the BTable constructor prefixes the schema, so schema "public"
	 * and table "users" give "public.users". Together with datasource it is also the key under
	 * which LogicDelete stores the table.
	 */
	public final String name;

	/**
	 * Short name: the XML constructor derives it by dropping a short prefix, and the JSON one
	 * falls back to name; uri uses it when sqlmapId is null, and Aggregate names link joins with
	 * it.
	 */
	public final String alias;

	/**
	 * Data source name; a value wrapped in braces is a template that getDSName and build resolve
	 * per request through Sharder, which is why column loading waits for a request in that case.
	 */
	public final String datasource;

	public final String describe;

	/**
	 * Null when the table is not split; otherwise getRealName uses it to add the suffix computed
	 * from the request.
	 */
	public final QSplit split;

	/**
	 * Key under which this table is stored in other tables' childrenTables and parentTables, the
	 * relation name looked up for the table's own child relation in TSql.init, and the HttpMethods
	 * api name that init adds columns to.
	 */
	public final String sqlmapId;

	/**
	 * Lowercased path with dots, underscores and backslashes turned into slashes: datasource
	 * "main" and sqlmapId "sys_user" give "main/sys/user", which TSql turns back into the VConfig
	 * path "main.sys.user".
	 */
	public final String uri;

	/** 数据库类型（数据源的类型，如postgresql、mysql） */
	public final String datatype;

	/** 是否视图 */
	public boolean isview = false;

	/**
	 * Cache settings parsed by QCache; every constructor clears it when mongodb is set, and each
	 * TSql copies it into its VConfig.
	 */
	protected QCache cache;

	/**
	 * Search setting copied into each VConfig; cleared when mongodb is set.
	 */
	protected String search;

	protected String mongodb;

	/**
	 * When not null, every QField constructed afterwards registers its column and bean names in
	 * it. The BTable constructor leaves it null and the JSON one sets it only after the columns,
	 * so only XML fields are registered.
	 */
	protected QBean qbean;

	/**
	 * Primary key field; putField overwrites it for each pk field, so with several the last one
	 * added wins. Relation building, Delete, Update and Precond dereference it and need it set.
	 */
	public QField pk = null;

	/**
	 * Column name to QField; putField refuses duplicate names, and getFields hands out this same
	 * map.
	 */
	Map<String, QField> fields = new HashMap<String, QField>();

	/**
	 * Subset of fields with a non-empty oname, scanned by containsOField and getFK.
	 */
	Map<String, QField> ofields = new HashMap<String, QField>();

	/**
	 * Fields that each identify a row on their own; it stays null, not empty, until the first one
	 * is added, which is how Delete, Select and Update recognise tables without unique keys.
	 */
	Set<QField> unique = null;

	/**
	 * Set only by the XML constructor from its "nout" attribute, keeping only names that are known
	 * fields.
	 */
	Set<String> nout = null;

	/**
	 * Child tables keyed by their sqlmapId; null until addChildrenTable creates it, or shared with
	 * an earlier table by the XML constructor.
	 */
	private Map<String, QTable> childrenTables;

	/**
	 * Parent tables keyed by sqlmapId; filled by addParentTable and by a parent's
	 * addChildrenTable.
	 */
	private Map<String, QTable> parentTables;

	/**
	 * Relations keyed by Relation.getName(); adding a relation with an existing name replaces the
	 * old one.
	 */
	private Map<String, Relation> relations;

	/**
	 * Raw setting values by name, trimmed; the JSON and XML constructors fill it, and setCache and
	 * setSearch keep the cache and search entries in step.
	 */
	public final Map<String, String> attrs = new HashMap<String, String>();

	/**
	 * Builds the table from a BTable model: names and settings come from the model, every column
	 * becomes a QField, then the split rule and the logic-delete entry are set up.
	 */
	public QTable(BTable btable) {
		String sname = btable.getName();
		String schem = btable.getSchem();
		this.name = Format.noEmpty(schem) ? schem + "." + sname : sname;
		this.alias = btable.getAlias();
		this.datasource = btable.getDsName();
		this.datatype = ConnectionPoolFactory.getDatabaseType(this.datasource);
		this.describe = btable.getRemarks();
		this.sqlmapId = btable.getAlias();
		this.uri = new StringBuilder().append(datasource).append(".").append(sqlmapId).toString()
				.replaceAll("\\.|_|\\\\", "/").toLowerCase();

		this.cache = Format.noEmpty(btable.getCache()) ? new QCache(btable.getCache()) : null;
		this.search = btable.getSearch();
		this.mongodb = btable.getMongodb();
		// A mongodb setting disables both cache and search for this table, overriding what was
		// just read.
		if (Format.noEmpty(mongodb)) {
			cache = null;
			search = null;
		}
		this.qbean = null;

		// Columns are added in the map's iteration order; a pk column becomes pk, and any other
		// column flagged unique is gathered into unique, which is created on first need.
		btable.getColumns().forEach((fname, column) -> {
			QField qfield = new QField(column);
			putField(qfield);
			if (qfield.pk) {
				this.pk = qfield;
			} else if (qfield.unique) {
				if (this.unique == null) {
					this.unique = new HashSet<QField>();
				}
				this.unique.add(qfield);
			}
		});
		// The split rule is built after the columns because the QSplit constructor looks its
		// column up and throws when it is missing; BTable tables join the suffix with "_".
		if (Format.noEmpty(btable.getSplitColumn())) {
			this.split = new QSplit(btable.getSplitColumn(), btable.getSplitRule(), "_");
		} else {
			this.split = null;
		}
		// LogicDelete is a registry keyed by datasource and name, so a table rebuilt without a
		// logic-delete setting removes any earlier entry instead of keeping its filter.
		if (Tool.Format.noEmpty(btable.getLogicDelete())) {
			LogicDelete.addTable(datasource, name, btable.getLogicDelete());
		} else {
			LogicDelete.deleteTable(datasource, name);
		}
	}

	/**
	 * Builds the table from a JSON description; "name" and "columns" are required, and several
	 * settings accept two keys, such as datasource or dsName, describe or remarks, alias or
	 * sqlmap_id.
	 */
	public QTable(JsonNode jn) {
		if (jn == null) {
			throw new BeeException("无效数据！");
		}
		if (!jn.has("name")) {
			throw new BeeException("name不能存在");
		}
		if (!jn.has("columns")) {
			throw new BeeException("无可用属性。");
		}
		String sname;
		this.name = sname = jn.get("name").asText(null);
		this.datasource = jn.has("datasource") ? jn.get("datasource").asText(null)
				: jn.has("dsName") ? jn.get("dsName").asText(null) : null;
		this.datatype = ConnectionPoolFactory.getDatabaseType(this.datasource);
		// "view" takes precedence over "isview"; with neither key the table is not a view.
		this.isview = jn.has("view") ? jn.get("view").asBoolean(false) : jn.has("isview") && jn.get("isview").asBoolean(false);
		this.describe = jn.has("describe") ? jn.get("describe").asText(null)
				: jn.has("remarks") ? jn.get("remarks").asText(null) : null;
		this.sqlmapId = jn.has("alias") ? jn.get("alias").asText(null)
				: jn.has("sqlmap_id") ? jn.get("sqlmap_id").asText(null) : null;
		// alias falls back to the table name while sqlmapId stays null, which only logs a warning.
		this.alias = jn.has("alias") ? jn.get("alias").asText(null) : name;
		if (sqlmapId == null)
			Tool.Log.warn("sqlmapId is null");

		for (JsonNode jc : jn.get("columns")) {
			QField qfield = new QField(jc);
			putField(qfield);
			if (qfield.pk) {
				this.pk = qfield;
			} else if (qfield.unique) {
				if (this.unique == null) {
					this.unique = new HashSet<QField>();
				}
				this.unique.add(qfield);
			}
		}

		// An explicit "uri" is only lowercased; otherwise it is built from datasource and sqlmapId
		// as in the BTable constructor.
		this.uri = (jn.has("uri") ? jn.get("uri").asText(null)
				: new StringBuilder().append(datasource).append(".").append(sqlmapId).toString()
						.replaceAll("\\.|_|\\\\", "/"))
								.toLowerCase();

		String cacheSetting = jn.has("cache") ? jn.get("cache").asText(null) : null;
		this.cache = Format.noEmpty(cacheSetting) ? new QCache(cacheSetting) : null;
		this.search = jn.has("search") ? jn.get("search").asText(null) : null;
		this.mongodb = jn.has("mongodb") ? jn.get("mongodb").asText(null) : null;
		if (Format.noEmpty(mongodb)) {
			cache = null;
			search = null;
		}

		// Every top-level key whose value is not null is copied into attrs as trimmed text, so
		// settings read above are also visible there under their JSON key.
		Iterator<String> names = jn.fieldNames();
		while (names.hasNext()) {
			String name = names.next();
			JsonNode node = jn.get(name);
			if (node == null || node.isNull())
				continue;
			String value = node.asText(null);
			if (value == null)
				continue;
			this.attrs.put(name, value.trim());
		}

		this.qbean = jn.has("bean") ? new QBean(jn.get("bean").asText(null)) : null;
		// The split setting has the form "variable:joinChar" with variable "column|type|rule";
		// "create_time|D|yyyyMM:_" gives variable "create_time|D|yyyyMM" and join character "_".
		// Without a colon the join character is null, which QSplit turns into "".
		String[] splitParts = jn.has("split") && jn.hasNonNull("split") ? jn.get("split").asText(null).split(":")
				: null;
		this.split = splitParts == null ? null
				: initQSpilt(splitParts[0], splitParts.length > 1 ? splitParts[1] : null);

		// Either "logic_delete" or "logicDelete" turns on logical deletion, using the text of the
		// node toSingle returns.
		JsonNode logicDelete = Tool.Value.toSingle(jn.get("logic_delete"), jn.get("logicDelete"));
		if (logicDelete != null) {// 逻辑删除标志
			LogicDelete.addTable(datasource, name, logicDelete.asText());
		} else {
			LogicDelete.deleteTable(datasource, name);
		}
	}

	/**
	 * Builds the table from a sqlmap XML element. Attributes missing on the element come from a
	 * table with the same datasource and name already known to QApi, and columns come from child
	 * elements, comma-separated text, "*" or the database.
	 */
	public QTable(Element el, String datasource) {
		this.datasource = datasource;
		this.datatype = ConnectionPoolFactory.getDatabaseType(datasource);
		this.isview = Format.strToBoolean(el.attributeValue("view"), false);
		String sname = el.attributeValue("name");
		this.name = sname;
		int idx = this.name.indexOf("_");
		// Drops a prefix of at most three characters before the first underscore: "sys_user" gives
		// "user" and "t_order" gives "order", while "customer_order" (underscore at index 8) and a
		// name without underscore (index -1, so substring(0)) stay whole.
		this.alias = idx <= 3 ? this.name.substring(idx + 1) : this.name;
		// Earlier definition of this table, if any; it supplies defaults for describe, sqlmap_id,
		// cache, search, mongodb, bean, fields, relations, attrs, pk and split.
		QTable tmptb = QApi.getQTable(datasource, this.name);
		this.describe = el.attributeValue("describe", tmptb != null ? tmptb.describe : null);
		this.sqlmapId = el.attributeValue("sqlmap_id", tmptb != null ? tmptb.sqlmapId : null);
		if (this.sqlmapId == null)
			Tool.Log.warn("sqlmapId is null");

		String cacheSetting = el.attributeValue("cache", null);
		this.cache = Format.noEmpty(cacheSetting) ? new QCache(cacheSetting) : tmptb != null ? tmptb.cache : null;
		this.search = el.attributeValue("search", tmptb != null ? tmptb.search : null);
		this.mongodb = el.attributeValue("mongodb", tmptb != null ? tmptb.mongodb : null);
		if (Format.noEmpty(mongodb)) {
			cache = null;
			search = null;
		}

		qbean = Format.noEmpty(el.attributeValue("bean")) ? new QBean(el.attributeValue("bean"))
				: tmptb != null ? tmptb.qbean : null;

		// Child nodes are read in document order: comments are skipped, each element defines one
		// field, and text holds either "*" for all database columns, which ends the scan, or a
		// comma-separated list of field specs.
		Iterator<Node> nodes = el.nodeIterator();
		while (nodes.hasNext()) {
			Node n = nodes.next();
			if (n.getNodeType() == Node.COMMENT_NODE) {
				continue;
			}
			// 指定字段
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				QField qfield = new QField((Element) n);
				putField(qfield);
				// 组装字段
			} else {
				String s = n.getText().trim();
				if (Format.isEmpty(s)) {
					continue;
				}
				// 全部字段
				if ("*".equals(s)) {
					init(datasource);
					break;
				}
				String[] arr = s.split(",");
				for (String fd : arr) {
					QField qfield = new QField(fd.trim());
					putField(qfield);
				}
			}
		}
		// Fields defined here keep their own defval, describe, dic and length, taking the earlier
		// table's values through toSingle, and fields only the earlier table has are added as they
		// are. Those QField objects are inner instances of the earlier table, so their outer-table
		// references point to it.
		if (tmptb != null) {
			tmptb.fields.forEach((fname, field) -> {
				QField cfield = this.fields.get(fname);
				if (cfield != null) {
					cfield.defval = Tool.Value.toSingle(cfield.defval, field.defval);
					cfield.describe = Tool.Value.toSingle(cfield.describe, field.describe);
					cfield.dic = Tool.Value.toSingle(cfield.dic, field.dic);
					cfield.length = (Integer) Tool.Value.toSingle(cfield.length, field.length);
				} else {
					putField(field);
				}
			});

			// The relation maps are shared by reference, so while the earlier table's maps exist,
			// relations added later through either table are seen by both.
			this.parentTables = tmptb.parentTables;
			this.childrenTables = tmptb.childrenTables;
			this.relations = tmptb.relations;
			// attrs is still empty here, so all earlier attributes are copied; the element's own
			// attributes are put afterwards and override them.
			tmptb.attrs.forEach((k, v) -> {
				if (this.attrs.containsKey(k))
					return;
				this.attrs.put(k, v);
			});
			if (this.pk == null) {
				this.pk = tmptb.pk;
			}
		}

		// With no fields from any source, columns are read from the database, except for a
		// brace-wrapped datasource template, whose columns build loads once a request names the
		// actual source.
		if (fields.isEmpty()) {
			if (!this.datasource.startsWith("{") && !this.datasource.endsWith("}")) {
				init(this.datasource);
			}
		} else {
			// "unique" and "nout" are read only when fields exist; names are comma-separated,
			// spaces are removed and unknown names are ignored.
			String sUnique = el.attributeValue("unique");
			if (Format.noEmpty(sUnique)) {
				for (String s : sUnique.replaceAll(" ", "").split(",")) {
					if (fields.containsKey(s)) {
						if (this.unique == null) {
							this.unique = new HashSet<QField>();
						}
						this.unique.add(fields.get(s));
					}
				}
			}

			String sNout = el.attributeValue("nout");
			this.nout = strToSet(sNout);
		}
		// Unlike the other constructors, this uri has no datasource part: sqlmap_id "sys_user"
		// gives "sys/user".
		this.uri = (this.sqlmapId != null ? this.sqlmapId : this.alias).replaceAll("\\.|_|\\\\", "/").toLowerCase();

		List<?> els = el.attributes();
		for (Object o : els) {
			Attribute attr = (Attribute) o;
			String name = attr.getName();
			this.attrs.put(name, attr.getValue().trim());
		}

		// The split rule comes from the "split" and "split_char" attributes, else from the earlier
		// table.
		QSplit tmpspilt = initQSpilt(el.attributeValue("split"), el.attributeValue("split_char"));
		this.split = tmpspilt != null ? tmpspilt : tmptb != null ? tmptb.split : null;
		String logicDelete = el.attributeValue("logic_delete");
		if (Tool.Format.noEmpty(logicDelete)) {
			LogicDelete.addTable(this.datasource, this.name, logicDelete);
		} else {
			LogicDelete.deleteTable(this.datasource, this.name);
		}
	}

	/**
	 * Adapts a table or column name to the datatype through Utils.toTableName; QField uses it for
	 * column names in conditions as well.
	 */
	public String toDBKeyName(String sname) {
		return Utils.toTableName(sname, this.datatype);
	}

	/**
	 * Loads columns from the database: the BTable from DataResource is serialized and reread as
	 * JSON so the JsonNode QField constructor applies. Columns already defined keep their
	 * definition, and each new column is added as a parameter of the HttpMethods api named by
	 * sqlmapId when one exists.
	 */
	private void init(String datasource) {
		JsonNode jn = Tool.Json.readTree(
				Tool.Json.objToJsonString(DataResource.getDataResource(datasource).initBTable(this.name)));
		for (JsonNode jc : jn.get("columns")) {
			QField qfield = new QField(jc);
			if (this.fields.containsKey(qfield.name))
				continue;
			putField(qfield);
			if (qfield.pk) {
				this.pk = qfield;
			} else if (qfield.unique) {
				if (this.unique == null) {
					this.unique = new HashSet<QField>();
				}
				this.unique.add(qfield);
			}
			if (HttpMethods.exists(this.sqlmapId)) {
				HttpMethods.Param param = new HttpMethods.Param(qfield);
				HttpMethods.getApi(this.sqlmapId).addParam(param);
			}
		}
	}

	public void setQbean(QBean qbean) {
		this.qbean = qbean;
	}

	public QBean getQbean() {
		return this.qbean;
	}

	public Map<String, QField> getFields() {
		return this.fields;
	}

	public Set<QField> getUnique() {
		return this.unique;
	}

	public QField getField(String name) {
		return this.fields.get(name);
	}

	public String getMongodb() {
		return mongodb;
	}

	/**
	 * Registers table as a child. A table added as its own child gets only an RTree relation.
	 * Otherwise this table gets an RChildren relation on its own pk, which must be set, the child
	 * gets an RParent relation when it has a pk, and both tables record each other by sqlmapId.
	 */
	public void addChildrenTable(QTable table) {
		if (this.equals(table)) {
			RTree tree = new RTree(this);
			addRelation(tree);
			return;
		}
		RChildren children = new RChildren(
				Relation.Link.builder().parentTable(this).childrenTable(table).parentField(this.pk.name).build());
		String title = table.describe;
		if (Format.noEmpty(title)) {
			// The title is the child's describe cut at the position min0 returns for the listed
			// separators (ASCII and full-width comma, parenthesis, colon, bracket and semicolon,
			// brace, space); a result of 0 or below keeps the whole text.
			int index = (Integer) Tool.Value.min0(title.indexOf("，"), title.indexOf(","), title.indexOf("("),
					title.indexOf("（"), title.indexOf(":"), title.indexOf("："), title.indexOf("【"), title.indexOf("["),
					title.indexOf("；"), title.indexOf(";"), title.indexOf("{"), title.indexOf(" "));
			if (index > 0) {
				title = title.substring(0, index);
			}
			children.setTitle(title);
		}
		addRelation(children);

		if (table.pk != null) {
			RParent parent = new RParent(this.pk.name, this);
			table.addRelation(parent);
		}

		if (this.childrenTables == null) {
			this.childrenTables = new HashMap<>();
		}
		this.childrenTables.put(table.sqlmapId, table);

		if (table.parentTables == null) {
			table.parentTables = new HashMap<>();
		}
		table.parentTables.put(this.sqlmapId, this);
	}

	public boolean containsChildrenTable(String sqlmapId) {
		if (this.childrenTables != null && this.childrenTables.containsKey(sqlmapId)) {
			return true;
		}
		return false;
	}

	public QTable getChildrenTable(String sqlmapId) {
		if (this.childrenTables == null) {
			return null;
		}
		return this.childrenTables.get(sqlmapId);
	}

	public Map<String, QTable> getChildrenTables() {
		return this.childrenTables;
	}

	public void addParentTable(QTable table) {
		addParentTable(table, null);
	}

	/**
	 * Registers a parent table and an RParent relation on fieldName, or on the parent's pk when
	 * fieldName is empty. A trailing "_id" is dropped for the relation alias, so "dept_id" gives
	 * "dept", the same form getRelation and containsRelation fall back to.
	 */
	public void addParentTable(QTable table, String fieldName) {
		if (this.parentTables == null) {
			this.parentTables = new HashMap<String, QTable>();
		}
		this.parentTables.put(table.sqlmapId, table);
		String alias = Format.noEmpty(fieldName) && fieldName.endsWith("_id")
				? fieldName.substring(0, fieldName.length() - 3)
				: fieldName;
		RParent parent = new RParent(Format.noEmpty(fieldName) ? fieldName : table.pk.name, table, alias);
		QField qf = this.fields.get(fieldName);
		// When fieldName names a field, the title reads "field title->parent describe", each part
		// falling back to its name; otherwise only the parent's describe or name. It is then cut
		// at the first separator as in addChildrenTable.
		String title = Format.noEmpty(qf)
				? new StringBuilder().append(Tool.Value.toSingle(qf.title, qf.name)).append("->")
						.append(Tool.Value.toSingle(table.describe, table.name)).toString()
				: Tool.Value.toSingle(table.describe, table.name);
		if (Format.noEmpty(title)) {
			int index = (Integer) Tool.Value.min0(title.indexOf("，"), title.indexOf(","), title.indexOf("("),
					title.indexOf("（"), title.indexOf(":"), title.indexOf("："), title.indexOf("【"), title.indexOf("["),
					title.indexOf("；"), title.indexOf(";"), title.indexOf("{"), title.indexOf(" "));
			if (index > 0) {
				title = title.substring(0, index);
			}
			parent.setTitle(title);
		}
		addRelation(parent);
	}

	public boolean containsParentTable(String sqlmapId) {
		if (this.parentTables != null && this.parentTables.containsKey(sqlmapId)) {
			return true;
		}
		return false;
	}

	public QTable getParentTable(String sqlmapId) {
		if (this.parentTables == null) {
			return null;
		}
		return this.parentTables.get(sqlmapId);
	}

	public Map<String, QTable> getParentTables() {
		return this.parentTables;
	}

	public void addRelation(Relation relation) {
		if (this.relations == null) {
			this.relations = new HashMap<String, Relation>();
		}
		this.relations.put(relation.getName(), relation);
	}

	/**
	 * Looks up the exact name first, then the name without a trailing "_id", so "dept_id" also
	 * finds a relation named "dept".
	 */
	public Relation getRelation(String sqlmapId) {
		if (this.relations == null) {
			return null;
		}
		Relation r = this.relations.get(sqlmapId);
		if (r != null) {
			return r;
		}
		String alias = sqlmapId.endsWith("_id") ? sqlmapId.substring(0, sqlmapId.length() - 3) : sqlmapId;
		return this.relations.get(alias);
	}

	/**
	 * Linear scan returning the first relation whose target object equals qtable; with several
	 * matches the map's iteration order decides.
	 */
	public Relation getRelation(QTable qtable) {
		if (this.relations == null || this.relations.size() == 0) {
			return null;
		}
		for (Relation r : this.relations.values()) {
			if (r.getObject().equals(qtable)) {
				return r;
			}
		}
		return null;
	}

	public Map<String, Relation> getRelations() {
		return this.relations;
	}

	public boolean containsRelation(String sqlmapId) {
		if (this.relations == null) {
			return false;
		}
		if (this.relations.containsKey(sqlmapId)) {
			return true;
		}
		String alias = sqlmapId.endsWith("_id") ? sqlmapId.substring(0, sqlmapId.length() - 3) : sqlmapId;
		return this.relations.containsKey(alias);
	}

	public String getSqlmapId() {
		return this.sqlmapId;
	}

	/**
	 * Physical table name for a request; null params fall back to the current request's params.
	 * Split tables take their suffix from QSplit; others append the sharder separator and value
	 * when the request has a sharder key, then pass through toTableName.
	 */
	public String getRealName(RequestParam params) {
		if (params == null) {
			params = Bee.getRequestParam();
		}
		String tbName;
		if (this.split != null) {
			tbName = getRealName(this.split.toVSplit(params));
		} else {
			tbName = new StringBuilder().append(this.name).append(
					params.getSharderKey() != null ? new StringBuilder().append(Sharder.getSeparator(params.getSharderKey()))
							.append(params.getSharderValue()).toString() : "")
					.toString();
			tbName = Utils.toTableName(tbName, datatype);
		}
		return tbName;
	}

	/**
	 * 按分表值取实际表名，多个分表值时组合成union all子查询
	 */
	public String getRealName(VSplit vsplit) {
		// Each comma-separated split value is one physical table. More than 12 distinct values are
		// refused as too wide a time span; several become a union subquery, so name "log" with
		// "_01,_02" gives "(select * from log_01 union all select * from log_02)", each name
		// passed through toTableName.
		String tbName;
		Set<String> names = Tool.Format.strToSet(vsplit.value);
		if (names.size() > 12) {
			throw new BeeException("查询时间跨度太大，请缩小时间跨度！");
		} else if (names.size() > 1) {
			StringBuilder sb = new StringBuilder();
			sb.append("(");
			names.forEach((v) -> {
				String tb = Utils.toTableName(new StringBuilder().append(name).append(v).toString(), datatype);
				// The builder starts with "(", so a length above 1 means a select is already there
				// and a " union all " separator is needed.
				sb.append(sb.length() > 1 ? " union all " : "");
				sb.append(new StringBuilder().append("select * from ").append(tb).toString());
			});
			sb.append(")");
			tbName = sb.toString();
		} else {
			tbName = Utils.toTableName(new StringBuilder().append(this.name).append(vsplit.value).toString(), datatype);
		}
		return tbName;
	}

	/**
	 * 主键字段
	 */
	public QField pk() {
		return this.pk;
	}

	/**
	 * 唯一键字段集，每项为一组唯一字段（逗号分隔）
	 */
	public Set<String> getUniqueFields() {
		// Returns a new set, empty when unique is null, with one field name per entry in the
		// iteration order of unique.
		Set<String> sets = new LinkedHashSet<>();
		if (this.unique != null) {
			for (QField f : this.unique) {
				sets.add(f.name);
			}
		}
		return sets;
	}

	/**
	 * 字段是否单独构成唯一值（主键或唯一键）
	 */
	public boolean isOneUnique(String fieldName) {
		// True for the pk, for a field flagged unique itself, or for a field listed in unique,
		// which the XML "unique" attribute can fill without setting the flag.
		if (this.pk != null && this.pk.name.equals(fieldName)) {
			return true;
		}
		QField f = this.fields.get(fieldName);
		return f != null && (f.unique || (this.unique != null && this.unique.contains(f)));
	}

	private Set<String> strToSet(String text) {
		// Null for empty text; otherwise the comma-separated names, spaces removed, that are known
		// fields.
		if (Format.isEmpty(text)) {
			return null;
		}
		Set<String> sets = new HashSet<String>();
		for (String s : text.replaceAll(" ", "").split(",")) {
			if (this.fields.containsKey(s)) {
				sets.add(s);
			}
		}
		return sets;
	}

	private QSplit initQSpilt(String variable, String joinChar) {
		if (Format.isEmpty(variable)) {
			return null;
		}
		QSplit spilt = new QSplit(variable, joinChar);
		return spilt;
	}

	public QEnum.QType getType(String fieldName) {
		// Unknown fields are treated as CHARACTER.
		if (!fields.containsKey(fieldName)) {
			return QEnum.QType.CHARACTER;
		}
		return fields.get(fieldName).qtype;
	}

	public String getDefaultValue(String fieldName) {
		if (!fields.containsKey(fieldName)) {
			return null;
		}
		return fields.get(fieldName).defval;
	}

	private void putField(QField qfield) {
		// A duplicate column name raises error 100108 with the table and column names; a field
		// with a non-empty oname is also indexed in ofields.
		if (fields.containsKey(qfield.name)) {
			throw new BeeException(100108, this.name, qfield.name);
		}
		if (qfield.pk) {
			this.pk = qfield;
		}
		fields.put(qfield.name, qfield);
		if (Format.noEmpty(qfield.oname)) {
			ofields.put(qfield.name, qfield);
		}
	}

	public Set<String> getVariables() {
		return fields.keySet();
	}

	private Set<String> getVariablesByInsert() {
		// Insert parameters leave out pk, serial and uuid-defaulted fields, whose values are
		// generated; each entry is "name|type" in lower case, such as "age|integer", or the bare
		// name for a field without type.
		Set<String> vars = new HashSet<>();
		for (QField field : fields.values()) {
			if (!(field.pk == true || field.serial == true || "uuid".equals(field.defval))) {
				String var = Format.noEmpty(field.qtype) ? new StringBuilder().append(field.name).append("|")
						.append(field.qtype.name().toLowerCase()).toString() : field.name;
				vars.add(var);
			}
		}
		return vars;
	}

	public QCache getCache() {
		return this.cache;
	}

	public void setCache(String cache) {
		// Only the group part of the setting is kept in attrs, so "user;true" stores "user" under
		// "cache".
		if (Format.noEmpty(cache)) {
			this.cache = new QCache(cache);
			this.attrs.put("cache", this.cache.group);
		} else {
			this.cache = null;
			this.attrs.remove("cache");
		}
	}

	public String getSearch() {
		return search;
	}

	/**
	 * Unlike setCache, a null or empty search is stored in attrs as given.
	 */
	public void setSearch(String search) {
		this.search = search;
		this.attrs.put("search", search);
	}

	/**
	 * <p>
	 * Title: isTree
	 * </p>
	 * <p>
	 * Description: 判断是否为树形表，主键类型与parent_id相同，才作为树形关联。
	 * </p>
	 * 
	 */
	public boolean isTree() {
		// Needs a parent_id field whose type equals the pk type, so a LONG pk with a CHARACTER
		// parent_id is not a tree.
		if (containsField("parent_id") && this.pk != null && this.pk.qtype.equals(fields.get("parent_id").qtype)) {
			return true;
		} else {
			return false;
		}
	}

	private Set<String> getVariablesByUpdateQuery() {
		Set<String> vars = new HashSet<>();
		for (QField field : fields.values()) {
			String var = Format.noEmpty(field.qtype) ? new StringBuilder().append(field.name).append("|")
					.append(field.qtype.name().toLowerCase()).toString() : field.name;
			vars.add(var);
		}
		return vars;
	}

	private Set<String> getVariablesByGetDelete() {
		// Get and delete parameters are the pk and serial fields only.
		Set<String> vars = new HashSet<>();
		for (QField field : fields.values()) {
			if (field.pk == true || field.serial == true) {
				String var = Format.noEmpty(field.qtype) ? new StringBuilder().append(field.name).append("|")
						.append(field.qtype.name().toLowerCase()).toString() : field.name;
				vars.add(var);
			}
		}
		return vars;
	}

	public Set<String> getVariables(QEnum.Func func) {
		// SELECT, DELETE, COUNT and AGGREGATE all fall to the default and use the key fields.
		switch (func) {
		case INSERT:
			return getVariablesByInsert();
		case UPDATE:
		case QUERY:
			return getVariablesByUpdateQuery();
		default:
			return getVariablesByGetDelete();
		}
	}

	public VSql build(String sql, QEnum.Func func, RequestParam params) {
		return build(sql, func, params, null);
	}

	public VSql build(QEnum.Func func, RequestParam params) {
		return build(func, params, null);
	}

	public <T> VSql build(QEnum.Func func, RequestParam params, Class<T> clazz) {
		return build(null, func, params, clazz);
	}

	public <T> VSql build(String sql, QEnum.Func func, RequestParam params, Class<T> clazz) {
		// A table without fields, such as one on a brace-wrapped datasource, loads its columns on
		// first build from the source Sharder resolves for these params.
		if (fields.isEmpty()) {
			String dsName = Sharder.getDataSources(datasource, params);
			init(dsName);
		}
		TSql tsql = buildTSql(sql, func, params, clazz);
		VSql vsql = tsql.build();
		return vsql;
	}

	protected <T> TSql buildTSql(QEnum.Func func, RequestParam params) {
		return buildTSql(func, params, null);
	}

	protected <T> TSql buildTSql(QEnum.Func func, RequestParam params, Class<T> clazz) {
		return buildTSql(null, func, params, clazz);
	}

	protected <T> TSql buildTSql(String sql, QEnum.Func func, RequestParam params, Class<T> clazz) {
		// Picks the TSql subclass for func; its constructor loads the template. A custom SQL
		// starting with "where" becomes "select * from #table# where ...", so init can replace
		// #table# as in a template.
		TSql tsql = func == QEnum.Func.AGGREGATE ? new Aggregate(params)
				: func == QEnum.Func.COUNT ? new Count(params)
						: func == QEnum.Func.DELETE ? new Delete(params)
								: func == QEnum.Func.INSERT ? new Insert(params)
										: func == QEnum.Func.QUERY ? new Query(params)
												: func == QEnum.Func.SELECT ? new Select(params)
														: func == QEnum.Func.UPDATE ? new Update(params) : null;
		tsql.vconfig.table = this;
		if (clazz != null) {
			// clazz adds a QBean to this statement's VConfig only, not to the table.
			tsql.vconfig.qbean = new QBean(clazz);
		}
		if (Format.noEmpty(sql)) {
			sql = sql.trim();
			if (sql.toLowerCase().startsWith("where")) {
				sql = new StringBuilder().append("select * from #table# ").append(sql).toString();
			}
			tsql.sql = sql;
		}
		return tsql;
	}

	public boolean containsField(String name) {
		if (fields.containsKey(name)) {
			return true;
		}
		// Falls back to the name converted by Tool.toUnderlineName, so camel-case request names
		// can match column names.
		name = Tool.toUnderlineName(name);
		return fields.containsKey(name);
	}

	/**
	 * <p>
	 * Title: containsOField
	 * </p>
	 * 
	 * @param name
	 * @return true-包含
	 */
	public boolean containsOField(String name) {
		for (QField qf : this.ofields.values()) {
			if (name.equals(qf.oname)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * <p>
	 * Title: containsFK
	 * </p>
	 * 
	 * @param parent
	 * @return true-包含
	 */
	public boolean containsFK(QTable parent) {
		if (getFK(parent) != null) {
			return true;
		}
		return false;
	}

	/**
	 * <p>
	 * Title: getFK
	 * </p>
	 * 
	 * @param parent
	 * @return 返回外键字段
	 */
	public QField getFK(QTable parent) {
		// A field is the foreign key to parent when its fk text equals "parentName.pkName", such
		// as "sys_dept.id", or failing that when its oname equals the parent's pk name; both tests
		// need the parent to have a pk.
		for (QField qf : fields.values()) {
			if (qf.fk != null && parent.pk != null && qf.fk.equals(new StringBuilder().append(parent.name).append(".")
					.append(parent.pk.name).toString())) {
				return qf;
			}
		}

		for (QField qf : ofields.values()) {
			if (parent.pk != null && parent.pk.name.equals(qf.oname)) {
				return qf;
			}
		}
		return null;
	}

	public Map<String, QField> getOFields() {
		return ofields;
	}

	public void checkField(String name) {
		// Throws when name is not a column key; unlike containsField, no underscore conversion is
		// tried.
		if (fields.containsKey(name)) {
			return;
		}
		throw new BeeException(new StringBuilder().append(name).append("不存在。").toString());
	}

	protected QField newQField(Element el) {
		return new QField(el);
	}

	protected QField newQField(String el) {
		return new QField(el);
	}

	/**
	 * Statement for one QTool.Aggregate: selects the aggregate functions, grouping, joins and
	 * order it describes on the aggregate's table, using the shared where handling.
	 */
	class Aggregate extends Select {

		private QTool.Aggregate aggregate;

		Aggregate(QTool.Aggregate aggregate) {
			super(aggregate.getParams());
			this.aggregate = aggregate;
		}

		Aggregate(RequestParam params) {
			super(params);
			this.aggregate = new QTool.Aggregate(QTable.this, params);
		}

		/**
		 * The TSql constructor calls getFunc before aggregate is assigned, so the AGGREGATE
		 * template is always loaded; only later calls can answer COUNT, which they do when the
		 * aggregate has no attributes.
		 */
		@Override
		QEnum.Func getFunc() {
			return this.aggregate != null && this.aggregate.getAttrs().isEmpty() ? QEnum.Func.COUNT
					: QEnum.Func.AGGREGATE;
		}

		/**
		 * #table# is replaced here with the aggregate's table, so the later replacement in
		 * TSql.init finds nothing left.
		 */
		@Override
		VSql build() {
			String tbName = Utils.toTableName(this.aggregate.getTable().name, datatype);
			this.sql = this.sql.replaceAll("#table#", tbName);
			return super.build();
		}

		/**
		 * Builds the select list: group fields first, then one "func(expr) as name" item per
		 * aggregate attribute, comma-separated; keys matching the pattern below are rejected as
		 * badly named.
		 */
		@Override
		void initFields() {
			StringBuffer fields = new StringBuffer();
			if (!this.aggregate.getGroupFields().isEmpty()) {
				fields.append(Tool.Format.setToStr(this.aggregate.getGroupFields()));
			}
			this.aggregate.getAttrs().forEach((k, v) -> {
				if (k.matches(
						"^[\\d|\\`|\\~|\\!|\\@|\\#|\\$|\\%|\\^|\\&|\\*|\\(|\\)|\\-|\\_|\\=|\\+|\\{|\\}|\\[|\\]|\\:|\"|\\;|'|\\,|\\.|\\/|\\<|\\>|\\?]")) {
					throw new BeeException("变量[%s]命名错误,变量第一个字符不能是数字与英文符号！", k);
				}
				List<QTool.Aggregate.AField> afields = v.getFields();
				// An attribute without fields counts rows, giving for instance "count(1) as
				// total".
				if (afields.isEmpty()) {
					if (fields.length() > 0) {
						fields.append(",");
					}
					fields.append(v.getFunc()).append("(1) as ").append(v.getName());
					return;
				} else {
					String sign = null;
					if (fields.length() > 0) {
						fields.append(",");
					}
					StringBuffer itemSql = new StringBuffer();
					// Unless the attribute is a single field without value, its fields become
					// conditions; a datetime field whose value starts with "$" marks a per-period
					// breakdown, and only one such marker is allowed.
					if (!(afields.size() == 1 && Tool.Format.isEmpty(afields.get(0).getValue()))) {
						StringBuffer sb = new StringBuffer();
						for (QTool.Aggregate.AField f : afields) {
							if (f.getField().qtype.isDatetime() && f.getValue().startsWith("$")) {
								if (sign != null) {
									throw new BeeException("日期统计条件中只允许一个按标志统计，目前有多个统计标志：{}，{}", sign,
											f.getValue());
								}
								sign = f.getValue();
							}
						}
						// Conditions are joined with AND and followed by " OR NOT null": a true
						// condition stays true while false OR null is null, so "count(a.status=?
						// OR NOT null)" counts only rows meeting the condition.
						if (sign == null) {
							afields.forEach((f) -> {
								StringBuffer where = f.getField().toWhere(f.getValue(), vconfig.params, f.getPrefix(),
										true);
								sb.append(sb.length() > 0 ? " AND " : "").append(where);
							});
							sb.append(" OR NOT null");
							itemSql.append(sb.toString());
						}
						sb.setLength(0);
					} else {
						// A single field without value aggregates the column itself, such as
						// "sum(t.amount) as total".
						itemSql.append(afields.get(0).getPrefix()).append(".").append(afields.get(0).getField().name);
					}

					// 日期处理
					if (sign != null) {
						String name = v.getName();
						int start = ("$hh".equals(sign) || "$mi".equals(sign)) ? 0 : 1;
						int end = "$ym".equals(sign) ? 12
								: "$yw".equals(sign) ? 54
										: "$mw".equals(sign) ? 5
												: "$md".equals(sign) ? 31
														: "$wd".equals(sign) ? 7
																: "$hh".equals(sign) ? 23 : "$mi".equals(sign) ? 59
																		: 0;
						String mt = "$ym".equals(sign) ? "MM"
								: "$yw".equals(sign) ? "w"
										: "$mw".equals(sign) ? "W"
												: "$md".equals(sign) ? "dd"
														: "$wd".equals(sign) ? "E"
																: "$hh".equals(sign) ? "HH"
																		: "$mi".equals(sign) ? "mm" : "";
						for (int i = start; i <= end; i++) {
							// Suffixes have two digits, one for $wd and $mw: for $ym and i=3 the
							// suffix is "03", the marked field gets value "MM03", and the column
							// is the name with "$ym" replaced by "03", or the name plus "03" when
							// it lacks the marker.
							String suffix = "0" + i;
							suffix = "$wd".equals(sign) || "$mw".equals(sign) ? suffix.substring(suffix.length() - 1)
									: suffix.substring(suffix.length() - 2);
							String value = mt + suffix;
							String colName = name.indexOf(sign) >= 0 ? name.replace(sign, suffix)
									: name + suffix;
							StringBuffer sb = new StringBuffer();
							for (QTool.Aggregate.AField f : afields) {
								String fv = sign.equals(f.getValue()) ? value : f.getValue();
								StringBuffer where = f.getField().toWhere(fv, vconfig.params, f.getPrefix(), true);
								sb.append(sb.length() > 0 ? " AND " : "").append(where);
							}
							sb.append(" OR NOT null");
							fields.append(v.getFunc()).append("(").append(sb).append(") as ").append(colName)
									.append(i < end ? "," : "");
						}
						return;
					}
					fields.append(v.getFunc()).append("(").append(itemSql).append(") as ").append(v.getName());
				}
			});

			// With no select items the statement counts the aggregate table's pk.
			this.sql = this.sql.replace("#fields#", fields.length() > 0 ? fields
					: new StringBuilder().append("count(").append(this.aggregate.getTable().pk.name).append(")")
							.toString());

			// 连接
			this.aggregate.getRelations().forEach((k, v) -> {
				if (v instanceof RLink) {
					String join = params.isObject(k) ? "JOIN" : "LEFT JOIN";
					RLink link = (RLink) v;

					TJoin ljoin = new TJoin();
					ljoin.name = link.ltable.alias;
					ljoin.alias = new StringBuilder().append("l").append(this.aggregate.getJoinAs().get(k)).toString();
					ljoin.sjoin = join;
					ljoin.tbname = Utils.toTableName(link.ltable.name, datatype);
					ljoin.where = new StringBuilder().append("ON ").append(ljoin.alias).append(".")
							.append(link.ltable.getField(v.getParentField()).name).append("=a.")
							.append(v.getParentField()).toString();
					this.join.put(link.ltable.alias, ljoin);

					QTable rtb = (QTable) v.getObject();
					TJoin tjoin = new TJoin();
					tjoin.name = k;
					tjoin.alias = this.aggregate.getJoinAs().get(k);
					tjoin.sjoin = join;
					tjoin.tbname = Utils.toTableName(rtb.name, datatype);
					tjoin.where = new StringBuilder().append("ON ").append(tjoin.alias).append(".")
							.append(rtb.getField(v.getChildrenField()).name).append("=").append(ljoin.alias)
							.append(".").append(v.getChildrenField()).toString();
					this.join.put(k, tjoin);
				} else {
					QTable rtb = (QTable) v.getObject();
					TJoin tjoin = new TJoin();
					tjoin.name = k;
					tjoin.alias = this.aggregate.getJoinAs().get(k);
					tjoin.sjoin = "LEFT JOIN";
					tjoin.tbname = Utils.toTableName(rtb.name, datatype);
					tjoin.where = new StringBuilder().append("ON ").append(tjoin.alias).append(".")
							.append(rtb.getField(v.getParentField()).name).append("=a.").append(v.getParentField())
							.toString();
					this.join.put(k, tjoin);
				}

			});

			// Empty group-by or order-by lists simply remove their placeholders.
			String groupby = Tool.Format.setToStr(this.aggregate.getGroupby());
			this.sql = this.sql.replace("#groupby#",
					Tool.Format.noEmpty(groupby) ? new StringBuilder().append("GROUP BY ").append(groupby).toString() : "");
			String orderby = Tool.Format.setToStr(this.aggregate.getOrderby());
			this.sql = this.sql.replace("#orderby#",
					Tool.Format.noEmpty(orderby) ? new StringBuilder().append("ORDER BY ").append(orderby).toString() : "");

		}

	}

	/**
	 * 字段值来源：field为来源字段，func为md5或sha1摘要，num为截取长度（正数取末尾，负数取开头，0不截取）
	 */
	public class Befrom {
		private String field;
		private int num;
		private String func;

		public String getField() {
			return field;
		}

		public int getNum() {
			return num;
		}

		public String getFunc() {
			return func;
		}

	}

	class Count extends Select {

		Count(RequestParam params) {
			super(params);
		}

		@Override
		QEnum.Func getFunc() {
			return QEnum.Func.COUNT;
		}

		/**
		 * The request's "distinct" list, filtered to known columns, gives "distinct a,b"; without
		 * it #distinct# becomes the pk name, or "1" for a table without pk.
		 */
		@Override
		void initFields() {
			String cfield = null;
			if (params.has("distinct")) {
				String[] dfields = Format.strToStrArr(params.asText("distinct"));
				for (String item : dfields) {
					if (QTable.this.fields.containsKey(item)) {
						if (cfield == null) {
							cfield = item;
						} else {
							cfield = new StringBuilder().append(cfield).append(",").append(item).toString();
						}
					}
				}
			}
			sql = sql.replace("#distinct#", cfield != null ? new StringBuilder().append("distinct ").append(cfield).toString()
					: QTable.this.pk != null ? QTable.this.pk.name : "1");
		}

	}

	class Delete extends TSql {

		Delete(RequestParam params) {
			super(params);
		}

		@Override
		QEnum.Func getFunc() {
			return QEnum.Func.DELETE;
		}

		/**
		 * Refuses a delete without a usable key: a pk value is needed unless some unique field is
		 * present. For a pk marked for encryption, a value equal to the original request value
		 * counts as sent in plain text and is refused too.
		 */
		@Override
		void initWhere() {
			boolean isDelete = true;
			if (QTable.this.pk != null && Format.noEmpty(params.asText(QTable.this.pk.name))) {
				// 主鍵加密
				if (BConfig.OutConst.isEncryptPK(QTable.this.pk.name) && params.original.has(QTable.this.pk.name)
						&& params.original.get(QTable.this.pk.name).equals(params.asText(QTable.this.pk.name))) {
					isDelete = false;
					Tool.Log.error("关键字段{}.{}不能明文传输", QTable.this.name, QTable.this.pk.name);
				}
			} else if (QTable.this.unique != null) {
				QField delField = null;
				for (QField field : QTable.this.unique) {
					if (params.has(field.name)) {
						delField = field;
						break;
					}
				}
				if (delField == null) {
					isDelete = false;
					Tool.Log.error("删除{}数据时必须有主键或唯一键", QTable.this.name);
				}
			} else {
				isDelete = false;
				Tool.Log.error("删除{}数据时没有主键唯一键", QTable.this.name);
			}
			if (!isDelete) {
				throw new BeeException("非法删除数据！");
			}
			super.initWhere();
		}

	}

	class Insert extends TSql {

		Insert(RequestParam params) {
			super(params);
		}

		@Override
		QEnum.Func getFunc() {
			return QEnum.Func.INSERT;
		}

	}

	/**
	 * class: Precond
	 * describe：跨库关联时预先查询关联表的主键
	 */
	static class Precond {

		private final QTable table;

		private final RequestParam param;

		/**
		 * Overwrites "fields" in the given param with the table's pk name, so the query returns
		 * only keys.
		 */
		protected Precond(QTable table, RequestParam param) {
			this.table = table;
			this.param = param;
			param.put("fields", table.pk.name);
		}

		protected VSql toVsql() {
			return table.build(QEnum.Func.QUERY, param);
		}

		/**
		 * Returns null, not an empty set, when nothing matches; initJoin then puts "__null__"
		 * instead.
		 */
		protected Set<Object> getPKs() {
			List<CBase> list = DBE.query(toVsql());
			if (list == null || list.isEmpty()) {
				return null;
			}

			Set<Object> ids = new HashSet<>();

			list.forEach((v) -> {
				ids.add(v.getPK());
			});

			return ids;
		}
	}

	/**
	 * Cache settings in the text form "group;init;fieldName;othkey": "user;true;id;mobile:md5"
	 * gives group "user", init true, fieldName "id" and othkey "mobile:md5".
	 */
	public class QCache {

		public final String group;

		public final boolean init;

		public final String fieldName;

		private QCache(String group, boolean init, String fieldName) {
			this.group = group;
			this.init = init;
			this.fieldName = fieldName;
		}

		/** 其他缓存键："字段[:md5|sha1|hash]" */
		private String othkey;

		private QCache(String setting) {
			String[] arr = setting.split(";");
			group = arr[0];
			init = arr.length > 1 ? Format.strToBoolean(arr[1]) : false;
			fieldName = arr.length > 2 ? arr[2] : null;
			othkey = arr.length > 3 && Format.noEmpty(arr[3]) ? arr[3].trim() : null;
		}

		public String getOthkey() {
			return othkey;
		}

		/**
		 * Field part of othkey, before the colon: "mobile" in "mobile:md5".
		 */
		public String getOthkeyField() {
			return othkey == null ? null : othkey.split(":")[0].trim();
		}

		/**
		 * Method part after the colon, "md5" in that example; null when there is no colon.
		 */
		public String getOthkeyMethod() {
			String[] arr = othkey == null ? null : othkey.split(":");
			return arr != null && arr.length > 1 ? arr[1].trim() : null;
		}

		/**
		 * Resolves fieldName against the table's columns; null when it is absent or not a column.
		 */
		public QField getQField() {
			return QTable.this.getField(fieldName);
		}
	}

	/**
	 * One column: its name, type, defaults and flags, read from an XML element, a spec string, a
	 * BColumn or JSON, plus the conversions from request text to typed values and SQL conditions.
	 */
	public class QField {

		public final String name;

		/**
		 * Name of a key in another table this column refers to; getFK matches it against a
		 * parent's pk name.
		 */
		public final String oname;

		/**
		 * Column alias, kept only when it differs from name.
		 */
		public final String as;

		public final String title;

		/**
		 * Default value: "uuid" marks a generated unique value, "serial" a generated key, a value
		 * starting with "now" is written on every update, and psrc is derived from it.
		 */
		public String defval;

		public String describe;

		public String dic;

		/**
		 * -1 when unknown.
		 */
		public int length;

		public String tuomin;

		public final boolean pk;

		public final boolean empty;

		public final boolean like;

		public final boolean serial;

		public final boolean unique;

		public final String bean;

		public QEnum.QType qtype;

		public final QEnum.QPSrc psrc;

		public final CFK cfk;

		/**
		 * Text "table.column" that getFK compares with a parent's name and pk.
		 */
		public final String fk;

		/**
		 * Null leaves CHARACTER values unchanged; true encodes them with encodeEx and false with
		 * encode in toValue.
		 */
		public final Boolean encrypt;

		public final String formatter;

		public final Befrom befrom;

		/**
		 * The name attribute may carry a bean name after "->": "user_name->name" gives column
		 * "user_name" and bean "name"; without it Tool.humpName derives the bean name.
		 */
		protected QField(Element el) {
			String[] tmp = el.attributeValue("name").split("->");
			this.name = tmp[0];
			this.bean = tmp.length > 1 ? tmp[1] : Tool.humpName(this.name);
			if (QTable.this.qbean != null) {
				QTable.this.qbean.fields.put(this.name, this.bean);
			}
			this.as = el.attributeValue("as");
			this.defval = el.attributeValue("defval");
			this.serial = "serial".equals(this.defval);
			// Columns ending in "_id" and serial columns are forced to type "L"; a serial column
			// is also a pk.
			String mtype = this.serial ? "L" : !this.name.endsWith("_id") ? el.attributeValue("type") : "L";
			this.length = Format.strToInt(el.attributeValue("length"), -1);
			this.pk = this.serial ? true : Format.strToBoolean(el.attributeValue("pk"), false);
			this.empty = Format.strToBoolean(el.attributeValue("empty"), true);
			this.like = Format.strToBoolean(el.attributeValue("like"), false);
			// A "uuid" default makes the field unique.
			this.unique = "uuid".equalsIgnoreCase(this.defval) ? true
					: Format.strToBoolean(el.attributeValue("unique"), false);
			this.psrc = QEnum.QPSrc.nameOf(this.defval);
			this.describe = el.attributeValue("describe");
			this.dic = el.attributeValue("dic");
			this.tuomin = el.attributeValue("tuomin");
			this.oname = el.attributeValue("oname");
			this.fk = el.attributeValue("fk");
			this.title = Tool.Value.toSingle(el.attributeValue("title"), this.name);
			this.encrypt = Tool.Format.isEmpty(el.attributeValue("encrypt")) ? null
					: Tool.Format.strToBoolean(el.attributeValue("encrypt"));
			this.formatter = el.attributeValue("formatter");
			this.befrom = befrom(el.attributeValue("befrom"));

			// Each constructor maps the type words "now", "serial" and "uuid" to the codes t, i
			// and s; "uuid" also sets the uuid default.
			String type;
			if ("now".equalsIgnoreCase(mtype)) {
				type = "t";
			} else if ("serial".equalsIgnoreCase(mtype)) {
				type = "i";
			} else if ("uuid".equalsIgnoreCase(mtype)) {
				type = "s";
				this.defval = "uuid";
			} else {
				type = mtype;
			}
			this.qtype = QEnum.QType.nameOf(type);
			this.cfk = null;
		}

		/**
		 * Spec format "name(len)->bean|type(len)|defval;describe", with ";" or full-width "；"
		 * before the description: "user_name(32)|C(32)|admin;Login name" gives name "user_name",
		 * length 32, default "admin" and description "Login name".
		 */
		protected QField(String spec) {
			String[] tmp = spec.split(";|；");
			this.describe = tmp.length > 1 ? tmp[1] : null;
			spec = tmp[0];
			String[] arr = spec.split("\\|");
			String[] fname = arr[0].split("->");
			this.name = fname[0].replaceAll("\\(\\d+\\)", "");
			this.bean = fname.length > 1 ? fname[1] : Tool.humpName(this.name);
			if (QTable.this.qbean != null) {
				QTable.this.qbean.fields.put(this.name, this.bean);
			}
			this.as = null;
			String tp = arr.length > 1 ? arr[1].replaceAll("\\((\\d+)\\)", "") : "C";
			// The type words "pk" and "serial" make a key; "serial" also marks it generated.
			this.pk = tp.equalsIgnoreCase("pk") || tp.equalsIgnoreCase("serial");
			this.serial = tp.equalsIgnoreCase("serial");
			// When tp is no QType code the type is guessed: L for keys and names ending in "_id",
			// D for names ending in "time" or "date", C otherwise.
			String mtype = QEnum.QType.isType(tp) ? tp
					: this.serial || this.pk || this.name.endsWith("_id") ? "L"
							: (this.name.endsWith("time") || this.name.endsWith("date")) ? "D" : "C";
			// Length is the number in parentheses of the type part; without parentheses strToInt
			// gets the whole part, with -1 as its fallback.
			this.length = arr.length > 1 ? Format.strToInt(arr[1].replaceAll(".*\\((\\d+)\\).*", "$1"), -1) : -1;
			// With only two parts, a non-key field whose second part is no type code takes it as
			// default, so "status|1" has default "1" when "1" is not a type code.
			String dfval = arr.length > 2 ? arr[2] : (arr.length > 1 && !this.pk && !QEnum.QType.isType(tp) ? arr[1] : "");
			this.defval = Format.noEmpty(dfval) ? dfval : "uuid".equalsIgnoreCase(this.name) ? "uuid" : "";
			this.like = "%".equals(tp) || "%".equals(this.defval);
			this.unique = "uuid".equalsIgnoreCase(this.defval) ? true : false;
			this.empty = true;
			this.psrc = QEnum.QPSrc.nameOf(this.defval);
			this.dic = null;
			this.title = this.name;
			this.oname = null;
			this.fk = null;
			this.encrypt = null;
			this.formatter = null;
			this.befrom = null;

			String type;
			if ("now".equalsIgnoreCase(mtype)) {
				type = "t";
			} else if ("serial".equalsIgnoreCase(mtype)) {
				type = "i";
			} else if ("uuid".equalsIgnoreCase(mtype)) {
				type = "s";
				this.defval = "uuid";
			} else {
				type = mtype;
			}
			this.qtype = QEnum.QType.nameOf(type);
			// tuomin is the default itself when it matches Tool.TUOMIN.
			this.tuomin = this.defval != null && this.defval.matches(Tool.TUOMIN.pattern()) ? this.defval : null;
			this.cfk = null;

		}

		/**
		 * Copies database column metadata; the type name goes through QType.nameOf and back
		 * through value() before the shared word mapping.
		 */
		protected QField(BColumn c) {
			this.name = c.getName();
			this.bean = Tool.humpName(this.name);
			if (QTable.this.qbean != null) {
				QTable.this.qbean.fields.put(this.name, this.bean);
			}
			this.as = c.getAlias() != null && !c.getAlias().equals(c.getName()) ? c.getAlias() : null;
			this.pk = c.isPk();
			this.serial = c.isAutoincrement();
			String mtype = QEnum.QType.nameOf(c.getType()).value();
			this.length = c.getSize();
			this.defval = c.getDefval();
			this.empty = c.isNul();
			this.unique = c.isUnique();
			this.psrc = QEnum.QPSrc.nameOf(this.defval);
			this.like = false;
			this.describe = Tool.Value.toSingle(c.getRemarks(), c.getTitle());
			this.dic = c.getDic();
			this.title = c.getTitle();
			this.oname = c.getOname();
			this.fk = c.getFk();
			this.encrypt = c.getEncrypt();
			this.formatter = c.getFormatter();
			this.befrom = befrom(c.getBefrom());

			String type;
			if ("now".equalsIgnoreCase(mtype)) {
				type = "t";
			} else if ("serial".equalsIgnoreCase(mtype)) {
				type = "i";
			} else if ("uuid".equalsIgnoreCase(mtype)) {
				type = "s";
				this.defval = "uuid";
			} else {
				type = mtype;
			}
			this.qtype = QEnum.QType.nameOf(type);
			this.tuomin = c.getTuomin();
			this.cfk = c.getCfk();
		}

		/**
		 * Accepts alternative keys: as or alias, serial or autoincrement, length or size, empty or
		 * nul, describe, remarks or title, dic or dict; the type defaults to "string".
		 */
		protected QField(JsonNode jn) {
			this.name = jn.get("name").asText(null);
			this.title = Tool.Value.toSingle(jn.has("title") ? jn.get("title").asText(null) : null, this.name);
			this.bean = jn.has("bean") ? jn.get("bean").asText(null) : Tool.humpName(this.name);
			if (QTable.this.qbean != null) {
				QTable.this.qbean.fields.put(this.name, this.bean);
			}
			String alias = jn.has("as") ? jn.get("as").asText(null)
					: (jn.has("alias") ? jn.get("alias").asText(null) : null);
			this.as = (alias != null && !this.name.equals(alias)) ? alias : null;
			this.pk = jn.has("pk") && !jn.get("pk").isNull() ? jn.get("pk").asBoolean() : false;
			this.serial = jn.has("serial") ? jn.get("serial").asBoolean()
					: jn.has("autoincrement") ? jn.get("autoincrement").asBoolean() : false;
			String mtype = jn.has("type") ? jn.get("type").asText(null) : "string";
			this.length = jn.has("length") ? jn.get("length").asInt()
					: (jn.has("size") ? jn.get("size").asInt() : -1);
			this.empty = jn.has("empty") ? jn.get("empty").asBoolean()
					: (jn.has("nul") ? jn.get("nul").asBoolean() : true);
			this.unique = jn.has("unique") ? jn.get("unique").asBoolean() : false;
			this.like = jn.has("like") ? jn.get("like").asBoolean() : false;
			this.describe = jn.has("describe") ? jn.get("describe").asText(null)
					: (jn.has("remarks") ? jn.get("remarks").asText(null)
							: (jn.has("title") ? jn.get("title").asText(null) : null));
			this.dic = jn.has("dic") ? jn.get("dic").asText(null)
					: (jn.has("dict") ? jn.get("dict").asText(null) : null);

			String type;
			if ("now".equalsIgnoreCase(mtype)) {
				type = "t";
			} else if ("serial".equalsIgnoreCase(mtype)) {
				type = "i";
			} else if ("uuid".equalsIgnoreCase(mtype)) {
				type = "s";
				this.defval = "uuid";
			} else {
				type = mtype;
			}
			this.qtype = QEnum.QType.nameOf(type);
			// A character pk without explicit defval gets "uuid", so its values are generated on
			// insert.
			if (this.pk && QEnum.QType.CHARACTER.equals(this.qtype)) {
				this.defval = jn.has("defval") ? jn.get("defval").asText(null) : "uuid";
			} else {
				this.defval = jn.has("defval") ? jn.get("defval").asText(null) : null;
			}
			this.psrc = QEnum.QPSrc.nameOf(this.defval);
			this.tuomin = jn.has("tuomin") ? jn.get("tuomin").asText(null) : null;
			this.oname = jn.has("oname") ? jn.get("oname").asText(null) : null;
			this.fk = jn.has("fk") ? jn.get("fk").asText(null) : null;
			this.cfk = jn.has("cfk") && !jn.get("cfk").isNull() ? Tool.Json.readValue(jn.get("cfk"), CFK.class) : null;
			this.encrypt = jn.has("encrypt") && !jn.get("encrypt").isNull() ? jn.get("encrypt").asBoolean() : null;
			this.formatter = jn.has("formatter") ? jn.get("formatter").asText(null) : null;
			this.befrom = befrom(jn.has("befrom") ? jn.get("befrom").asText(null) : null);
		}

		/**
		 * Parses "field[:func]" or "field[:num]", with ":" or "|": "mobile:md5" hashes the source,
		 * "code:4" keeps its last 4 characters and "code:-3" its first 3, so "abcdef12" gives
		 * "ef12" and "abc". Without a second part num is 0, which keeps the value whole.
		 */
		private Befrom befrom(String text) {
			if (Tool.Format.isEmpty(text)) {
				return null;
			}
			Befrom befrom = new Befrom();
			String[] tmp = text.split(":|\\|");
			String name = tmp[0].trim();
			befrom.field = name;
			String val = tmp.length > 1 ? tmp[1].trim() : "0";
			if ("md5".equalsIgnoreCase(val) || "sha1".equalsIgnoreCase(val)) {
				befrom.func = val.toLowerCase();
			} else {
				befrom.num = Tool.Format.strToInt(val);
			}
			return befrom;
		}

		/**
		 * Arrays are returned as they are and numbers wrapped; other values are split by
		 * Format.strToStrArr and each part converted with toValue. Null stays null.
		 */
		public Object[] toArrayValue(Object value) {
			if (value == null) {
				return null;
			}

			if (value instanceof Object[]) {
				return (Object[]) value;
			} else if (value instanceof Number) {
				return new Object[] { value };
			} else {
				String[] arr = Format.strToStrArr(value.toString());
				Object[] vs = new Object[arr.length];
				for (int i = 0; i < arr.length; i++) {
					vs[i] = toValue(arr[i]);
				}
				return vs;
			}
		}

		private Object getValue(RequestParam maps) {
			return getValue(maps, false);
		}

		/**
		 * Binary fields take the bytes of the first uploaded file. Otherwise nodef with a present
		 * parameter uses the raw request text, else QTool.getDefval applies defaults. Keys and
		 * LONG fields may hold lists and return an array, or its single element; other types go
		 * through toValue.
		 */
		public Object getValue(RequestParam maps, boolean nodef) {
			// 二进制字段
			if (qtype != null && qtype.equals(QEnum.QType.BYTES)) {
				List<FileItem> fileItems = maps.getFileItems(this.name);
				if (fileItems != null && !fileItems.isEmpty()) {
					FileItem fi = fileItems.get(0);
					return Tool.inputStream2Byte(fi.getInputStream());
				}
			}
			Object value = (nodef && maps.has(this.name)) ? maps.asText(this.name)
					: QTool.getDefval(maps, this.name, qtype, this.defval);
			if (pk) {
				Object[] arr = toArrayValue(value);
				return arr == null ? null : (arr.length == 1 ? arr[0] : arr);
			} else if (QEnum.QType.LONG.equals(qtype)) {
				Object[] arr = toArrayValue(value);
				return arr == null ? null : (arr.length == 1 ? arr[0] : arr);
			} else {
				return toValue(value);
			}
		}

		public boolean isNumber() {
			if (qtype != null && qtype.isNumber()) {
				return true;
			}
			return false;
		}

		/**
		 * Brackets give range operators: "[10,20)" becomes "name>=? AND name<?" with 10 and 20
		 * bound. One value gives "name=?", any other count an IN list.
		 */
		public StringBuilder toSql(String value, List<Object> params) {
			StringBuilder swhere = new StringBuilder();
			String sop = value.startsWith("[") ? ">=" : value.startsWith("(") ? ">" : null;
			String eop = value.endsWith("]") ? "<=" : value.endsWith(")") ? "<" : null;
			value = value.substring((sop == null ? 0 : 1), (eop == null ? value.length() : value.length() - 1));
			Object[] vs = toArrayValue(value);
			swhere.append(swhere.length() > 0 ? " AND " : " ");
			if (vs.length == 1) {
				swhere.append(this.name).append("=?");
				params.add(vs[0]);
			} else if (vs.length == 2 && sop != null && eop != null) {
				swhere.append(this.name).append(sop).append("?").append(" AND ").append(this.name).append(eop)
						.append("?");
				params.add(vs[0]);
				params.add(vs[1]);
			} else {// 多个元素
				String sv = "";
				for (int i = 0; i < vs.length; i++) {
					sv = new StringBuilder().append(sv).append(i > 0 ? "," : "").append("?").toString();
					params.add(vs[i]);
				}
				swhere.append(this.name).append(" IN(").append(sv).append(")");
			}
			return swhere;
		}

		/**
		 * A value with a type is converted by QTool.toValue and, for CHARACTER fields with encrypt
		 * set, encoded. A null value on a numeric type yields zero and on BOOLEAN the default
		 * parsed as boolean; anything else is returned as is.
		 */
		public Object toValue(Object value) {
			if (value != null && qtype != null) {
				if (qtype == null) {
					return value;
				}
				Object value2 = QTool.toValue(value, qtype);
				if (encrypt != null && qtype.equals(QEnum.QType.CHARACTER)) {
					if (encrypt) {
						return Tool.Encrypt.encodeEx(value2.toString());
					} else {
						return Tool.Encrypt.encode(value2.toString());
					}
				}
				return value2;
			}
			if (qtype != null) {
				switch (qtype) {
				case INTEGER:
				case LONG:
					return 0;
				case FLOAT:
					return 0f;
				case DOUBLE:
					return 0D;
				case BOOLEAN:
					return Format.strToBoolean(defval);
				default:
					break;
				}
			}
			return value;
		}

		protected StringBuffer toWhere(String value, List<Object> sqlParams, String prefix) {
			return toWhere(value, sqlParams, prefix, false);
		}

		/**
		 * Turns one request value into a condition on prefix.column, appending its bind values to
		 * sqlParams in order. A leading "!" negates. null gives "is null", "" and "''" compare
		 * with an empty string, and two double quotes give "is null"; bit and byte types test a
		 * mask as "col&n>0".
		 */
		protected StringBuffer toWhere(String value, List<Object> sqlParams, String prefix, boolean isAggr) {
			boolean noeq = value != null && (value.indexOf("!") == 0);
			if (noeq) {
				value = value.substring(1);
			}

			if (Format.noEmpty(prefix) && !prefix.endsWith(".")) {
				prefix = new StringBuilder().append(prefix).append(".").toString();
			}

			StringBuffer sb = new StringBuffer();
			if (value == null) {
				if (noeq) {
					sb.append(prefix).append(toDBKeyName(this.name)).append(" is not null ");
				} else {
					sb.append(prefix).append(toDBKeyName(this.name)).append(" is null ");
				}
			} else if ("".equals(value)) {
				if (noeq) {
					sb.append(prefix).append(toDBKeyName(this.name)).append("!=''");
				} else {
					sb.append(prefix).append(toDBKeyName(this.name)).append("=''");
				}
			} else if ("''".equals(value)) {
				sb.append(prefix).append(toDBKeyName(this.name)).append(noeq ? "!=''" : "=''");
			} else if ("\"\"".equals(value)) {
				sb.append(prefix).append(toDBKeyName(this.name)).append(noeq ? " is not null " : " is null ");
			} else if (qtype != null && qtype.isBytes()) {
				long bvalue = Tool.Format.strToLong(value);
				if (noeq) {
					sb.append(" NOT ").append(prefix).append(toDBKeyName(this.name)).append("&").append(bvalue)
							.append(">0");
				} else {
					sb.append(prefix).append(toDBKeyName(this.name)).append("&").append(bvalue).append(">0");
				}
			} else if (QEnum.QType.BIT.equals(qtype)) {
				Bit bit = Bit.parseBit(value);
				if (noeq) {
					sb.append(" NOT ").append(prefix).append(toDBKeyName(this.name)).append("&").append(bit.intValue())
							.append(">0");
				} else {
					sb.append(prefix).append(toDBKeyName(this.name)).append("&").append(bit.intValue()).append(">0");
				}
			} else {
				String tmpVal = value.toString();
				// A leading "[", "(", ">=", ">", "<=" or "<" and a trailing "]" or ")" choose
				// range operators; with both, one character is cut from each end, with only a
				// leading one, the operator text is cut.
				String sop = tmpVal.startsWith("[") ? ">=" : tmpVal.startsWith("(") ? ">"
						: tmpVal.startsWith(">=") ? ">="
								: tmpVal.startsWith(">") ? ">" : tmpVal.startsWith("<=") ? "<="
										: tmpVal.startsWith("<") ? "<" : null;
				String eop = tmpVal.endsWith("]") ? "<=" : tmpVal.endsWith(")") ? "<" : null;
				if (sop != null && eop != null) {
					tmpVal = tmpVal.substring((sop == null ? 0 : 1),
							(eop == null ? tmpVal.length() : tmpVal.length() - 1));
				} else if (sop != null) {
					tmpVal = tmpVal.substring(sop.length());
				}

				Object[] values = null;
				// For datetime fields, an operator with one value of at least 10 characters is
				// used as a single point; otherwise QTool.toInterval turns the text into an
				// interval, and two resulting values become an inclusive range with >= and <=.
				if (qtype != null && qtype.isDatetime()) {
					if ((sop != null || eop != null)
							&& (tmpVal.length() >= 10 && tmpVal.indexOf(",") < 0)) {
						values = new Object[] { toValue(tmpVal) };
					} else {
						if (!isAggr) {
							tmpVal = QTool.toInterval(tmpVal);
							values = toArrayValue(tmpVal);
							if (values.length == 2) {
								eop = "<=";
								sop = ">=";
							}
						} else {
							// In aggregates, weekday, day-of-month and PTN_AGGR_KEY markers
							// compare a formatted part of the date, built by this datasource's
							// DateFunc, with the value: Chinese weekday numerals become digits
							// ("天" and "日" give 7) and days are padded, "5" to "05". The bare
							// texts yd, md, wd and hh skip the interval conversion.
							Matcher m;
							if ((m = Dater.PTN_WEEKDAY_KEY.matcher(tmpVal)).find()) {
								String weekday = m.group(2).replace("一", "1").replace("二", "2").replace("三", "3")
										.replace("四", "4").replace("五", "5").replace("六", "6").replace("天", "7")
										.replace("日", "7");
								DateFunc df = DateFunc.getDateFunc(datasource);
								String format = df.dateFormat(new StringBuilder().append(prefix).append(name).toString(),
										"E");
								sb.append(noeq ? " NOT" : "").append(format).append("=?");
								sqlParams.add(weekday);
								return sb;
							} else if ((m = Dater.PTN_DAY_OF_MONTH_KEY.matcher(tmpVal)).find()) {
								String day = "0" + m.group(1);
								day = day.substring(day.length() - 2);
								DateFunc df = DateFunc.getDateFunc(datasource);
								String format = df.dateFormat(new StringBuilder().append(prefix).append(name).toString(),
										"DD");
								sb.append(noeq ? " NOT" : "").append(format).append("=?");
								sqlParams.add(day);
								return sb;
							} else if ((m = Dater.PTN_AGGR_KEY.matcher(tmpVal)).find()) {
								String aggr = m.group(1);
								String val = m.group(2);
								DateFunc df = DateFunc.getDateFunc(datasource);
								String format = df.dateFormat(new StringBuilder().append(prefix).append(name).toString(),
										aggr);
								sb.append(noeq ? " NOT" : "").append(format).append("=?");
								sqlParams.add(val);
								return sb;
							} else if (!"yd".equals(tmpVal) && !"md".equals(tmpVal) && !"wd".equals(tmpVal)
									&& !"hh".equals(tmpVal)) {
								tmpVal = QTool.toInterval(tmpVal);
								values = toArrayValue(tmpVal);
								if (values.length == 2) {
									eop = "<=";
									sop = ">=";
								}
							}
						}
					}
				}

				if (values == null) {
					values = toArrayValue(tmpVal);
				}

				if (values.length == 1) {
					if (QEnum.QType.CHARACTER.equals(qtype) && values[0] != null) {
						String tmpv = values[0].toString();
						// The search text is hashed like the column's befrom md5 or sha1 value, so
						// it can match stored digests.
						if (this.befrom != null) {
							tmpv = "md5".equals(this.befrom.func) ? Tool.MD5.encode(tmpv)
									: "sha1".equals(this.befrom.func) ? Tool.MD5.sha1(tmpv) : tmpv;
						}
						// Text with a leading or trailing "%" is matched with LIKE, as is text
						// with "*", each "*" becoming "%": "zh*ng" gives "zh%ng".
						if (tmpv.startsWith("%") || tmpv.endsWith("%")) {
							sb.append(prefix).append(toDBKeyName(this.name)).append(noeq ? " NOT" : "")
									.append(" LIKE ?");
							sqlParams.add(tmpv);
						} else if (tmpv.indexOf("*") >= 0) {
							sb.append(prefix).append(toDBKeyName(this.name)).append(noeq ? " NOT" : "")
									.append(" LIKE ?");
							sqlParams.add(tmpv.replace("*", "%"));
						} else {
							// With both range operators but a single value, text ending in a comma
							// picks the lower operator: "[10,]" leaves "10," and gives ">=?";
							// otherwise the upper operator is used.
							if (sop != null && eop != null) {
								if (tmpVal.endsWith(",")) {
									sb.append(noeq ? " NOT " : "").append(prefix).append(toDBKeyName(this.name))
											.append(new StringBuilder().append(sop).append("?").toString());
								} else {
									sb.append(noeq ? " NOT " : "").append(prefix).append(toDBKeyName(this.name))
											.append(new StringBuilder().append(eop).append("?").toString());
								}
							} else if (sop != null) {
								sb.append(noeq ? " NOT " : "").append(prefix).append(toDBKeyName(this.name))
										.append(new StringBuilder().append(sop).append("?").toString());
							} else {
								sb.append(prefix).append(toDBKeyName(this.name)).append(noeq ? "!=" : "=").append("?");
							}
							sqlParams.add(tmpv);
						}
					} else {
						if (sop != null && eop != null) {
							if (tmpVal.endsWith(",")) {
								sb.append(noeq ? " NOT " : "").append(prefix).append(toDBKeyName(this.name))
										.append(new StringBuilder().append(sop).append("?").toString());
							} else {
								sb.append(noeq ? " NOT " : "").append(prefix).append(toDBKeyName(this.name))
										.append(new StringBuilder().append(eop).append("?").toString());
							}
						} else if (sop != null) {
							sb.append(noeq ? " NOT " : "").append(prefix).append(toDBKeyName(this.name))
									.append(new StringBuilder().append(sop).append("?").toString());
						} else {
							sb.append(prefix).append(toDBKeyName(this.name)).append(noeq ? "!=" : "=").append("?");
						}
						sqlParams.add(values[0]);
					}
				} else if (values.length > 1) {
					// Two or more values with both operators bind the first two as lower and upper
					// bound, wrapped in NOT (...) when negated; without both, all values go into
					// an IN list.
					if (sop != null && eop != null) {// 范围 >, ≥, <, ≤
						sb.append(noeq ? " NOT (" : "");
						sb.append(prefix).append(toDBKeyName(this.name)).append(sop == null ? ">" : sop).append("?")
								.append(" AND ").append(prefix).append(toDBKeyName(this.name)).append(eop == null ? "<=" : eop)
								.append("?");
						sb.append(noeq ? ")" : "");
						sqlParams.add(values[0]);
						sqlParams.add(values[1]);
					} else {
						sb.append(prefix).append(toDBKeyName(this.name)).append(noeq ? " not " : "").append(" in(");
						for (int i = 0; i < values.length; i++) {
							if (i > 0) {
								sb.append(",");
							}
							sb.append("?");
							sqlParams.add(values[i]);
						}
						sb.append(")");
					}
				}
			}

			return sb;
		}
	}

	/**
	 * Split rule: names the column whose value picks the physical table and computes the suffix
	 * added to the table name after joinChar.
	 */
	public class QSplit {
		private String variable;
		public final String rule;// 分表规则
		public final String name;// 分表字段
		public final QEnum.QType type;// 分表字段类型
		public final String joinChar;// 分割后的连接字符
		public final QField qfield;

		/**
		 * Built from BTable settings; the column must exist. A datetime split column without
		 * default gets "now", so an insert without that value still has one to pick the table.
		 */
		private QSplit(String columnName, String rule, String joinChar) {
			this.name = columnName;
			this.rule = rule;
			this.qfield = QTable.this.getField(columnName);
			if (this.qfield == null) {
				throw new BeeException("用于分表的字段名【%s】不存在。", columnName);
			}
			this.type = qfield.qtype;

			if (Format.isEmpty(qfield.defval) && qfield.qtype.isDatetime()) {
				qfield.defval = "now";
			}
			this.joinChar = joinChar;
		}

		/**
		 * Built from "column|type|rule"; a datetime column always gets the "now" default, the type
		 * comes from the column, else the second part, else CHARACTER, and a null join character
		 * becomes "".
		 */
		private QSplit(String variable, String joinChar) {
			this.variable = variable.trim();
			String[] arr = this.variable.split("\\|");
			this.name = arr[0];
			this.qfield = QTable.this.getField(this.name);
			if (this.qfield != null && qfield.qtype.isDatetime()) {
				qfield.defval = "now";
			}
			this.type = this.qfield != null ? this.qfield.qtype
					: arr.length > 1 ? QEnum.QType.nameOf(arr[1]) : QEnum.QType.CHARACTER;
			this.rule = arr.length > 2 ? arr[2] : null;
			this.joinChar = joinChar == null ? "" : joinChar;
		}

		/**
		 * Empty input gives "" and no rule returns the value unchanged. Datetime values are
		 * formatted with the rule as date pattern. Other types are bucketed: the rule is the
		 * bucket count (10 if not numeric), the result 1-based and padded to the rule's length;
		 * for FLOAT with rule "16", 37.5 gives 37%16+1=6, "06". Non-float values use the absolute
		 * hashCode.
		 */
		public String toValue(String value) {
			String val = "";
			if (Format.isEmpty(value)) {
				return val;
			}
			if (this.rule == null) {
				return value;// 连接字符由调用方加上
			}
			if (type.equals(QEnum.QType.FLOAT)) {
				double v = Format.strToDouble(value);
				int r = Format.strToInt(rule, 10);
				val = "000000" + ((int) v % r + 1);
			} else if (type.isDatetime()) {
				Timestamp t = Format.strToDate(value);
				String v = DateUtil.formatDate(t, rule);
				val = v;
			} else {
				int r = Format.strToInt(rule, 10);
				val = "000000" + (Math.abs(value.hashCode()) % r + 1);
			} // 其他字段类型转换成hash值
			val = type.isDatetime() ? val : val.substring(val.length() - rule.length());
			return val;
		}

		/**
		 * 按请求数据计算分表值
		 */
		public VSplit toVSplit(RequestParam maps) {
			return new VSplit(toValue(maps));
		}

		/**
		 * A datetime column in the request yields every suffix in range: one value is widened by
		 * Dater.getBetween, both ends formatted and each number between kept when valid for the
		 * rule, so with "yyyyMM" a range across a year end skips 13 to 99 and 00. A comma list
		 * formats each part; each suffix carries joinChar.
		 */
		private String toValue(RequestParam maps) {
			if (qfield != null && qfield.qtype.isDatetime() && maps.has(qfield.name)) {
				Set<String> names = new HashSet<>();
				String[] arr = maps.asText(qfield.name).split(",");
				if (arr.length == 1) {
					Dater.Between between = Dater.getBetween(maps.asText(qfield.name));
					String val1 = toValue(between.start + "");
					String val2 = toValue(between.end + "");
					long l1 = Tool.Format.strToLong(val1);
					long l2 = Tool.Format.strToLong(val2);
					for (long l = l1; l <= l2; l++) {
						if (this.rule == null || isValidSuffix(String.valueOf(l))) {
							names.add(new StringBuilder().append(this.joinChar).append(l).toString());
						}
					}
				} else {
					for (String part : arr) {
						String val = toValue(part);
						names.add(new StringBuilder().append(this.joinChar).append(val).toString());
					}
				}
				return Tool.Format.setToStr(names);
			} else {
				// Otherwise a single suffix comes from the column's value with defaults applied,
				// or from the request parameter or the current request by name.
				String value = qfield != null ? qfield.getValue(maps).toString()
						: Tool.Value.toSingle(maps.asText(name), Bee.getRequestParam().asText(name));
				return new StringBuilder().append(joinChar).append(toValue(value)).toString();
			}
		}

		/**
		 * Strict parse that must consume the whole text; a rule that is not a valid pattern lets
		 * every value through.
		 */
		private boolean isValidSuffix(String value) {
			try {
				SimpleDateFormat f = new SimpleDateFormat(this.rule);
				f.setLenient(false);
				ParsePosition pos = new ParsePosition(0);
				return f.parse(value, pos) != null && pos.getIndex() == value.length();
			} catch (IllegalArgumentException e) {
				return true;
			}
		}
	}

	/**
	 * 一次请求的分表值（含连接字符，多个值以逗号分隔）
	 */
	public static class VSplit {
		public final String value;

		VSplit(String value) {
			this.value = value;
		}
	}

	class Query extends Select {

		Query(RequestParam params) {
			super(params);
		}

		@Override
		QEnum.Func getFunc() {
			return QEnum.Func.QUERY;
		}

	}

	/**
	 * Single-record select, also the base of Query, Count and Aggregate; i numbers the join
	 * aliases t1, t2 and so on, and bm holds the latest alias.
	 */
	class Select extends TSql {

		int i = 1;
		String bm;

		Select(RequestParam params) {
			super(params);
		}

		@Override
		QEnum.Func getFunc() {
			return QEnum.Func.SELECT;
		}

		/**
		 * Query, Count and Aggregate go straight to the shared where logic; a single-record select
		 * needs a pk value or any one unique field, with the same plain-text pk check as Delete.
		 */
		@Override
		void initWhere() {
			if (this instanceof Query || this instanceof Count || this instanceof Aggregate) {
				super.initWhere();
				return;
			}
			boolean isSelect = true;
			if (QTable.this.pk != null && Format.noEmpty(params.asText(QTable.this.pk.name))) {
				// 主鍵加密
				if (BConfig.OutConst.isEncryptPK(QTable.this.pk.name) && params.original.has(QTable.this.pk.name)
						&& params.original.get(QTable.this.pk.name).equals(params.asText(QTable.this.pk.name))) {
					isSelect = false;
					Tool.Log.error("关键字段{}.{}不能明文传输", QTable.this.name, QTable.this.pk.name);
				}
			} else if (QTable.this.unique != null) {
				// 任一唯一键即可确定一条数据
				isSelect = false;
				for (QField field : QTable.this.unique) {
					if (params.has(field.name)) {
						isSelect = true;
						break;
					}
				}
				if (!isSelect) {
					Tool.Log.error("获取数据详情{}时主键与唯一键不能同时为空", QTable.this.name);
				}
			} else {
				isSelect = false;
				Tool.Log.error("获取{}数据详情时没有主键唯一键", QTable.this.name);
			}
			if (!isSelect) {
				throw new BeeException("非法获取数据！");
			}
			super.initWhere();
		}

		void initJoin() {
			initJoin(params, QTable.this, "a.");
		}

		/**
		 * Walks request params named after relations of table, where "@" before the name means
		 * LEFT JOIN with its conditions left to initWhere, and adds a TJoin for each link, parent
		 * or child relation whose table has a field among the param's keys. Conditions go into the
		 * ON clause with bind values on the TJoin, and object params recurse with the alias as
		 * prefix.
		 */
		void initJoin(RequestParam params, QTable table, String prefix) {
			if (table.relations == null || table.relations.size() == 0) {
				return;
			}
			Map<String, Object> preattrs = new HashMap<String, Object>();
			Set<String> steps = new HashSet<String>();
			params.forEachRequestParam((key, param) -> {
				String pname = key;
				if (key.startsWith("@")) {
					pname = pname.substring(1);
				}
				if (!table.relations.containsKey(pname)) {
					return;
				}
				Relation relation = table.relations.get(pname);
				Object object = relation.getObject();
				if (object instanceof QTable) {
					QTable tmpTB = (QTable) object;
					// A relation to another datasource cannot be joined: the related table is
					// queried first, its keys, or "__null__" when none, are put under the
					// relation's parent field, and the relation param is removed; both changes
					// wait until the walk ends so params are not changed while being iterated.
					if (!table.datasource.equals(tmpTB.datasource)) {
						Tool.Log.warn("{}.{}与{}.{}不在同一个库中，不能做关联查询", table.datasource, table.name, tmpTB.datasource,
								tmpTB.name);
						Precond precond = new Precond(tmpTB, param);
						preattrs.put(relation.getParentField(), Tool.Value.toSingle(precond.getPKs(), "__null__"));
						steps.add(pname);
						return;
					}
					// Related split tables are not joined.
					if (tmpTB.split != null) {
						return;
					}
				}

				// 处理左链接
				if (relation instanceof RLink) {
					// 判断名为pname的组织下是否有参数param中的字段
					RLink link = (RLink) relation;
					Iterator<String> fieldNames = param.getKeys().iterator();
					while (fieldNames.hasNext()) {
						String next = fieldNames.next();
						if (link.table.containsField(next)) {
							// A link relation needs its middle table joined once, on the table pk,
							// before the target joins the middle table on the target pk.
							Relation middle = table.getRelation(link.ltable);
							String lbm;
							if (join.containsKey(middle.getName())) {
								lbm = join.get(middle.getName()).alias;
							} else {
								lbm = new StringBuilder().append("t").append(i++).toString();
								TJoin tjoin = new TJoin();
								tjoin.name = middle.getName();
								tjoin.alias = lbm;
								tjoin.sjoin = key.startsWith("@") ? "LEFT JOIN" : "JOIN";
								tjoin.tbname = Utils.toTableName(link.ltable.name, datatype);
								tjoin.table = link.ltable;
								tjoin.where = new StringBuilder().append("on ").append(lbm).append(".").append(table.pk.name)
										.append("=").append(prefix).append(table.pk.name).toString();
								join.put(tjoin.name, tjoin);
							}
							bm = new StringBuilder().append("t").append(i++).toString();
							if (!join.containsKey(pname)) {
								TJoin tjoin = new TJoin();
								tjoin.name = pname;
								tjoin.alias = bm;
								tjoin.sjoin = key.startsWith("@") ? "LEFT JOIN" : "JOIN";
								tjoin.tbname = Utils.toTableName(link.table.name, datatype);
								tjoin.table = link.ltable;
								StringBuffer sb = new StringBuffer();
								if (!key.startsWith("@")) {
									param.forEach((cfield, node) -> {
										QField qfield = link.table.getField(cfield);
										if (qfield != null) {
											StringBuffer where = qfield.toWhere(node.asText(), tjoin.params, bm);
											sb.append(" AND ").append(where);
										}
									});
								}
								tjoin.where = new StringBuilder().append("on ").append(bm).append(".")
										.append(link.table.pk.name).append("=").append(lbm).append(".")
										.append(link.table.pk.name).append(sb.toString()).toString();
								join.put(tjoin.name, tjoin);
							}
							break;
						}
					}
				}
				// 处理父表、子表对象关联。
				else if (relation instanceof RParent) {
					RParent parent = (RParent) relation;
					Iterator<String> fieldNames = param.getKeys().iterator();
					while (fieldNames.hasNext()) {
						String next = fieldNames.next();
						if (parent.table.containsField(next) && !join.containsKey(parent.getName())) {
							bm = new StringBuilder().append("t").append(i++).toString();
							TJoin tjoin = new TJoin();
							tjoin.name = relation.getName();
							tjoin.alias = bm;
							tjoin.sjoin = key.startsWith("@") ? "LEFT JOIN" : "JOIN";
							tjoin.tbname = Utils.toTableName(parent.table.name, datatype);
							tjoin.table = parent.table;
							StringBuffer sb = new StringBuffer();
							if (!key.startsWith("@")) {
								param.forEach((cfield, node) -> {
									QField qfield = parent.table.getField(cfield);
									if (qfield != null) {
										StringBuffer where = qfield.toWhere(node.asText(), tjoin.params, bm);
										sb.append(" AND ").append(where);
									}
								});
							}
							tjoin.where = new StringBuilder().append("on ").append(bm).append(".")
									.append(parent.table.pk.name).append("=").append(prefix).append(parent.table.pk.name)
									.append(sb).toString();
							join.put(tjoin.name, tjoin);
							break;
						}
					}
				} else if (relation instanceof RChildren) {
					RChildren rlt = (RChildren) relation;
					Iterator<String> fieldNames = param.getKeys().iterator();
					while (fieldNames.hasNext()) {
						String next = fieldNames.next();
						if (rlt.table.containsField(next) && !join.containsKey(rlt.getName())) {
							bm = new StringBuilder().append("t").append(i++).toString();
							TJoin tjoin = new TJoin();
							tjoin.name = relation.getName();
							tjoin.alias = bm;
							tjoin.sjoin = key.startsWith("@") ? "LEFT JOIN" : "JOIN";
							tjoin.tbname = Utils.toTableName(rlt.table.name, datatype);
							tjoin.table = rlt.table;
							StringBuffer sb = new StringBuffer();
							if (!key.startsWith("@")) {
								param.forEach((cfield, node) -> {
									QField qfield = rlt.table.getField(cfield);
									if (qfield != null) {
										StringBuffer where = qfield.toWhere(node.asText(), tjoin.params, bm);
										sb.append(" AND ").append(where);
									}
								});
							}
							tjoin.where = new StringBuilder().append("on ").append(bm).append(".").append(table.pk.name)
									.append("=").append(prefix).append(table.pk.name).append(sb).toString();
							join.put(tjoin.name, tjoin);
							break;
						}
					}
				}
				if (object instanceof QTable) {
					QTable ctable = (QTable) object;
					// 检查是否需要查询下一级关联
					if (param.isObject()) {
						// If no alias was assigned yet, a fresh one serves as prefix for the
						// nested level.
						String cbm = this.bm;
						if (cbm == null) {
							cbm = new StringBuilder().append("t").append(i++).toString();
						}
						initJoin(param, ctable, new StringBuilder().append(cbm).append(".").toString());
					}
				}
			});

			preattrs.forEach((k, v) -> {
				this.params.put(k, v);
			});
			preattrs.clear();

			steps.forEach((k) -> {
				this.params.remove(k);
			});
			steps.clear();
		}

		void initFields1() {
			StringBuffer sbFields = new StringBuffer();
			String tmpFields = params.has(new StringBuilder().append(QTable.this.sqlmapId).append(".fields").toString())
					? params.asText(new StringBuilder().append(QTable.this.sqlmapId).append(".fields").toString())
					: params.asText("fields");
			if (Format.noEmpty(tmpFields)) {
				mfields = QTool.toFields(tmpFields, QTable.this);
				for (Map.Entry<String, QTool.OField> entry : mfields.entrySet()) {
					String oname = entry.getKey();
					QTool.OField ofield = entry.getValue();
					if (ofield.dics != null && ofield.dics.size() > 0) {
						if (vconfig.dics == null) {
							vconfig.dics = new HashMap<>();
						}
						vconfig.dics.putAll(ofield.dics);
					}
					if (sbFields.length() > 0 && ofield.isJoin) {
						sbFields.append(",");
					}
					if (oname == null) {
						sbFields.append(ofield.getFields());
					} else if (ofield.rel == null || !join.containsKey(ofield.rel.getName())) {
						continue;
					} else {
						ofield.setPrefix(join.get(ofield.rel.getName()).alias);
						sbFields.append(ofield.getFields());
					}
				}
			}

		}

		/**
		 * Collects request params matching QTool.AGG_PATTERN whose field has a relation prefix
		 * such as "rel.field", grouped by the relation's parent field; for non-link relations the
		 * prefix is removed from the expression. Each group becomes a QTool.Aggregate over a copy
		 * of the params with "fields" set to the parent field, on the link table for RLink and the
		 * related table otherwise.
		 */
		private void initAggregate() {
			Map<String, Map<String, String>> fieldAggrs = new HashMap<>();
			Map<String, Relation> rels = new HashMap<>();
			params.forEachString((name, args) -> {
				Matcher matcher = QTool.AGG_PATTERN.matcher(args);
				if (matcher.find()) {
					String val = matcher.group(2);
					String[] arr = val.split(";")[0].split("=");
					String[] farr = arr[0].split("\\.");
					String rel = farr.length > 1 ? farr[0] : null;
					Relation relation = null;
					if (Tool.Format.isEmpty(rel) || (relation = QTable.this.getRelation(rel)) == null) {
						return;
					}
					String parentField = relation.getParentField();
					if (!rels.containsKey(parentField)) {
						rels.put(parentField, relation);
					}
					Map<String, String> aggrs = fieldAggrs.get(parentField);
					if (aggrs == null) {
						aggrs = new HashMap<>();
					}
					String group = matcher.group().replace(" ", "");
					if (!(relation instanceof RLink)) {
						aggrs.put(name, group.replace(new StringBuilder().append("(").append(rel).append(".").toString(), "(")
								.replace(new StringBuilder().append(",").append(rel).append(".").toString(), ","));
					} else {
						aggrs.put(name, group);
					}
					if (!fieldAggrs.containsKey(parentField)) {
						fieldAggrs.put(parentField, aggrs);
					}
				}
			});

			Map<String, QTool.Aggregate> aggregates = new HashMap<>();

			fieldAggrs.forEach((k, m) -> {
				RequestParam param = params.cloneNew();
				param.put("fields", k);
				m.forEach((a, v) -> {
					param.put(a, v);
				});
				Relation r = rels.get(k);
				if (r instanceof RLink) {
					RLink rl = (RLink) r;
					QTool.Aggregate aggr = new QTool.Aggregate(rl.ltable, param);
					aggregates.put(k, aggr);
				} else {
					QTool.Aggregate aggr = new QTool.Aggregate((QTable) rels.get(k).getObject(), param);
					aggregates.put(k, aggr);
				}
			});

			this.aggregates = aggregates;
		}

		/**
		 * Joins and aggregates are set up first so field prefixes can use join aliases. Fields
		 * come from "<sqlmapId>.fields" or "fields": main-table fields get prefix "a", related
		 * fields reuse or create joins, and non-join fields with sub-relations set up separate
		 * queries. Without a list it selects "a.*" and, for QUERY and SELECT, loads each field's
		 * dictionary: "$" names through Dict, others parsed as JSON, else the raw text.
		 */
		@Override
		void initFields() {
			initJoin();
			initAggregate();

			StringBuffer sbFields = new StringBuffer();
			String tmpFields = params.has(new StringBuilder().append(QTable.this.sqlmapId).append(".fields").toString())
					? params.asText(new StringBuilder().append(QTable.this.sqlmapId).append(".fields").toString())
					: params.asText("fields");
			if (Format.noEmpty(tmpFields)) {
				mfields = QTool.toFields(tmpFields, QTable.this);
				String oname;
				QTool.OField ofield;
				for (Map.Entry<String, QTool.OField> entry : mfields.entrySet()) {
					oname = entry.getKey();
					ofield = entry.getValue();
					if (ofield.dics != null && ofield.dics.size() > 0) {
						if (vconfig.dics == null) {
							vconfig.dics = new HashMap<>();
						}
						vconfig.dics.putAll(ofield.dics);
					}
					if (sbFields.length() > 0 && ofield.isJoin) {
						sbFields.append(",");
					}
					if (oname == null) {
						ofield.setPrefix("a");
						sbFields.append(ofield.getFields());
					} else if (ofield.rel != null && join.containsKey(ofield.rel.getName()) && ofield.isJoin) {
						ofield.setPrefix(join.get(ofield.rel.getName()).alias);
						sbFields.append(ofield.getFields());
					} else if (!join.containsKey(ofield.group)) {
						if (ofield.isJoin) {
							if (ofield.rel != null && ofield.rel instanceof RLink) {
								RLink link = (RLink) ofield.rel;
								Relation middle = QTable.this.getRelation(link.ltable);
								String lbm;
								if (join.containsKey(middle.getName())) {
									lbm = join.get(middle.getName()).alias;
								} else {
									lbm = new StringBuilder().append("t").append(i++).toString();
									TJoin tjoin = new TJoin();
									tjoin.name = middle.getName();
									tjoin.alias = lbm;
									tjoin.sjoin = "JOIN";
									// 此处标注分表信息如何屏蔽？
									tjoin.tbname = Utils.toTableName(link.ltable.name, datatype);
									tjoin.where = new StringBuilder().append("on ").append(lbm).append(".")
											.append(QTable.this.pk.name).append("=a.").append(QTable.this.pk.name).toString();
									tjoin.table = link.ltable;
									join.put(tjoin.name, tjoin);
								}
								String bm = new StringBuilder().append("t").append(i++).toString();
								ofield.setPrefix(bm);
								sbFields.append(ofield.getFields());
								TJoin tjoin = new TJoin();
								tjoin.name = ofield.group;
								tjoin.alias = bm;
								tjoin.sjoin = "JOIN";
								tjoin.tbname = Utils.toTableName(link.table.name, datatype);
								tjoin.where = new StringBuilder().append("on ").append(bm).append(".")
										.append(link.table.pk.name).append("=").append(lbm).append(".")
										.append(link.table.pk.name).toString();
								tjoin.table = link.ltable;
								join.put(tjoin.name, tjoin);
							} else {
								String bm = new StringBuilder().append("t").append(i++).toString();
								ofield.setPrefix(bm);
								sbFields.append(ofield.getFields());
								TJoin tjoin = new TJoin();
								tjoin.name = ofield.group;
								tjoin.alias = bm;
								tjoin.sjoin = "LEFT JOIN";
								tjoin.tbname = ofield.tbname;
								// Tree fields join the parent row on a.parent_id, child fields
								// join on the relation's parent field, and other fields join the
								// related table's pk on fk.
								if (ofield.rel instanceof RTree) {
									tjoin.where = new StringBuilder().append("ON ").append(bm).append(".").append(ofield.fk)
											.append("=a.parent_id").toString();
								} else if (ofield.rel instanceof RChildren) {
									tjoin.where = new StringBuilder().append("ON ").append(bm).append(".").append(ofield.fk)
											.append("=a.").append(ofield.rel.getParentField()).toString();
								} else {
									tjoin.where = new StringBuilder().append("ON ").append(bm).append(".")
											.append(ofield.table.pk.name).append("=a.").append(ofield.fk).toString();
								}
								tjoin.table = ofield.table;
								join.put(tjoin.name, tjoin);
							}
						}
					} else {
						String bm = join.get(ofield.group).alias;
						ofield.setPrefix(bm);
						if (ofield.isJoin) {
							sbFields.append(ofield.getFields());
						}
					}
					if (ofield.isJoin) {
						continue;
					}
					Map<String, QTool.RField> relation = ofield.getRFields();
					if (relation != null) {
						for (QTool.RField rfield : relation.values()) {
							Relation crelation = rfield.field.getRelation();
							String cpagesizeName = new StringBuilder().append(crelation.getName()).append(".pagesize")
									.toString();
							// Sub-relation queries default to 20 rows for link and child relations
							// unless the request sets "<name>.pagesize"; other relations are set
							// to 1.
							if (crelation instanceof RLink || crelation instanceof RChildren) {
								if (!vconfig.data.has(cpagesizeName)) {
									vconfig.data.put(cpagesizeName, 20);
								}
							} else {
								vconfig.data.put(cpagesizeName, 1);
							}
							QTool.OField rofield = rfield.field;
							String fields = rofield.getFields();
							if (Format.noEmpty(fields)) {
								vconfig.data.put(
										new StringBuilder().append(crelation.getName()).append(".fields").toString(), fields);
							}
							if (rofield.isMerge) {
								vconfig.data.put(
										new StringBuilder().append(crelation.getName()).append(".merge").toString(), true);
							}

							if (vconfig.relations == null) {
								vconfig.relations = new ArrayList<>();
							}
							String rlname = crelation.getName();
							// A tree relation is queried as a parent relation named "parent" on
							// parent_id.
							if (crelation instanceof RTree) {
								RParent parent = new RParent("parent_id", (QTable) crelation.getObject(), "parent");
								vconfig.relations.add(parent);
							} else {
								vconfig.relations.add(crelation);
							}

							StringBuffer sb = new StringBuffer();
							sb.append(rfield.field.getFields());
							if (crelation instanceof RLink) {
								sb.append(sb.length() > 0 ? "," : "").append(QTable.this.pk.name);
							}
							if (rfield.field.isJoin) {
								vconfig.data.put(new StringBuilder().append(rlname).append(".fields").toString(),
										sb.toString());
							}
						}
					}
				}
			} else {
				sbFields.append("a.*");
				if (QEnum.Func.QUERY.equals(this.getFunc()) || QEnum.Func.SELECT.equals(this.getFunc())) {
					if (vconfig.dics == null) {
						vconfig.dics = new HashMap<>();
					}
					for (QField f : QTable.this.fields.values()) {
						if (Tool.Format.noEmpty(f.dic)) {
							if (f.dic.startsWith("$")) {
								Dict dict = Dict.get(f.dic);
								vconfig.dics.put(f.name, dict != null ? dict.toMap() : f.dic);
							} else {
								JsonNode jdic = Tool.Json.readTree(f.dic);
								vconfig.dics.put(f.name, (jdic != null) ? jdic : f.dic);
							}
						}
					}
				}
			}
			boolean distinct = params.asBoolean("distinct");
			this.sql = this.sql.replace("#distinct#", distinct ? "distinct" : "");
			this.sql = this.sql.replace("#fields#", sbFields);
			// The count query always counts the pk, or 1 for a table without pk.
			this.countSql = this.countSql.replace("#fields#",
					new StringBuilder().append(" count(").append(QTable.this.pk != null ? QTable.this.pk.name : 1)
							.append(") ").toString());
			sbFields.setLength(0);
			sbFields = null;
		}
	}

	/**
	 * One JOIN clause; toString renders "sjoin tbname alias where", such as "LEFT JOIN dept t1 on
	 * t1.id=a.id", and params holds the bind values of its ON conditions.
	 */
	static class TJoin {
		String name;
		String tbname;
		String alias;
		String sjoin;
		String where;
		QTable table;
		List<Object> params = new ArrayList<>();

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			try {
				sb.append(sjoin).append(" ").append(tbname).append(" ").append(alias).append(" ").append(where);
				return sb.toString();
			} finally {
				sb.setLength(0);
				sb = null;
			}

		}
	}

	/**
	 * Base of all statements: starts from the DatabaseSqls template for getFunc() and the resolved
	 * datasource type, and init fills the placeholders. sqlParams is the same list as
	 * vconfig.params, so bind values must be added in the order their "?" appear: SET, VALUES or
	 * select-list values, then join ON values, then WHERE values.
	 */
	abstract class TSql {

		String sql;

		String countSql;

		RequestParam params;

		Set<String> outFields;

		Set<String> links;

		List<Object> sqlParams = new ArrayList<>();

		Set<String> leftjoin1 = new HashSet<>();

		/**
		 * Insertion-ordered so joins render in creation order, which puts a middle table before
		 * the target that joins it.
		 */
		Map<String, TJoin> join = new LinkedHashMap<>();

		Map<String, Precond> preconds = new HashMap<>();

		VConfig vconfig = new VConfig();

		Map<String, QTool.OField> mfields;

		/**
		 * Stays null unless Select.initAggregate runs; build turns its entries into aggregate
		 * siblings.
		 */
		Map<String, QTool.Aggregate> aggregates = null;

		/**
		 * getFunc() is called here, in the superclass constructor, before subclass fields are
		 * assigned (see Aggregate). Only Query loads a count template, and every statement other
		 * than Update, Insert and Delete is marked SELECT.
		 */
		TSql(RequestParam params) {
			VConfig vconfig = this.vconfig;
			this.params = params;
			vconfig.data = params;
			this.vconfig.params = sqlParams;
			this.vconfig.cache = QTable.this.cache;
			this.vconfig.search = QTable.this.search;
			this.vconfig.table = QTable.this;
			this.vconfig.pk = QTable.this.pk != null ? QTable.this.pk.name : null;
			this.vconfig.path = QTable.this.uri.replaceAll("/|_", ".");
			this.vconfig.attrs = QTable.this.attrs;
			this.vconfig.qbean = QTable.this.qbean;
			this.vconfig.crud = (this instanceof Update) ? Sql.Crud.UPDATE
					: ((this instanceof Insert) ? Sql.Crud.INSERT
							: ((this instanceof Delete) ? Sql.Crud.DELETE : Sql.Crud.SELECT));
			String type = ConnectionPoolFactory.getDatabaseType(getDSName());
			this.sql = DatabaseSqls.getSql(type, getFunc().name());
			this.countSql = this instanceof Query ? DatabaseSqls.getSql(type, QEnum.Func.COUNT.name()) : "";
		}

		/**
		 * A brace-wrapped datasource is resolved per request by Sharder; any other name is used as
		 * is.
		 */
		private String getDSName() {
			if (QTable.this.datasource.startsWith("{") && QTable.this.datasource.endsWith("}")) {
				String dsName = Sharder.getDataSources(QTable.this.datasource, params);
				return dsName;
			}
			return QTable.this.datasource;
		}

		abstract QEnum.Func getFunc();

		/**
		 * Builds the SET list. Serial and pk fields are skipped, and unique fields too when no pk
		 * value is given, since they then identify the row. Defaults starting with "now" are
		 * always written. With "update_fields" only listed fields, or befrom fields whose source
		 * is present or listed (null when empty), are written; otherwise fields present in the
		 * request and befrom fields with a non-empty source. No columns leaves #values# with a
		 * warning.
		 */
		boolean initUpdate() {
			Object pkValue = QTable.this.pk != null ? QTable.this.pk.getValue(params) : null;
			StringBuilder sb = new StringBuilder();
			Set<String> upfields = params.has("update_fields") ? Format.strToSet(params.asText("update_fields")) : null;
			for (Map.Entry<String, QField> entry : QTable.this.fields.entrySet()) {
				String name = entry.getKey();
				QField field = entry.getValue();
				if (field.serial || field.pk
						|| (Format.isEmpty(pkValue) && QTable.this.unique != null && QTable.this.unique.contains(field))) {
					continue;
				}
				if (field.defval != null && field.defval.startsWith("now")) {
					Object value = field.getValue(params);
					sb.append(sb.length() == 0 ? "" : ",").append(toDBKeyName(name)).append("=").append("?");
					sqlParams.add(value);
				} else if (upfields != null && !upfields.isEmpty()) {
					if (Tool.Format.noEmpty(field.befrom)) {
						String value = params.asText(field.befrom.field);
						String sval;
						if (Format.isEmpty(value)) {
							if (!upfields.contains(field.befrom.field))
								continue;
							sval = null;
						} else {
							value = value.trim();
							if ("md5".equals(field.befrom.func)) {
								sval = Tool.MD5.encode(value);
							} else if ("sha1".equals(field.befrom.func)) {
								sval = Tool.MD5.sha1(value);
							} else {
								int length = field.befrom.num;
								sval = length == 0 ? value
										: length > 0 && value.length() > length ? value.substring(value.length() - length, value.length())
												: length < 0 && value.length() > -length ? value.substring(0, -length) : value;
							}
						}
						sb.append(sb.length() == 0 ? "" : ",").append(toDBKeyName(name)).append("=").append("?");
						sqlParams.add(sval);
					} else if (upfields.contains(name)) {
						Object value = field.getValue(params);
						sb.append(sb.length() == 0 ? "" : ",").append(toDBKeyName(name)).append("=").append("?");
						sqlParams.add(value);
					}
				} else if (params.has(name)) {
					Object value = field.getValue(params);
					sb.append(sb.length() == 0 ? "" : ",").append(toDBKeyName(name)).append("=").append("?");
					sqlParams.add(value);
				} else if (Tool.Format.noEmpty(field.befrom)) {
					String value = params.asText(field.befrom.field);
					if (Format.noEmpty(value)) {
						value = value.trim();
						String sval;
						if ("md5".equals(field.befrom.func)) {
							sval = Tool.MD5.encode(value);
						} else if ("sha1".equals(field.befrom.func)) {
							sval = Tool.MD5.sha1(value);
						} else {
							int length = field.befrom.num;
							sval = length == 0 ? value
									: length > 0 && value.length() > length ? value.substring(value.length() - length, value.length())
											: length < 0 && value.length() > -length ? value.substring(0, -length) : value;
						}
						sb.append(sb.length() == 0 ? "" : ",").append(toDBKeyName(name)).append("=").append("?");
						sqlParams.add(sval);
					}
				}
			}

			if (sb.length() == 0) {
				Tool.Log.warn("没有可更新的数据！");
			} else {
				this.sql = this.sql.replaceAll("#values#", sb.toString());
			}
			return true;

		}

		void initInsert() {
			if (params.isArray()) {
				initMoreInsert();
			} else {
				initOneInsert();
			}
		}

		/**
		 * For array input each element is merged into a copy of the params. The first element
		 * fixes the column list, a field becoming a column when it has a value after defaults and
		 * befrom; later elements give values for the same columns in the same order, so keys
		 * missing from the first element are not inserted. sqlParams holds one value list per row
		 * and pk values go to vconfig.ids.
		 */
		private final void initMoreInsert() {
			Set<String> insFields = new LinkedHashSet<>();
			params.forEach((k, obj) -> {
				if (obj instanceof JsonNode) {
					List<Object> oneParam = new LinkedList<>();
					RequestParam rp = params.cloneNew();
					rp.putAll(obj);
					if (insFields.size() == 0) {
						StringBuilder sb = new StringBuilder();
						String vals = "";
						for (Map.Entry<String, QField> entry : QTable.this.fields.entrySet()) {
							String name = entry.getKey();
							QField field = entry.getValue();
							if (field.serial) {
								continue;
							}
							Object sval;
							if (Tool.Format.noEmpty(field.befrom)) {
								String value = rp.asText(field.befrom.field);
								if (Format.isEmpty(value)) {
									sval = null;
								} else {
									value = value.trim();
									if ("md5".equals(field.befrom.func)) {
										sval = Tool.MD5.encode(value);
									} else if ("sha1".equals(field.befrom.func)) {
										sval = Tool.MD5.sha1(value);
									} else {
										int length = field.befrom.num;
										sval = length == 0 ? value
												: length > 0 && value.length() > length ? value.substring(value.length() - length, value.length())
														: length < 0 && value.length() > -length ? value.substring(0, -length) : value;
									}
								}
							} else {
								sval = field.getValue(rp);
							}
							if (Format.noEmpty(sval)) {
								rp.put(field.name, sval);
							}
							if (field.pk) {
								if (vconfig.ids == null) {
									vconfig.ids = new LinkedHashSet<>();
								}
								vconfig.ids.add(sval);
							}
							if (rp.has(name)) {
								insFields.add(name);
								sb.append(sb.length() == 0 ? "" : ",").append(toDBKeyName(name));
								oneParam.add(sval);
								vals = new StringBuilder().append(vals).append((vals.length() > 0 ? ",?" : "?")).toString();
							}
						}
						sqlParams.add(oneParam);
						sql = sql.replaceAll("#fields#", sb.toString()).replaceAll("#values#", vals);
					} else {
						for (String name : insFields) {
							QField field = QTable.this.fields.get(name);
							Object sval = Tool.Format.noEmpty(field.befrom) ? befromValue(field, rp) : field.getValue(rp);
							oneParam.add(sval);
							if (field.pk) {
								if (vconfig.ids == null) {
									vconfig.ids = new LinkedHashSet<>();
								}
								vconfig.ids.add(sval);
							}
						}
						sqlParams.add(oneParam);
					}

				}
			});
		}

		/**
		 * Same derivation as in Befrom: md5 or sha1 digest, or a tail or head of num characters;
		 * an empty source gives null.
		 */
		private Object befromValue(QField field, RequestParam rp) {
			String value = rp.asText(field.befrom.field);
			if (Format.isEmpty(value)) {
				return null;
			}
			value = value.trim();
			if ("md5".equals(field.befrom.func)) {
				return Tool.MD5.encode(value);
			} else if ("sha1".equals(field.befrom.func)) {
				return Tool.MD5.sha1(value);
			}
			int length = field.befrom.num;
			return length == 0 ? value
					: length > 0 && value.length() > length ? value.substring(value.length() - length, value.length())
							: length < 0 && value.length() > -length ? value.substring(0, -length) : value;
		}

		/**
		 * Only fields with a non-empty value become columns; pk values, generated ones included,
		 * are added to vconfig.ids even when empty.
		 */
		private final void initOneInsert() {
			StringBuilder sb = new StringBuilder();
			String vals = "";
			for (Map.Entry<String, QField> entry : QTable.this.fields.entrySet()) {
				String name = entry.getKey();
				QField field = entry.getValue();
				if (field.serial) {
					continue;
				}
				Object sval;
				if (Tool.Format.noEmpty(field.befrom)) {
					String value = params.asText(field.befrom.field);
					if (Format.isEmpty(value)) {
						sval = null;
					} else {
						value = value.trim();
						if ("md5".equals(field.befrom.func)) {
							sval = Tool.MD5.encode(value);
						} else if ("sha1".equals(field.befrom.func)) {
							sval = Tool.MD5.sha1(value);
						} else {
							int length = field.befrom.num;
							sval = length == 0 ? value
									: length > 0 && value.length() > length ? value.substring(value.length() - length, value.length())
											: length < 0 && value.length() > -length ? value.substring(0, -length) : value;
						}
					}
				} else {
					sval = field.getValue(params);
				}
				if (field.pk) {
					if (vconfig.ids == null) {
						vconfig.ids = new LinkedHashSet<>();
					}
					vconfig.ids.add(sval);
				}
				if (Format.noEmpty(sval)) {
					sb.append(sb.length() == 0 ? "" : ",").append(toDBKeyName(name));
					sqlParams.add(sval);
					vals = new StringBuilder().append(vals).append((vals.length() > 0 ? ",?" : "?")).toString();
				}
			}
			sql = sql.replaceAll("#fields#", sb.toString()).replaceAll("#values#", vals);
		}

		/**
		 * A template without "#where#" is treated as custom SQL: each parameter reference matched
		 * by QConfig.patternParam becomes "?" bound to the request value named by its third group.
		 */
		void initWhere() {
			if (this.sql.indexOf("#where#") <= 0) {
				Matcher matcher = QConfig.patternParam.matcher(this.sql);
				while (matcher.find()) {
					String v = matcher.group(3);
					this.sql = this.sql.replace(matcher.group(), "?");
					this.countSql = this.countSql.replace(matcher.group(), "?");
					sqlParams.add(vconfig.data.asObject(v));
				}
				return;
			}

			StringBuffer sb = new StringBuffer();
			String prefix = !QEnum.Func.INSERT.equals(this.getFunc()) && !QEnum.Func.UPDATE.equals(this.getFunc())
					&& !QEnum.Func.DELETE.equals(this.getFunc()) ? "a." : "";

			// The pk condition comes first: "!" before the value negates it and a list becomes IN;
			// for anything but a delete, a non-negated pk value alone makes up the WHERE clause.
			boolean isNotPK = false;
			if (QTable.this.pk != null && params.has(QTable.this.pk.name)) {
				sb.append(new StringBuilder().append(prefix).append(toDBKeyName(QTable.this.pk.name)).toString());
				vconfig.whereParams.add(QTable.this.pk.name);
				Object val = QTable.this.pk.getValue(params, true);
				if (Format.isEmpty(val)) {
					throw new BeeException(100104, QTable.this.pk.name);
				}
				if (vconfig.ids == null) {
					vconfig.ids = new HashSet<>();
				}
				String tmpKey = val.toString();
				isNotPK = tmpKey.startsWith("!");
				if (isNotPK) {
					val = tmpKey.substring(1);
				}
				Object[] values = QTable.this.pk.toArrayValue(val);
				if (values.length == 1) {
					sb.append(isNotPK ? "!=?" : "=?");
					sqlParams.add(values[0]);
				} else if (values.length > 1) {
					sb.append(isNotPK ? " not " : "").append(" in(");
					for (int i = 0; i < values.length; i++) {
						sb.append(new StringBuilder().append((i > 0 ? "," : "")).append("?").toString());
						sqlParams.add(values[i]);
					}
					sb.append(")");
				}
				vconfig.ids.addAll(Arrays.asList(values));
			}
			if (QTable.this.pk != null && params.has(QTable.this.pk.name) && !QEnum.Func.DELETE.equals(getFunc()) && !isNotPK
					&& sb.length() > 0) {
				sql = sql.replaceAll("#where#", new StringBuilder().append(" WHERE ").append(sb).toString());
				countSql = countSql.replaceAll("#where#", new StringBuilder().append(" WHERE ").append(sb).toString());
				return;
			}
			// Other request columns add conditions; object values, names listed in "fltcnd" and,
			// for update and delete on tables with unique fields, non-unique columns are skipped.
			// parent_id values are recorded for child lookups.
			for (Map.Entry<String, QField> entry : QTable.this.fields.entrySet()) {
				QField field = entry.getValue();
				if (field.pk || !params.has(field.name)) {
					continue;
				}

				JsonNode jnode = params.get(field.name);// 当条件传入Object时不进入下一级过程，否则会出现字段重名数据。
				if (jnode.isObject()) {
					continue;
				}
				Set<String> fltcnd = Format.strToSet(params.asText("fltcnd"));
				if (fltcnd.contains(field.name)) {
					continue;
				}

				if (this instanceof Update || this instanceof Delete) {
					if (QTable.this.unique != null && !QTable.this.unique.contains(field)) {
						continue;
					}
				}
				sb.append(sb.length() > 0 ? " AND " : "");
				Object obj = QTool.getDefval(params, field.name, field.qtype, field.defval);
				String value = obj == null ? null
						: (obj.getClass().isArray() ? Format.arrToStr((Object[]) obj) : obj.toString());
				sb.append(field.toWhere(value, sqlParams, prefix));

				vconfig.whereParams.add(field.name);
				if ("parent_id".equalsIgnoreCase(field.name)) {
					if (vconfig.parentIds == null) {
						vconfig.parentIds = new HashSet<>();
					}
					Object o = field.getValue(params);
					if (o instanceof Object[]) {
						Object[] objarr = (Object[]) o;
						vconfig.parentIds.addAll(Arrays.asList(objarr));
					} else {
						vconfig.parentIds.add(o);
					}
				}
			}

			// Params "@name" add conditions on an already joined table under its alias, in WHERE
			// rather than ON; names without a join are ignored.
			params.forEachRequestParam((k, v) -> {
				if (!k.startsWith("@")) {
					return;
				}
				String tbname = k.trim().substring(1).trim();
				v.forEachString((k1, v1) -> {
					String tbfield = k1.trim();
					if (!join.containsKey(tbname)) {
						return;
					}
					TJoin tJoin = join.get(tbname);
					String aname = tJoin.alias;
					String value = v.asText(k1);
					StringBuffer tsb = tJoin.table.getField(tbfield).toWhere(value, sqlParams, aname);
					sb.append(sb.length() > 0 ? " AND " : "");
					sb.append(tsb);
				});
			});

			// Lists and counts on a logically deleted table exclude deleted rows, unless the
			// clause text already mentions the flag column.
			if (QEnum.Func.QUERY.equals(getFunc()) || QEnum.Func.COUNT.equals(getFunc())) {
				if (LogicDelete.isLogicDelete(QTable.this.datasource, QTable.this.name)) {
					LogicDelete.LDField ldfield = LogicDelete.getLDField(QTable.this.datasource, QTable.this.name);
					QField qfield;
					if ((qfield = QTable.this.fields.get(ldfield.fname)) != null && sb.indexOf(ldfield.fname) < 0) {
						sb.append(sb.length() > 0 ? " AND " : "");
						Object value = qfield.toValue(ldfield.fvalue);
						if (Format.noEmpty(prefix) && !prefix.endsWith(".")) {
							prefix = new StringBuilder().append(prefix).append(".").toString();
						}
						sb.append(prefix).append(toDBKeyName(qfield.name)).append("!=?");
						sqlParams.add(value);
					}
				}
			}
			// An empty clause is accepted only for QUERY, COUNT and AGGREGATE, with a warning;
			// other statements throw.
			if (sb.length() > 0) {
				this.sql = this.sql.replaceAll("#where#", new StringBuilder().append(" WHERE ").append(sb).toString());
				this.countSql = this.countSql.replaceAll("#where#", new StringBuilder().append(" WHERE ").append(sb).toString());
			} else {
				if (this.getFunc().equals(QEnum.Func.QUERY) || this.getFunc().equals(QEnum.Func.COUNT)
						|| this.getFunc().equals(QEnum.Func.AGGREGATE)) {
					this.sql = this.sql.replaceAll("#where#", " ");
					this.countSql = this.countSql.replaceAll("#where#", " ");
					Tool.Log.warn("无条件操作！");
				} else {
					throw new BeeException("不支持无条件操作！");
				}
			}
		}

		void initFields() {
		}

		/**
		 * Runs in a fixed order: table name, insert or update values, tree children, fields and
		 * joins, where, paging, order; an insert stops after its values.
		 */
		private void init() {
			if (Format.isEmpty(this.sql)) {
				return;
			}
			String tbName = QTable.this.getRealName(params);
			this.sql = this.sql.replaceAll("#table#", tbName);
			this.countSql = this.countSql.replaceAll("#table#", tbName);
			if (this instanceof Insert) {
				initInsert();
				return;
			}
			if (this instanceof Update) {
				initUpdate();
			}

			// 处理子表查询
			if (QTable.this.relations != null && QTable.this.relations.containsKey(QTable.this.sqlmapId)
					&& ((params.has("parent_id") && QEnum.Func.QUERY.equals(this.getFunc()))
							|| (QTable.this.pk != null && params.has(QTable.this.pk.name)
									&& QEnum.Func.SELECT.equals(this.getFunc())))) {
				// When the table has a relation named by its own sqlmapId, a list by parent_id or
				// a select by pk also loads children, up to 100 unless the request sets
				// "<sqlmapId>.pagesize".
				if (vconfig.relations == null) {
					vconfig.relations = new ArrayList<>();
				}
				if (!vconfig.relations.contains(QTable.this.relations.get(QTable.this.sqlmapId))) {
					vconfig.relations.add(QTable.this.relations.get(QTable.this.sqlmapId));
				}
				if (!vconfig.data.has(new StringBuilder().append(QTable.this.sqlmapId).append(".pagesize").toString())) {
					vconfig.data.put(new StringBuilder().append(QTable.this.sqlmapId).append(".pagesize").toString(), 100);
				}
			}

			initFields();
			StringBuffer sbJoin = new StringBuffer();
			join.values().forEach((tjoin) -> {
				sbJoin.append(" ").append(tjoin);
				vconfig.params.addAll(tjoin.params);
			});
			this.sql = this.sql.replace("#leftjoin#", sbJoin);
			countSql = countSql.replace("#leftjoin#", sbJoin);
			vconfig.isJoin = sbJoin.length() > 0;

			initWhere();

			// Paging defaults to 20 rows on page 1; a non-negated pk list makes one page sized to
			// its item count, "1,2,3" giving 3, and position is pagesize*(pageno-1), 40 for page 3
			// of 20.
			int pagesize = params.asInt("pagesize", 20);
			int pageno = params.asInt("pageno", 1);
			if (QTable.this.pk != null && params.has(QTable.this.pk.name) && Tool.Format.noEmpty(params.asText(QTable.this.pk.name))
					&& !params.asText(QTable.this.pk.name).startsWith("!")) {
				pageno = 1;
				pagesize = params.asText(QTable.this.pk.name).split(",").length;
			}
			int position = pagesize * (pageno - 1);
			this.sql = this.sql.replaceAll("#pagesize#", new StringBuilder().append(pagesize).toString())
					.replaceAll("#pageno#", new StringBuilder().append(pageno).toString())
					.replaceAll("#position#", new StringBuilder().append(position).toString());
			this.sql = this.sql.replaceAll("#orderby#", this.getOrderby());

			// 清理未被替换的distinct标记
			this.sql = this.sql.replace("#distinct#", "");
		}

		/**
		 * Runs init, then chooses the datasource (sharder key first), the key (sqlmapId by
		 * default) and the output shape: LONG for COUNT, MAP for SELECT, LIST otherwise;
		 * whitespace in the SQL is collapsed.
		 */
		VSql build() {
			if (Format.isEmpty(this.sql)) {
				return null;
			}

			init();

			vconfig.dsname = Sharder.isSharder(vconfig.data.getSharderKey())
					? Sharder.getDataSources(vconfig.data.getSharderKey(), vconfig.data) : getDSName();

			vconfig.key = vconfig.key == null ? QTable.this.sqlmapId : vconfig.key;

			vconfig.func = getFunc();
			vconfig.qout = vconfig.func == QEnum.Func.COUNT ? QEnum.QOut.LONG
					: vconfig.func == QEnum.Func.SELECT ? QEnum.QOut.MAP
							: vconfig.func == QEnum.Func.AGGREGATE ? QEnum.QOut.LIST : QEnum.QOut.LIST;
			vconfig.sql = new StringBuilder(this.sql.trim().replaceAll("\\s+", " "));
			// The first page of a QUERY without pk filter gets a total-count sibling unless
			// "total" is false; it reuses countSql with this statement's bind list, so both share
			// the same joins and conditions.
			if (vconfig.func == QEnum.Func.QUERY && vconfig.data.asInt("pageno", 1) == 1 && vconfig.ids == null
					&& vconfig.data.asBoolean("total", true)) {
				Count count = new Count(params);
				count.vconfig.key = "total";

				final VSql cntVSql;
				if (Tool.Format.noEmpty(countSql)) {
					count.vconfig.sql = new StringBuilder(
							countSql.trim().replace("#distinct#", "1").replaceAll("\\s+", " "));
					count.vconfig.func = QEnum.Func.COUNT;
					count.vconfig.qout = QEnum.QOut.LONG;
					count.vconfig.dsname = QTable.this.datasource;

					count.vconfig.params = vconfig.params;
					count.vconfig.crud = Sql.Crud.SELECT;
					count.vconfig.data = vconfig.data;
					count.vconfig.path = vconfig.path;

					count.vconfig.pk = vconfig.pk;
					count.vconfig.table = QTable.this;
					cntVSql = new VSqlWrap(count.vconfig);
				} else {
					cntVSql = count.build();
				}

				if (vconfig.siblings == null) {
					vconfig.siblings = new ArrayList<>();
				}
				vconfig.siblings.add(new VSql.Sibling() {
					@Override
					public VSql toVSql() {
						return cntVSql;
					}

					@Override
					public VSql toVSql(RequestParam param) {
						return cntVSql;
					}

					@Override
					public QEnum.Func getFunc() {
						return QEnum.Func.COUNT;
					}

					@Override
					public String getLinkField() {
						return null;
					}
				});
			}
			if (this.aggregates != null && !this.aggregates.isEmpty()
					&& (vconfig.func == QEnum.Func.QUERY || vconfig.func == QEnum.Func.SELECT)) {
				if (vconfig.siblings == null) {
					vconfig.siblings = new ArrayList<>();
				}
				// Each aggregate becomes a sibling; toVSql(param) replaces the aggregate's params
				// before building it.
				this.aggregates.forEach((fieldName, aggr) -> {
					Aggregate aggregate = new Aggregate(aggr);
					vconfig.siblings.add(new VSql.Sibling() {
						@Override
						public VSql toVSql() {
							return aggregate.build();
						}

						@Override
						public VSql toVSql(RequestParam param) {
							aggregate.params = param;
							return aggregate.build();
						}

						@Override
						public QEnum.Func getFunc() {
							return QEnum.Func.AGGREGATE;
						}

						@Override
						public String getLinkField() {
							return fieldName;
						}
					});
				});
			}
			VSql vsql = new VSqlWrap(vconfig);
			return vsql;
		}

		/**
		 * "orderby" lists columns, each with an optional "rel." prefix for a joined relation and a
		 * trailing "+" or "-": "age-,dept.name+" gives " ORDER BY a.age DESC ,t1.name " when dept
		 * is joined as t1. Unknown columns or relations raise error 100109.
		 */
		String getOrderby() {
			if (!params.has("orderby")) {
				return "";
			}
			String orderby = params.asText("orderby");
			if (Format.isEmpty(orderby)) {
				return "";
			}
			orderby = orderby.trim().replaceAll("\\s+", "");

			StringBuffer sb = new StringBuffer();
			String[] items = orderby.split(",");
			for (int i = 0; i < items.length; i++) {
				String[] item = items[i].split("\\.");
				String rel = item.length > 1 ? item[0].trim() : null;
				String field = item.length > 1 ? item[1].trim() : item[0].trim();
				if (Tool.Format.noEmpty(rel)) {
					// 对指定的关联表的字段排序
					TJoin tJoin = join.get(rel);
					if (tJoin == null || !tJoin.table.containsField(field.replaceAll("[\\+|\\-]", ""))) {
						throw new BeeException(100109, items[i]);
					}
					sb.append(sb.length() > 0 ? "," : "").append(tJoin.alias).append(".").append(field);
				} else {
					if (!QTable.this.containsField(field.replaceAll("[\\+|\\-]", ""))) {
						throw new BeeException(100109, items[i]);
					}
					sb.append(sb.length() > 0 ? "," : "").append("a.").append(field);
				}
			}
			return new StringBuilder().append(" ORDER BY ").append(sb.toString().replaceAll("\\+", " ").replaceAll("\\-", " DESC "))
					.toString();
		}
	}

	class Update extends TSql {

		Update(RequestParam params) {
			super(params);
		}

		@Override
		QEnum.Func getFunc() {
			return QEnum.Func.UPDATE;
		}

		/**
		 * Without a pk value every unique field must be present, stricter than Delete, where any
		 * one is enough.
		 */
		@Override
		void initWhere() {
			boolean isUpdate = true;
			if (QTable.this.pk != null && Format.noEmpty(params.asText(QTable.this.pk.name))) {
				// 主鍵加密
				if (BConfig.OutConst.isEncryptPK(QTable.this.pk.name) && params.original.has(QTable.this.pk.name)
						&& params.original.get(QTable.this.pk.name).equals(params.asText(QTable.this.pk.name))) {
					isUpdate = false;
					Tool.Log.error("关键字段{}.{}不能明文传输", QTable.this.name, QTable.this.pk.name);
				}
			} else if (QTable.this.unique != null) {
				for (QField field : QTable.this.unique) {
					if (!params.has(field.name)) {
						isUpdate = false;
						Tool.Log.error("修改数据详情{}时主键与唯一键不能同时为空", QTable.this.name);
						break;
					}
				}
			} else {
				isUpdate = false;
				Tool.Log.error("修改{}数据详情时没有主键唯一键", QTable.this.name);
			}
			if (!isUpdate) {
				throw new BeeException("非法修改数据！");
			}
			super.initWhere();
		}

	}
}
