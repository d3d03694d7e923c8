/*
 * Base class for entity objects mapped to a database table. Each instance holds values in its
 * mapped Java fields and keeps values for keys with no mapped field in a separate map. Values come
 * in through setValue and the instance overloads for JSON, string maps, ResultSet rows and request
 * parameters. They go out through getValue and the typed getters, toRequestParam, outMap and
 * toMap/toJson. Every CRUD method first checks that a table definition exists, turns the current
 * values into a RequestParam, has the QTable build a VSql, and runs it on the instance's Sqlexe or
 * the global executor. load also fills parent and child entity fields by further loads and
 * relation queries.
 */
package bee.cloud.engine.db.core;

import bee.cloud.config.BConfig;
import bee.cloud.core.Bee;
import bee.cloud.core.db.Holder;
import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.VSql;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.config.sqlmap.QTable;
import bee.cloud.engine.config.sqlmap.RChildren;
import bee.cloud.engine.config.sqlmap.RLink;
import bee.cloud.engine.config.sqlmap.RParent;
import bee.cloud.engine.config.sqlmap.RSql;
import bee.cloud.engine.config.sqlmap.Relation;
import bee.cloud.engine.db.Sqlexe;
import bee.cloud.engine.db.annotation.DateFormat;
import bee.cloud.engine.db.annotation.Fk;
import bee.cloud.engine.db.annotation.Ignore;
import bee.cloud.engine.db.annotation.Json;
import bee.cloud.engine.db.annotation.OutEncrypt;
import bee.cloud.engine.db.annotation.SQL;
import bee.cloud.engine.db.relation.OMethod;
import bee.cloud.engine.db.relation.TableField;
import bee.cloud.engine.db.relation.TableItem;
import bee.cloud.engine.db.relation.Tables;
import bee.cloud.engine.util.Result;
import bee.tool.DEN;
import bee.tool.ENC;
import bee.tool.Tool;
import bee.tool.err.BeeException;
import bee.tool.ooc.Bean;
import bee.tool.string.Encrypt;
import bee.tool.string.Format;
import bee.tool.string.Security;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

public abstract class Table implements CBase, Cloneable {
	private static final long serialVersionUID = 4343808652689439811L;
	private static DEN den;
	/**表Field非映射的字段值*/
	@JsonIgnore
	private Map<String, Object> other = new HashMap<>();
	/**扩展属性(自定义属性)*/
	@JsonIgnore
	private Map<String, Object> extend = new HashMap<>();
	/**定义数据库实例执行**/
	@JsonIgnore
	protected Sqlexe sqlexe;
	/**数据源名称**/
	@JsonIgnore
	protected String dsname;
	/**运行时的表对应项**/
	@JsonIgnore
	public final TableItem tbItem;
	/**运行时的表对应项**/
	@JsonIgnore
	public final QTable qtable;
	/**主键值**/
	@JsonIgnore
	private Object pkValue;
	/**数据保密标志**/
	@JsonIgnore
	protected boolean isTuomin = true;
	/**关联查询参数**/
	@JsonIgnore
	private Set<QTable> joinTables;
	/**返回字段**/
	@JsonIgnore
	private Set<String> returnFields;
	
	public Table() {
		// Shared by all instances and fetched once from the bean container. instance(ResultSet)
		// uses it to unpack encrypted column values.
		if(den == null) {
			den = Bean.bean.getBean(DEN.class);
		}
		// The table item is looked up per concrete class and built by Tables.init on first use, so
		// later instances of the same class reuse it. qtable stays null when there is no item or
		// the item has none.
		TableItem _tbItem = Tables.getTableItem(getClass());
		if(_tbItem == null) {
			_tbItem = Tables.init(getClass());
		}
		this.tbItem = _tbItem;
		this.qtable = tbItem != null ? tbItem.qtable : null;
	}
	
	@Override
	public void setJoinQTables(Set<QTable> joinTables) {
		this.joinTables = joinTables;
	}
	
	@Override
	public void setReturnFields(Set<String> returnFields) {
		this.returnFields = returnFields;
	}

	@Override
	@JsonIgnore
	public Object getPK() {
		// A key backed by a real Java field is read from the object. Otherwise the value held in
		// pkValue is returned, which may be null.
		if(tbItem.key != null && tbItem.key.getField() != null) {
			return tbItem.key.value(this);
		}
		return pkValue;
	}

	@Override
	@JsonIgnore
	public QTable getQTable() {
		return tbItem.qtable;
	}
	

	@Override
	public Set<QTable> getJoinTable() {
		return joinTables;
	}


	@Override
	@JsonIgnore
	public String getDSName() {
		return tbItem.datasource;
	}


	@Override
	@JsonIgnore
	public String getTableName() {
		return tbItem.name;
	}

	@Override
	@JsonIgnore
	public void setSqlexe(Sqlexe sqlexe) {
		this.sqlexe = sqlexe;
	}

	@Override
	@JsonIgnore
	public Sqlexe getSqlexe() {
		return sqlexe;
	}

	@Override
	public void setValue(String fieldName, Object value) {
		// Resolution order is: the table item's mapped field, then a declared Java field under the
		// given name or its underline form, and only then the other map.
		TableField tfield = tbItem != null ? tbItem.getTableField(fieldName) : null;
		if(tfield == null || tfield.getField() == null) {
			Field mField = Tool.findDeclaredField(this.getClass(), fieldName);
			if(mField == null) {
				mField = Tool.findDeclaredField(this.getClass(), Tool.toUnderlineName(fieldName));
			}
			if(mField != null) {
				// A declared field that the table item does not map is written through a
				// TableField built for this call only.
				TableField mfield = new TableField(mField);
				mfield.value(this, value);
				return;
			}
			//当属性未找到时，压入【other】字段中
			String field = Tool.toUnderlineName(fieldName);
			// A trailing __$ is stripped so the value lands under the plain name.
			if(field.endsWith("__$")) {
				field = field.substring(0,field.length() - "__$".length());
			}
			other.put(field, value);
			// If the key matches the primary key name, ignoring case, the value is also recorded
			// as pkValue, which getPK returns when the key has no Java field.
			if(tbItem != null && tbItem.qtable != null && tbItem.qtable.pk() != null
					&& tbItem.qtable.pk().name.equalsIgnoreCase(field)) {
				pkValue = value;
			}
		}else {
			tfield.value(this, value);
		}
	}
	
	@Override
	public TableItem getTableItem() {
		return tbItem;
	}

	@Override
	@JsonIgnore
	public Object get(String fieldName) {
		return getValue(fieldName);
	}
	
	@Override
	public Object getValue(String fieldName) {
		// A dotted path is walked one segment at a time. The first segment is read here, later
		// ones from a nested CBase. A value that is a JSON object string is parsed, and the rest
		// of the path is read from it as text.
		String [] arr = fieldName.split("\\.");
		if(arr.length > 1) {//支持嵌套对象的属性
			Object _value = null;
			String key = null;
			for(String f : arr) {
				if(key == null) {
					_value = getValue(f);
				}else if(_value instanceof CBase){
					_value = ((CBase) _value).getValue(f);
				}else if(_value instanceof String) {
					//尝试看是否是JSON支持获取
					String _temp = _value.toString().trim();
					if(_temp.startsWith("{") && _temp.endsWith("}")) {
						RequestParam rparam = new RequestParam();
						rparam.setRoot(Tool.Json.readTree(_temp));
						// key holds the segments already walked. For "ext.a.b", where ext holds a
						// JSON object string, key is "ext" and skey becomes "a.b".
						String skey = fieldName.substring(key.length() + 1);
						return rparam.asText(skey);
					}
				}
				if(key == null) {
					key = f;
				}else {
					key += "." + f;
				}
			}
			return _value;
		}
		String underlineName = Tool.toUnderlineName(fieldName);
		Object val = null;
		// Mapped fields are read from the object. Anything else comes from other, trying the name
		// as given before its underline form.
		TableField field = getTableField(fieldName);
		if(field != null && field.getField() != null) {
			val = field.value(this);
		}else {
			//避免泛型处理对象->泛型处理对象转换时为空的情况，只需要提前一步到other就可以处理
			if(other.containsKey(fieldName)) {
				val = other.get(fieldName);
			}else {
				val = other.get(underlineName);//防止用户传Json过来的key是驼峰处理的情况
			}
		}
		return val;
	}

	@Override
	public Object getValue(String fieldName, Object defValue) {
		return Tool.Value.toSingle(get(fieldName),defValue);
	}
	
	@Override
	public Boolean getValueByBoolean(String fieldName) {
		return getValueByBoolean(fieldName,null);
	}

	@Override
	public Boolean getValueByBoolean(String fieldName, Boolean defValue) {
		Object value = get(fieldName);
		return Tool.Format.objToBoolean(value, defValue);
	}

	@Override
	public Date getValueByDate(String fieldName) {
		return getValueByDate(fieldName,null);
	}

	@Override
	public Date getValueByDate(String fieldName, Date defValue) {
		Object obj = get(fieldName);
		if(obj == null) {
			return defValue;
		}
		if(obj instanceof Date) {
			return (Date)obj;
		}
		// A non-Date value is parsed from its string form and copied into a plain java.util.Date.
		return new Date(Tool.Format.strToDate(obj.toString()).getTime());
	}

	@Override
	public Integer getValueByInt(String fieldName) {
		return getValueByInt(fieldName,null);
	}

	@Override
	public Integer getValueByInt(String fieldName, Integer defValue) {
		Object value = get(fieldName);
		return Tool.Format.objToInt(value, defValue);
	}

	@Override
	public Long getValueByLong(String fieldName) {
		return getValueByLong(fieldName,null);
	}

	@Override
	public Long getValueByLong(String fieldName, Long defValue) {
		Object value = get(fieldName);
		return Tool.Format.objToLong(value, defValue);
	}

	@Override
	public String getValueByString(String fieldName) { 
		return getValueByString(fieldName,null);
	}

	@Override
	public String getValueByString(String fieldName, String defValue) {
		Object obj = get(fieldName);
		// A value that Tool.Format.isEmpty judges empty falls back to the default instead of
		// returning its string form.
		return Tool.Format.isEmpty(obj) ? defValue : obj.toString();
	}

	@Override
	public Double getValueByDubble(String fieldName) {
		return getValueByDubble(fieldName,null);
	}

	@Override
	public Double getValueByDubble(String fieldName, Double defValue) {
		Object value = get(fieldName);
		return Tool.Format.objToDouble(value, defValue);
	}

	@Override
	public Float getValueByFloat(String fieldName) {
		return getValueByFloat(fieldName,null);
	}

	@Override
	public Float getValueByFloat(String fieldName, Float defValue) {
		Object value = get(fieldName);
		return Tool.Format.objToFloat(value, defValue);
	}

	/**
	 * 获取表字段
	 * */
	private TableField getTableField(String fieldName) {
		// Tries the exact name first, then its underline form. Returns null when the class has no
		// table item.
		if(tbItem == null) {
			return null;
		}
		TableField field = tbItem.getTableField(fieldName);
		if(field == null) {
			String underlineName = Tool.toUnderlineName(fieldName);
			field = tbItem.getTableField(underlineName);
		}
		return field;
	}

	/**
	 * Each JSON key is handled on its own. Keys with no table field go through setValue as text,
	 * entity-typed fields are built recursively, and scalars keep their JSON type.
	 */
	@Override
	@JsonIgnore
	public void instance(JsonNode jn) {
		jn.fieldNames().forEachRemaining((key)->{
			JsonNode node1 = jn.get(key);			
			TableField tf = getTableField(key);
			//不是表属性
			if(tf == null) {
				setValue(key, node1.asText());
				return;
			}
			//嵌套属性1对多
			if(tf.getType() != null && CBase.class.isAssignableFrom(tf.getType())) {
				// A collection field accepts a single object, wrapped in a one-element list, or an
				// array whose non-object items are dropped. Any other node leaves the field unset.
				if(tf.isMore()) {
					List<CBase> list = new ArrayList<>();
					if(node1.isObject()) {
						CBase tb = (CBase)Holder.newInstance(tf.getType());
						tb.instance(node1);
						list.add(tb);
					}else if(node1.isArray()){
						ArrayNode arr = (ArrayNode)node1;
						arr.forEach(item->{
							if(!item.isObject()) {
								return;
							}
							CBase tb = (CBase)Holder.newInstance(tf.getType());
							tb.instance(item);
							list.add(tb);
						});
					}else {
						return;
					}
					setValue(key, list);
				}else {//1对1
					CBase tb = (CBase)Holder.newInstance(tf.getType());
					tb.instance(node1);
					setValue(key, tb);
				}
			}else {
				// Floats are widened to Double, and other number kinds fall through to their text
				// form.
				Object obj = node1.isBoolean() ? node1.asBoolean() :
					node1.isDouble() ? node1.asDouble():
						node1.isFloat() ? node1.asDouble():
							node1.isInt() ? node1.asInt():
								node1.isLong() ? node1.asLong():
									node1.isNull() ? null:
										node1.isTextual() ? node1.asText():
											node1.isNumber() ? node1.asText():
												node1.asText();
				// Text spelled null in any case is not set at all, while a JSON null does reach
				// setValue as null.
				if(obj instanceof String && "null".equalsIgnoreCase(obj.toString())) {
					return;
				}
				setValue(key, obj);
			}
		});
	}
	
	@Override
	@JsonIgnore
	public void instance(Map<String, String> map) {
		// A null map is ignored. Every entry goes through setValue as a string.
		if(map == null) {
			return;
		}
		for(Map.Entry<String, String> entry : map.entrySet()) {
			String field = entry.getKey();
			String value= entry.getValue();
			setValue(field, value);
		}
	}
	
	/**
	 * 查询某个属性
	 * */
	private TableField findField(String fieldName) {
		// Searches this table first, then each joined table in the set's iteration order. The
		// first match wins; null means no table knows the column.
		TableField tfield = tbItem != null ? tbItem.getTableField(fieldName) : null;
		if(tfield != null) {
			return tfield;
		}
		if(Tool.noEmpty(joinTables)) {
			for(QTable qt : joinTables) {
				TableItem ti = Tables.getTableItem(qt);
				if(ti != null && (tfield = ti.getTableField(fieldName)) != null) {
					return tfield;
				}
			}
		}
		return tfield;
	}
	
	@Override
	@JsonIgnore
	public void instance(ResultSet rs) {
		try {
			ResultSetMetaData r = rs.getMetaData();
			int count = r.getColumnCount();
			for(int j = 1; j <= count;j++) {
				// Column labels are used, so an SQL alias becomes the field name.
				String field = r.getColumnLabel(j);
				TableField tfield = findField(field);
				Object value = rs.getObject(j);
				//解密处理(对于密文存成byte[]的，需要自定义处理)
				if(tfield != null && tfield.getEncrypt() != null && value != null && value instanceof String) {
					ENC.Body body = den.toBody(value.toString());
					if(body != null) {
						String dv = Encrypt.decrypt(body.getD(), body.getT(), body.getV());
						if(Format.noEmpty(dv)) {
							value = dv;
						}
					}
				}
				setValue(field, value);
			}
		} catch (Exception e) {
			// Any SQL or decryption failure is rethrown as BeeException, and columns read before
			// it stay set.
			throw new BeeException(e);
		}
	}
	
	@Override
	@JsonIgnore
	public void instance(RequestParam param) {
		// Only keys known to the table item or to its qtable are copied. Own fields use
		// asText(null), and the others use asText().
		param.forEach((field, node)->{
			if(tbItem.hasField(field)) {
				setValue(field, node.asText(null));
			}else if(tbItem.qtable != null && tbItem.qtable.containsField(field)) {//查询join字段记录
				setValue(field, node.asText());
			}
		});
	}

	@Override
	public void setDSName(String dsname) {
		this.dsname = dsname;
	}

	@Override
	public Set<String> getFields(){
		return tbItem.fields.keySet();
	}
	
	@Override
	public void setPK(Object pk) {
		pkValue = pk;
		// Also writes the value through the table key when there is one.
		if(tbItem.key != null) {
			tbItem.key.value(this, pk);
		}
	}
	
	/**
	 * 执行SQL
	 * */
	private Result execute(VSql vsql) {
		// An instance Sqlexe takes precedence and fills a fresh Result. Without one, the executor
		// from Bee.getSql() runs the statement.
		Result result = null;
		if(sqlexe != null) {
			result = new Result();
			sqlexe.execute(vsql, result);
		}else {
			result = Bee.getSql().execute(vsql);
		}
		return result;
	}

	@Override
	public boolean update(String ...fields) {
		// Views are rejected before any SQL is built.
		checkCurd();
		if(tbItem.qtable.isview) {
			throw new BeeException("视图类型不支持写操作！");
		}
		RequestParam rp = toRequestParam();
		//强制需要更改的字段
		if(fields.length > 0 && fields[0] != null) {
			rp.put("update_fields", Format.arrToStr(fields));
		}
		VSql vsql = tbItem.qtable.build(QEnum.Func.UPDATE, rp);
		Result result = execute(vsql);
		// Returns true only when the total reported in the result is positive.
		int cnt = (int)result.get("total");
		if(cnt > 0){
			return true;
		}
		return false;
	}

	/**
	 * 获取查询SQL
	 * */
	private VSql toSelectVSql(QEnum.Func func,String ...fields) {
		// The current values become the builder input through toRequestParam. Tree layer, page
		// size and the field list are added before QTable builds the statement.
		RequestParam rp = toRequestParam();
		//树结构需要带上【 layer 】字段
		RequestParam param = Bee.getRequestParam();
		if(qtable.isTree() && (param != null && param.has("layer"))) {
			rp.put("layer", param.asInt("layer"));
		}
		if(QEnum.Func.QUERY.equals(func)) {
			// List queries get the sql.query.defnum setting as page size, or 1000 when it is
			// unset.
			rp.put("pagesize", BConfig.asInt("sql.query.defnum", 1000));
		}
		//添加返回的字段
		if(fields.length > 0 && fields[0] != null) {
			Set<String> sfields = Format.arrToSet(fields);
			// Iterates over a copy because entries are added to sfields inside the loop. For an
			// entity-typed field dept with @Fk("dept_id"), requesting both dept and dept_id adds
			// dept>dept(*). A non-entity type gets [*].
			for(String field : new HashSet<>(sfields)) {
				TableField tfield = tbItem.getTableField(field);
				if(tfield == null || tfield.getField() == null) {
					continue;
				}
				Field ofield = tfield.getField();
				Class<?> type = ofield.getType();
				qtable.containsRelation(tfield.getName());
				Fk fk = ofield.getAnnotation(Fk.class);
				if(fk != null) {
					String fname = fk.value();
					if(sfields.contains(fname)){
						String underlineName = Tool.toUnderlineName(ofield.getName());
						String cfields =  CBase.class.isAssignableFrom(type) ? "(*)" : "[*]";
						sfields.add(field + ">" + underlineName + cfields);
					}
				}
			}
			rp.put("fields", Format.setToStr(sfields));
		}else {
			// With no explicit fields, every @Fk field is added as the foreign key name > the
			// underline field name, for example dept_id>dept(*). The fields entry is set only when
			// at least one is found.
			Set<String> sfields = new HashSet<>();
			tbItem.fields.forEach((field,tfield)->{
				Field ofield = tfield.getField();
				if(ofield == null) {
					Tool.Log.warn("没有这个属性【{}】", tfield.getName());
					return;
				}
				Fk fk = ofield.getAnnotation(Fk.class);
				if(fk == null) {
					return;
				}
				String fname = fk.value();
				String underlineName = Tool.toUnderlineName(ofield.getName());
				Class<?> type = ofield.getType();
				String cfields =  CBase.class.isAssignableFrom(type) ? "(*)" : "[*]";
				sfields.add(fname + ">" + underlineName + cfields);
			});
			if(!sfields.isEmpty()) {
				rp.put("fields", Format.setToStr(sfields));
			}
		}
		VSql vsql = tbItem.qtable.build(func, rp);
		return vsql;
	}
	
	/**检查QTB*/
	private void checkCurd() {
		// Throws before any SQL work when the class has no table definition. The CRUD methods call
		// it first.
		if(tbItem.qtable == null) {
			throw new BeeException("{}无对应实体表，不能执行CRUD操作，请检查实体类是否有注解@TableName",getClass().getName());
		}
	}
	
	@Override
	public <T> List<T> query(String ...fields) {
		checkCurd();
		VSql vsql = toSelectVSql(QEnum.Func.QUERY,fields);
		Result execute = execute(vsql);
		List<T> tables = execute.getTables();
		return tables;
	}
	
	/**
	 * If a row is found, three phases follow. The row is copied into this object, single parent
	 * entities from getParentTables are loaded, and every entity-typed field is filled from its
	 * relation or by matching key names. Returns false and changes nothing when no row is found.
	 */
	@Override
	public boolean load(String ...fields) {
		checkCurd();
		VSql vsql = toSelectVSql(QEnum.Func.SELECT,fields);
		Result execute = execute(vsql);
		CBase table = (CBase)execute.getTable();
		//获取到值
		if(table == null) {
			return false;
		}
		// Values are copied through setValue so that columns without a mapped field land in other.
		table.forEach((field,value)->{
			setValue(field, table.getValue(field));
		});
		
		//父实体(单个对象)
		if(qtable.getParentTables() != null) {
			for(Map.Entry<String, QTable> e : qtable.getParentTables().entrySet()) {
				String k = e.getKey();
				QTable v = e.getValue();
				TableField field = getTableField(k);
				if(field == null || field.getField() == null || field.getType() == null 
						|| !CBase.class.isAssignableFrom(field.getType())) {
					continue;
				}
				// The parent's key value is read from this row under the parent's key name.
				// Without a value the parent is skipped. Otherwise a new instance is loaded by
				// that key and assigned only if the load succeeds.
				Object pk = get(v.pk().name);
				if(Tool.isEmpty(pk)) {
					continue;
				}
				CBase cbp = (CBase)Tool.newInstance(field.getType());
				cbp.setPK(pk);
				if(cbp.load()) {
					field.value(this,cbp);
				}
			}
		}
		
		//List<子实体>
		tbItem.tbFields.forEach((name,tbField)->{
			Relation r = null;
			// A declared relation of any kind ends the handling of this field, so the key-name
			// matching below applies only to fields without one.
			if((r = tbField.getRelation()) != null){
				if(r instanceof RSql) {
					if(tbField.isMore()) {
						// An RSql relation receives the whole current state as parameters and
						// yields a list or one bean, depending on isMore.
						tbField.value(this, Bee.getSql().queryBeans(r.build().toVsql(toRequestParam())));
					}else {
						tbField.value(this, Bee.getSql().load(r.build().toVsql(toRequestParam())));
					}
					return;
				}
				RequestParam param = new RequestParam();
				QTable qtb = (QTable)r.getObject();
				//分表字段默认采用当前表的值
				if(qtb.split != null) {
					Object splitValue = get(qtb.split.name);
					if(Format.isEmpty(splitValue)) {
						Tool.Log.warn("未指定分表字段[{}]值，不获取子项[{}]数据。", qtb.split.name,name);
						return;
					}
					param.put(r.getName() + "." + qtb.split.name, splitValue);
				}
				if(r instanceof RLink) {
					// Parameter keys are prefixed with the relation name. A relation named items
					// with parent field order_id gets items.order_id set to this object's PK.
					param.put(r.getName() + "." + r.getLink().getParentField(), getPK());
					List<?> list = Bee.getSql().queryBeans(r.build().toVsql(param));
					tbField.value(this,list);
				}else if(r instanceof RParent){
					//实体1 -> 实体2
					//查询关联属性值
					Object pid = get(r.getLink().getParentField());
					// RParent looks up one row by the related table's key, using this object's
					// link value, and stops when that value is empty.
					if(Format.isEmpty(pid)) {
						return;
					}
					param.put(r.getName() + "." + qtb.pk().name, get(r.getLink().getParentField()));
					tbField.value(this,Bee.getSql().load(r.build().toVsql(param)));
				}else if(r instanceof RChildren){
					//List<实体1> -> 实体2
					param.put(r.getName() + "." + r.getLink().getChildrenField(), getPK());
					tbField.value(this,Bee.getSql().queryBeans(r.build().toVsql(param)));
				}
				return;
			}

			// Without a relation, the field type must have its own table item, or the field is
			// left alone.
			TableItem rtbitem = Tables.getTableItem(tbField.getType());
			if(rtbitem == null) {
				return;
			}
			//关联字段
			if(rtbitem.getTableField(tbItem.key.getName()) != null) {
				//List<子实体>
				CBase tb = (CBase)Holder.self().instance(tbField.getType());
				tb.setSqlexe(sqlexe);
				tb.setValue(tbItem.key.getName(), getPK());
				List<?> tbs = tb.query();
				tbField.value(this,tbs);
			}else if(tbItem.getTableField(rtbitem.key.getName()) != null) {
				//父实体(单个对象)
				CBase tb = (CBase)Holder.self().instance(tbField.getType());
				tb.setSqlexe(sqlexe);
				Object fkValue = get(rtbitem.key.getName());
				if(Tool.isEmpty(fkValue)) {
					return;
				}
				tb.setPK(fkValue);
				if(tb.load()) {
					tbField.value(this,tb);
				}
			}else if(tbField.getField().isAnnotationPresent(SQL.class)) {
				//SQL处理
				SQL sql = tbField.getField().getAnnotation(SQL.class);
				String _sql = sql.value().trim();
				// A leading where means select. Otherwise the first six characters, lowercased,
				// name the function; "update t set ..." gives update, and Math.min keeps short
				// strings in range. Collection fields always run as QUERY.
				String _func = _sql.toLowerCase().startsWith("where") ? "where" : _sql.substring(0, Math.min(6, _sql.length())).toLowerCase();
				QEnum.Func func = tbField.isMore() ? QEnum.Func.QUERY : QEnum.Func.nameOf(_func.equals("where") ? "select":_func);
				CBase tb = (CBase)Holder.self().instance(tbField.getType());
				tb.setSqlexe(sqlexe);
				RequestParam rp = toRequestParam();
				QTable qtb = tb.getQTable();
				// A target type without table metadata leaves the field unset.
				if(qtb == null) {
					return;
				}
				VSql _vsql = qtb.build(_sql, func , rp, tbField.getType());
				if(tbField.isMore()) {
					List<?> list = Bee.getSql().queryBeans(_vsql);
					tbField.value(this,list);
				}else {
					tb = (CBase)Bee.getSql().load(_vsql);
					tbField.value(this,tb);
				}
			}
		});
		
		return true;
	}

	@Override
	public Object delete() {
		// Views are rejected, and the delete_id from the result is returned.
		checkCurd();
		if(tbItem.qtable.isview) {
			throw new BeeException("视图类型不支持写操作！");
		}
		RequestParam rp = toRequestParam();
		VSql vsql = tbItem.qtable.build(QEnum.Func.DELETE, rp);
		Result execute = execute(vsql);
		return execute.get("delete_id");
	}
	
	@Override
	public Object insert(){
		checkCurd();
		if(tbItem.qtable.isview) {
			throw new BeeException("视图类型不支持写操作！");
		}
		RequestParam rp = toRequestParam();
		VSql vsql = tbItem.qtable.build(QEnum.Func.INSERT, rp);
		Result execute = execute(vsql);
		// The generated key from create_id is stored and written back through setPK, so a mapped
		// key field holds it too.
		pkValue = execute.get("create_id");
		setPK(pkValue);
		return pkValue;
	}

	@Override
	public long count() {
		checkCurd();
		RequestParam rp = toRequestParam();
		VSql vsql = tbItem.qtable.build(QEnum.Func.COUNT, rp);
		Result execute = execute(vsql);
		// The result must be a Long for this cast to succeed.
		return (long)execute.get();
	}

	/**
	 * 转成请求参数对象
	 * @param ofields 要排除的字段
	 * @return
	 */
	@Override
	@JsonIgnore
	public RequestParam toRequestParam(String ...ofields) {
		// Starts from cloneNew() of the current request parameters, so request keys reach the
		// builder too. Other entries go in first, then non-empty mapped values, which overwrite a
		// same-named other entry. A name prefixed with a minus excludes that key:
		// toRequestParam("-password") omits password.
		this.flush();
		Set<String> sfields = Tool.Format.arrToSet(ofields);
		RequestParam rp = Bee.getRequestParam() == null ? new RequestParam() : Bee.getRequestParam().cloneNew();
		// The instance hashCode is added under _hashcode as a marker.
		rp.put("_hashcode", hashCode());//标记处理
		other.entrySet().forEach((entry)->{
			if(sfields.contains("-" + entry.getKey())) {
				return;
			}
			rp.put(entry.getKey(), entry.getValue());
		});
		Set<String> fields = getFields();
		fields.forEach((field)->{
			if(sfields.contains("-" + field)) {
				return;
			}
			Object val = getValue(field);
			// Empty values are left out, so an unset field never replaces a request or other value
			// of the same name.
			if(Format.noEmpty(val)) {
				rp.put(field, val);
			}
		});
		return rp;
	}

	@Override
	public void flush() {
		//做总的刷新放在这里吧
	}

	/**数据保密标志*/
	@Override
	public void setTuomin(boolean isTuomin) {
		this.isTuomin = isTuomin;
	}

	/**数据保密标志*/
	@Override
	@JsonIgnore
	public boolean isTuomin() {
		return isTuomin;
	}
	
	

	@JsonIgnore
	public Map<String, String> getDefine(){
		// Maps each mapped field name to its QTable type name. Each field must have a QTable
		// definition.
		Map<String, String> types = new HashMap<>();
		Set<String> fields = getFields();
		fields.forEach((name)->{
			QTable.QField qfield = getQTable().getField(name);
			types.put(name, qfield.qtype.name());
		});
		return types;
	}
	
	@Override
	@JsonIgnore
	public Map<String, Object> outMap() {
		return outMap(null);
	}	
	
	/**
	 * Per-instance cache of the _out_null request header, filled on the first call.
	 */
	private Boolean isOutNull = null;
	
	private boolean isOutNull() {
		if(isOutNull == null) {
			RequestParam param = Bee.getRequestParam();
			isOutNull = param != null ? param.header.asBoolean("_out_null") : false;
		}
		// Nulls are emitted when either the header or the global null-property setting asks for
		// them.
		if(!isOutNull && !BConfig.OutConst.isNullProperty()) {
			return false;
		}
		return true;
	}
	
	
	@Override
	@JsonIgnore
	public Map<String, Object> outMap(OutListener outListener) {
		RequestParam rp = Bee.getRequestParam();
		// Recomputed on every call. Outside a request it is false; otherwise the
		// __tuomin_verify_code header decides, defaulting to true.
		isTuomin = rp == null ? false : rp.header.asBoolean("__tuomin_verify_code", true);
		if(outListener != null) {
			// The listener is told about this class and each joined table's bean class before any
			// value is produced.
			outListener.on(this.getClass());
			if(joinTables != null) {
				joinTables.forEach((qt)->{
					outListener.on(qt.getQbean().clazz);
				});
			}
		}
		
		Map<String, Object> map = new HashMap<>();
		Set<Map.Entry<String, TableField>> entrySet = tbItem.fields.entrySet();
		
		for(Map.Entry<String, TableField> e : entrySet) {
			String name = e.getKey();
			TableField field = e.getValue();
			// Underscore-prefixed names and fields marked @JsonIgnore or @Ignore never appear in
			// the output.
			if(name.startsWith("_") || (field.getField() != null && (field.getField().getAnnotation(JsonIgnore.class) != null
					|| field.getField().getAnnotation(Ignore.class) != null))) {
				continue;
			}
			// With returnFields set, unlisted scalar fields are skipped, while entity-typed fields
			// always pass.
			if(Tool.noEmpty(returnFields) && !returnFields.contains(name) && (field.getType() != null && !CBase.class.isAssignableFrom(field.getType()))) {
				continue;
			}
			// An other entry named field$ replaces the field value for one output only, because it
			// is removed when used.
			Object value = other.containsKey(name + "$") 
					? other.remove(name + "$") : field.value(this);
			// Empty values skip outValue and appear unchanged only when isOutNull allows.
			if(Format.isEmpty(value)) {
				if(isOutNull()) {
					map.put(name, value);
				}
				continue;
			}
			value = outValue(value,field);
			map.put(name, value);
		}
		//join过来的字段
		for(Map.Entry<String, Object> entry : other.entrySet()) {
			// This pass adds values from other that the first pass has not placed with a non-null
			// value.
			Object _obj = map.get(entry.getKey());
			if(_obj != null) {
				continue;
			}
			String name = entry.getKey();
			//join过来的，不用输出给前台吧
			if(name.startsWith("_") || (Tool.noEmpty(returnFields) && !returnFields.contains(name) && qtable.containsField(name))) {
				continue;
			}
			QTable.QField qfield = qtable != null ? qtable.getField(name) : null;
			//去关联表中查找字段定义
			if(qfield == null && joinTables != null) {
				for(QTable qt : joinTables) {
					if((qfield = qt.getField(name)) != null) {
						break;
					}
				}
			}
			//指定特殊的数据类型处理
			Object value = entry.getValue();
			if(value == null) {
				if(isOutNull()) {
					map.put(name, value);
				}
				continue;
			}
			// At most one conversion applies, in this order. Masking by the field's tuomin rule,
			// then encryption of configured Long ..._id values, then byte arrays turned into
			// objects, then a Long narrowed to Integer when it fits. For example, 42L becomes 42,
			// while 3000000000L stays a Long.
			if(isTuomin && qfield != null && Tool.Format.noEmpty(qfield.tuomin)) {
				value = Tool.tuomin(value.toString(), qfield.tuomin);
			}else if(name.endsWith("_id") && value instanceof Long 
					&& BConfig.OutConst.isEncryptPK(name)) {
				value = Tool.Security.encryptLong((Long)value);
			}else if(value.getClass().getName().equals("[B")) {
				value = Tool.Format.bytesToObject((byte[])value);
			}else if(value instanceof Long) {
				//前端无法处理Long问题
				Long lv = (Long)value;
				if(lv >= Integer.MIN_VALUE && lv <= Integer.MAX_VALUE) {
					value = lv.intValue();
				}
			}
			// A configured formatter wins. Otherwise dates are formatted with a null pattern.
			if(qfield != null && qfield.formatter != null) {
				value = Tool.Format.format(value, qfield.formatter);
			}else if(value instanceof Date) {
				value = Tool.Format.format(value, null);
			}
			map.put(name, value);
		}
		//补充方法属性
		for(Map.Entry<String, OMethod> e : tbItem.omethods.entrySet()) {
			String name = e.getKey();
			OMethod omethod = e.getValue();
			Object obj = omethod.call(this);
			if(obj instanceof Date) {
				obj = Tool.Format.format(obj, BConfig.OutConst.getDateformat());
			}else if(obj instanceof Long) {
				//前端无法处理Long问题
				Long lv = (Long)obj;
				if(lv >= Integer.MIN_VALUE && lv <= Integer.MAX_VALUE) {
					obj = lv.intValue();
				}
			}
			map.put(name, obj);
		}
		return map;
	}
	
	/** 指定字段输出方式*/
	private Object outValue(Object value,TableField field) {
		// One transformation is chosen by priority: @OutEncrypt on base fields, key encryption,
		// tuomin masking, bit-set fields, byte arrays, dates, then Long narrowing. Resulting
		// strings may then be reformatted. Encryption needs a non-empty Bee.getID().
		String name = field.getName();
		QTable.QField qfield = qtable!=null? qtable.getField(name) : null;
		if(field.isBase() && Tool.Format.noEmpty(Bee.getID()) && field.getField().isAnnotationPresent(OutEncrypt.class)) {
			String id = Bee.getID();
			String tmp = value.toString().trim();
			value = Security.encrypt(tmp, id);
		}else if(BConfig.OutConst.isEncryptPK() && Tool.Format.noEmpty(Bee.getID())
				&& ((field.isPk() && BConfig.OutConst.isEncryptPK(field.getName())) || 
						(tbItem.key != null &&
							BConfig.OutConst.isEncryptPK(tbItem.key.getName()) && 
							"parent_id".equalsIgnoreCase(field.getName()))
						|| name.endsWith("_id")
						&& BConfig.OutConst.isEncryptPK(name) && !name.equalsIgnoreCase("parent_id"))) {
			// Key encryption covers the primary key when configured, parent_id when the table key
			// is configured, and other configured ..._id names. Numbers below zero and strings
			// shorter than 32 characters are left as they are.
			if(value instanceof Number) {
				long pkvalue = ((Number)value).longValue();
				if(pkvalue >= 0) {
					value = Security.encryptLong(pkvalue);
				}
			}else {
				String id = Bee.getID();
				String tmp = value.toString().trim();
				if(tmp.length() >= 32) {
					value = Security.encrypt(tmp, id);
				}
			}
		}else if(isTuomin && Tool.Format.noEmpty(field.getTuomin())){
			value = Tool.tuomin(value.toString(), field.getTuomin());
		}else if(qfield != null && (QEnum.QType.LBYTES.equals(qfield.qtype) || QEnum.QType.IBYTES.equals(qfield.qtype))) {
			// Bit-set fields are listed as the powers of two they contain. 13 gives 1,4,8: 1 is
			// set, 2 is clear, 4 and 8 are set, and the loop stops at 16. The StringBuffer is
			// returned directly, skipping the string formatting below.
			StringBuffer sb = new StringBuffer();
			long lv = Tool.Format.objToLong(value);
			for(int i = 0;;i++) {
				long bv = (long)Math.pow(2, i);
				if(bv > lv) {
					break;
				}
				if((bv & lv) > 0) {
					sb.append(sb.length() > 0 ? "," : "").append(bv);
				}
			}
			return sb;
		}else if(value.getClass().getName().equals("[B")){
			value = Tool.Format.bytesToObject((byte[])value);
		}else if(value instanceof Date) {
			Date d = (Date)value;
			// Pattern precedence is @DateFormat on the field, then the QTable formatter, then the
			// configured output date format, and otherwise a null pattern.
			if(field.getField().isAnnotationPresent(DateFormat.class)) {
				DateFormat df = field.getField().getAnnotation(DateFormat.class);
				value = Tool.Format.format(d, df.value());
			}else if(getQTable() != null && getQTable().containsField(name) && getQTable().getField(name).formatter != null){
				value = Tool.Format.format(d, getQTable().getField(name).formatter) ;
			}else {
				String dateformat = BConfig.OutConst.getDateformat();
				if(Format.noEmpty(dateformat)) {
					value = Tool.Format.format(d, dateformat);
				}else {
					value = Tool.Format.format(d, null);
				}
			}
		}else if(value instanceof Long) {
			//前端无法处理Long问题
			Long lv = (Long)value;
			if(lv >= Integer.MIN_VALUE && lv <= Integer.MAX_VALUE) {
				value = lv.intValue();
			}
		}
		//对Json格式的增加格式化
		if(Tool.Format.noEmpty(value) && (value instanceof String)) {
			// Non-empty strings from @Json fields are formatted as JSON. Others use the QTable
			// formatter, and without one any text wrapped in braces is still formatted as JSON.
			if(field.getField() != null && field.getField().isAnnotationPresent(Json.class)) {
				value = Tool.Format.format(value, "json");
			}else {
				String formatter = null;
				if((getQTable() != null && getQTable().containsField(name) && (formatter=getQTable().getField(name).formatter) != null)){
					value = Tool.Format.format(value, formatter) ;
				}else{
					String s = value.toString().trim();
					if(s.startsWith("{") && s.endsWith("}")) {
						value = Tool.Format.format(s, "json");
					}
				}
			}
		}
		return value;
	}
	
	
	@SuppressWarnings("unchecked")
	private void outSet(Set list,OutListener listener) {
		Iterator it = list.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if(o instanceof CBase) {
				CBase tb = (CBase)o;
				it.remove();
				list.add(tb.outMap(listener));
			}else if(o instanceof List) {
				List l = (List)o;
				outList(l,listener);
			}else if(o instanceof Map) {
				Map vmap = (Map)o;
				outMap(vmap,listener);
			}else if(o instanceof Set) {
				Set s = (Set)o;
				outSet(s,listener);
			}
		}
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void outList(List list,OutListener listener) {
		for(int i=0;i<list.size();i++){
			Object o = list.get(i);
			if(o instanceof CBase) {
				CBase tb = (CBase)o;
				list.set(i, tb.outMap(listener));
			}else if(o instanceof List) {
				List l = (List)o;
				outList(l,listener);
			}else if(o instanceof Map) {
				Map vmap = (Map)o;
				outMap(vmap,listener);
			}else if(o instanceof Set) {
				Set s = (Set)o;
				outSet(s,listener);
			}
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void outMap(Map map,OutListener listener) {
		if(listener != null) {
			listener.on(this.getClass());
		}
		map.forEach((k,v)->{
			if(v instanceof CBase) {
				CBase tb = (CBase)v;
				map.put(k, tb.outMap(listener));
			}else if(v instanceof List) {
				List list = (List)v;
				outList(list,listener);
			}else if(v instanceof Map) {
				Map vmap = (Map)v;
				outMap(vmap,listener);
			}else if(v instanceof Set) {
				Set s = (Set)v;
				outSet(s,listener);
			}
		});
	}

	/**
	 * Visits other entries, then mapped fields, then registered methods. A key present in several
	 * places is reported more than once, and toMap keeps the last value.
	 */
	@Override
	public void forEach(BiConsumer<? super String, ? super Object> action) {
		//其它字段Field
		other.entrySet().forEach((entry)->{
			action.accept(entry.getKey(),entry.getValue());
		});
		//映射到对象的Field
		tbItem.fields.forEach((name,field)->{
			action.accept(name, field.value(this));
		});
		//方法函数
		if(tbItem.getMethods() != null) {
			for(Map.Entry<String, Method> entry : tbItem.getMethods().entrySet()) {
				String name = entry.getKey();
				Method method = entry.getValue();
				Object value = Tool.callMethod(this, method);
				// A method whose result equals this object is skipped, so the table itself is
				// never handed to the action.
				if(value != null && value.equals(this)) {
					continue;
				}
				action.accept(name, value);
			}
		}
	}
	
	/**
	 * 克隆表
	 * @return
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T cloneTable() {
		try {
			// super.clone copies field references, so other and extend get new maps here. The
			// table item, Sqlexe, join tables and return fields stay shared with the original.
			// Null is returned only if cloning is refused.
			Table t = (Table)super.clone();
			t.other = new HashMap<>(other);
			t.extend = new HashMap<>(extend);
			return (T)t;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	
	/**
	 * 克隆表
	 * @param clazz
	 * @return
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T cloneTable(Class<T> clazz) {
		// A target type that this class is assignable to gets a plain clone. Otherwise a new
		// instance is filled.
		if(clazz.isAssignableFrom(this.getClass())) {
			return cloneTable();
		}
		T ins = Holder.newInstance(clazz);
		if(CBase.class.isAssignableFrom(clazz)) {
			// Another CBase receives the data source, tuomin flag, Sqlexe and all values through
			// setValue: other entries first, then mapped fields.
			CBase cb = (CBase)ins;
			cb.setDSName(getDSName());
			cb.setTuomin(isTuomin);
			cb.setSqlexe(sqlexe);

			//其它字段Field
			other.entrySet().forEach((entry)->{
				cb.setValue(entry.getKey(),entry.getValue());
			});
			//映射到对象的Field
			tbItem.fields.forEach((name,field)->{
				cb.setValue(name, get(name));
			});
		}else {
			Map<String, Field> fields = Tool.getDeclaredFields(clazz);
			fields.forEach((fkey,field)->{
				//先看模版是否有这个
				Object value = getValue(Tool.toUnderlineName(field.getName()));
				if(value == null) {
					return;
				}
				if(CBase.class.isAssignableFrom(field.getType()) && CBase.class.isAssignableFrom(value.getClass())) {
					//克隆实体
					CBase cb = (CBase)value;
					Tool.setDeclaredField(ins, field, cb.cloneTable(field.getType()));
				}else {
					Tool.setDeclaredField(ins, field, value);
				}
			});
		}
		return ins;
	}

	@Override
	public boolean isValue(String fieldName) {
		// True when the key is mapped or present in other, even if its value is null.
		if(tbItem.fields.containsKey(fieldName)
				|| other.containsKey(fieldName)) {
			return true;
		}
		return false;
	}

	@Override
	public Object put(String key, Object value) {
		setValue(key, value);
		return value;
	}

	@Override
	public Object remove(String key) {
		// Removes only from other; mapped field values are not cleared.
		return other.remove(key);
	}

	@Override
	public VSql build(QEnum.Func func) {
		// Returns null instead of throwing when there is no table definition.
		if(qtable == null) {
			return null;
		}
		return qtable.build(func, toRequestParam());
	}

	@Override
	public JsonNode toJson() {
		this.flush();
		Map<String, ?> nvals = toMap();
		return Tool.Json.objToJson(nvals);
	}

	@Override
	public String toXml() {
		this.flush();
		Map<String, ?> nvals = toMap();
		return Tool.Xml.objToXml(nvals);
	}
	
	/**
	 * Built from forEach. Collections and maps are copied with entity elements turned into JSON
	 * nodes, nested entities become JSON, and null values are dropped.
	 */
	public Map<String, Object> toMap(){
		Map<String, Object> nvals = new HashMap<String, Object>();
		this.forEach((key,value)->{
			if(value instanceof Collection) {
				List list = new ArrayList<>();
				Collection c = (Collection) value;
				for(Object v :c) {
					if(v instanceof CBase) {
						list.add(((CBase)v).toJson());
					}else {
						list.add(v);
					}
				}
				nvals.put(key, list);
			}else if(value instanceof Map) {
				Map vmap = new HashMap();
				Map map = (Map) value;
				Set<Map.Entry> set = map.entrySet();
				for(Map.Entry entry : set) {
					Object k = entry.getKey();
					Object v = entry.getValue();
					if(v instanceof CBase) {
						vmap.put(k, ((CBase) v).toJson());
					}else {
						vmap.put(k, v);
					}
				}
				nvals.put(key, vmap);
			}else if(value instanceof CBase) {
				nvals.put(key, ((CBase) value).toJson());
			}else if(value != null) {
				nvals.put(key, value);
			}
		});
		return nvals;
	}
	
	@Override
	public JsonNode toJsonAndDefine() {
		this.flush();
		Map<String, Object> nvals = new HashMap<String, Object>();
		this.forEach((key,value)->{
			if(value instanceof Collection) {
				List list = new ArrayList<>();
				Collection c = (Collection) value;
				c.forEach((v)->{
					if(v instanceof CBase) {
						list.add(((CBase)v).toJsonAndDefine());
					}else {
						list.add(v);
					}
				});
				nvals.put(key, list);
			}else if(value instanceof Map) {
				Map vmap = new HashMap();
				Map map = (Map) value;
				map.forEach((k,v)->{
					if(v instanceof CBase) {
						vmap.put(k, ((CBase) v).toJsonAndDefine());
					}else {
						vmap.put(k, v);
					}
				});
				nvals.put(key, vmap);
			}else if(value instanceof CBase) {
				nvals.put(key, ((CBase) value).toJsonAndDefine());
			}else {
				nvals.put(key, value);
			}
		});
		if(qtable != null) {
			Map<String, Object> define = new HashMap<>();
			define.put("dsname", qtable.datasource);
			define.put("table", qtable.name);
			define.put("fields", qtable.getFields());
			if(qtable.pk() != null) {
				define.put("pkname", qtable.pk().name);
			}
			nvals.put("@define", define);
		}
		return Tool.Json.objToJson(nvals);
	}
	
}
