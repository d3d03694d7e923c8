/*
 * Represents one table or view row as a map from column name to value, built on the table metadata
 * (TableItem and QTable) that the constructor resolves from the subclass. Values from JSON, string
 * maps, ResultSets or request parameters pass through setValue and then put. put stores the form
 * that is output, such as an encrypted id, a formatted or masked value, or bit flags split into a
 * list, and keeps the raw value in oldIds. Hidden values, such as any "password" key, go to
 * hideValues instead of the map. getValue and get(String) read the raw side first, while toMap,
 * toJson and outMap turn the stored entries into output.
 */
package bee.cloud.engine.db.core;

import bee.cloud.config.BConfig;
import bee.cloud.core.Bee;
import bee.cloud.core.db.BusinessManage;
import bee.cloud.core.db.Holder;
import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.config.sqlmap.QTable;
import bee.cloud.engine.db.CommTable;
import bee.cloud.engine.db.Sqlexe;
import bee.cloud.engine.db.annotation.Out;
import bee.cloud.engine.db.relation.TableField;
import bee.cloud.engine.db.relation.TableItem;
import bee.cloud.engine.db.relation.Tables;
import bee.cloud.engine.util.Json;
import bee.tool.DEN;
import bee.tool.ENC;
import bee.tool.Tool;
import bee.tool.err.BeeException;
import bee.tool.ooc.Bean;
import bee.tool.string.Bson;
import bee.tool.string.Encrypt;
import bee.tool.string.Format;
import bee.tool.string.Security;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * 表、视图实例
 */
public abstract class Engine extends HashMap<String, Object> implements CBase {

	private static final long serialVersionUID = -4348110099246076447L;
	protected String dsname;// 数据源名称
	protected QTable qtable;
	protected Sqlexe sqlexe;
	/**
	 * When true, put stores and toMap returns masked values for fields that have a masking rule.
	 * outMap can also switch it on for the rest of this object's life.
	 */
	protected boolean isTuomin = false;
	protected TableItem tbItem;
	/**
	 * Raw values whose map entry holds an encrypted, formatted, masked or expanded form. getValue
	 * reads this map before the visible map.
	 */
	protected Map<String, Object> oldIds = new HashMap<>();
	/**
	 * Values kept out of the visible map. A key present here, even with a null value, routes later
	 * put calls for that field here.
	 */
	protected Map<String, Object> hideValues = new HashMap<>();
	protected Set<QTable> joinTables;// 一次联接中所有的表
	/**
	 * When not empty, outMap drops any table column that is not listed here. Keys that are not
	 * table columns always pass.
	 */
	private Set<String> returnFields; // 返回列公开

	public Engine() {
		// Table metadata is resolved once per class, and Tables.init builds it on first use.
		// Pre-seeding the hidden field names with null makes put send their values to hideValues
		// from the start.
		TableItem item = Tables.getTableItem(getClass());
		if (item == null) {
			item = Tables.init(getClass());
		}
		tbItem = item;
		dsname = tbItem != null ? tbItem.datasource : null;
		qtable = tbItem != null ? tbItem.qtable : null;
		if (tbItem != null && tbItem.hideFields != null) {
			tbItem.hideFields.forEach(name -> hideValues.put(name, null));
		}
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
	public TableItem getTableItem() {
		return tbItem;
	}

	@Override
	public Object get(String fieldName) {
		return getValue(fieldName);
	}

	@Override
	public void setSqlexe(Sqlexe sqlexe) {
		this.sqlexe = sqlexe;
	}

	@Override
	public QTable getQTable() {
		return qtable;
	}

	@Override
	public Set<QTable> getJoinTable() {
		return joinTables;
	}

	@Override
	public Set<Entry<String, Object>> entrySet() {
		// Both branches return the plain map entries, so the business context lookup does not
		// change the result.
		BusinessManage bm = BusinessManage.getBusinessManage();
		if (bm != null && !bm.getWork().isOut()) {
			return super.entrySet();
		}
		return super.entrySet();
	}

	/** 设置表，如先前已经赋值，则不更改表值 */
	public void setQTable(QTable qtable) {
		// The first table assigned wins. A later call keeps the existing table, data source name
		// and metadata.
		if (this.qtable == null) {
			this.qtable = qtable;
			dsname = this.qtable != null ? this.qtable.datasource : null;
			tbItem = Tables.getTableItem(qtable);
		}
	}

	@Override
	public void setTuomin(boolean isTuomin) {
		this.isTuomin = isTuomin;
	}

	@Override
	public boolean isTuomin() {
		return isTuomin;
	}

	public void addHideField(String name) {
		// A value already in the map is moved into hideValues. remove also clears any raw copy in
		// oldIds and the camel case entry.
		if (containsKey(name)) {
			hideValues.put(name, remove(name));
		} else {
			hideValues.put(name, null);
		}
	}

	public void removeHildeField(String name) {
		// The value goes back through put, so encryption and formatting are applied again. An
		// empty value is dropped unless null properties are output.
		Object value = hideValues.remove(name);
		put(name, value);
	}

	@Override
	public void setDSName(String dsname) {
		this.dsname = dsname;
	}

	@Override
	public String getDSName() {
		// An explicit non-empty data source name wins, then the table's, then the metadata
		// table's, else null.
		return Tool.Format.noEmpty(dsname) ? dsname
				: qtable != null ? qtable.datasource : tbItem != null && tbItem.qtable != null ? tbItem.qtable.datasource : null;
	}

	/** 所有字段，含私有变量名 */
	@Override
	public Set<String> getFields() {
		// Union of the names currently stored in the map and the names mapped by the table
		// metadata. Mapped fields are included even when they have no value yet.
		Set<String> fields = new HashSet<>(keySet());
		if (tbItem != null && tbItem.fields != null) {
			fields.addAll(tbItem.fields.keySet());
		}
		return fields;
	}

	@Override
	public void instance(JsonNode jn) {
		// The JSON is flattened to string values first, so typed values arrive at setValue as
		// text.
		Map<String, String> map = Bson.toMap(jn);
		instance(map);
	}

	@Override
	public void instance(Map<String, String> map) {
		if (map == null) {
			return;
		}
		for (Entry<String, String> entry : map.entrySet()) {
			String field = entry.getKey();
			String value = entry.getValue();
			setValue(field, value);
		}
	}

	@Override
	public void instance(ResultSet rs) {
		try {
			// Column labels are used, so SQL aliases become the keys. JDBC columns are 1-based.
			// Any failure is rethrown wrapped in BeeException.
			ResultSetMetaData metaData = rs.getMetaData();
			int count = metaData.getColumnCount();
			for (int col = 1; col <= count; col++) {
				String field = metaData.getColumnLabel(col);
				Object value = rs.getObject(col);
				setValue(field, value);
			}
		} catch (Exception e) {
			throw new BeeException(e);
		}
	}

	@Override
	public void instance(RequestParam param) {
		param.forEach((field, node) -> {
			// A JSON null or missing node becomes a Java null instead of the text "null".
			setValue(field, node.asText(null));
		});
	}

	@Override
	public boolean isValue(String fieldName) {
		// Checks only that the field is known or stored, not that its value is non-null.
		if ((tbItem == null || !tbItem.fields.containsKey(fieldName)) && !containsKey(fieldName)) {
			return false;
		}
		return true;
	}

	@Override
	public Object getValue(String fieldName) {
		return getValue(fieldName, null);
	}

	@Override
	public Object remove(String fieldName) {
		// One removal clears the field from all four places: raw ids, hidden values, and the map
		// under both the given and camel case names. toSingle merges what they held into one
		// result.
		Object obj = Tool.Value.toSingle(oldIds.remove(fieldName), hideValues.remove(fieldName), super.remove(fieldName), super.remove(Tool.toCamelCaseName(fieldName)));
		return obj;
	}

	@Override
	public Object getValue(String fieldName, Object defValue) {
		if (fieldName == null) {
			return defValue;
		}
		Object v;
		// Lookup order: mapped object field, then original value, then hidden value, then map
		// entry under the name or its camel case form.
		// A field built from a QTable has no Java field: its value is in the map.
		if (tbItem != null && tbItem.fields.containsKey(fieldName) && tbItem.fields.get(fieldName).getField() != null) {
			v = tbItem.fields.get(fieldName).value(this);
		} else if (oldIds.containsKey(fieldName)) {
			v = oldIds.get(fieldName);
		} else if (hideValues.containsKey(fieldName)) {
			v = hideValues.get(fieldName);
		} else {
			v = super.containsKey(fieldName) ? super.get(fieldName) : super.get(Tool.toCamelCaseName(fieldName));
		}
		return v == null ? defValue : v;
	}

	@Override
	public Long getValueByLong(String fieldName) {
		return getValueByLong(fieldName, null);
	}

	@Override
	public Long getValueByLong(String fieldName, Long defValue) {
		// The default is applied before conversion, so a missing field yields the converted
		// default.
		return Format.objToLong(getValue(fieldName, defValue));
	}

	@Override
	public Integer getValueByInt(String fieldName) {
		return getValueByInt(fieldName, null);
	}

	@Override
	public Integer getValueByInt(String fieldName, Integer defValue) {
		return Format.objToInt(getValue(fieldName, defValue));
	}

	@Override
	public Boolean getValueByBoolean(String fieldName) {
		return getValueByBoolean(fieldName, null);
	}

	@Override
	public Boolean getValueByBoolean(String fieldName, Boolean defValue) {
		return Format.objToBoolean(getValue(fieldName, defValue));
	}

	@Override
	public Date getValueByDate(String fieldName) {
		return getValueByDate(fieldName, null);
	}

	@Override
	public Date getValueByDate(String fieldName, Date defValue) {
		// get with a String argument resolves to getValue, so the raw value from oldIds is used,
		// such as the Date stored there when a date format is configured. A non-Date value is
		// parsed from its text.
		Object obj = get(fieldName);
		if (obj == null) {
			return defValue;
		}
		if (obj instanceof Date) {
			return (Date) obj;
		}
		return new Date(Tool.Format.strToDate(obj.toString()).getTime());
	}

	@Override
	public String getValueByString(String fieldName) {
		return getValueByString(fieldName, null);
	}

	@Override
	public String getValueByString(String fieldName, String defValue) {
		Object value = getValue(fieldName, defValue);
		if (value == null) {
			return defValue;
		}
		if (value instanceof String) {
			return (String) value;
		}
		// A non-string value that Format counts as empty also yields the default.
		return Format.isEmpty(value) ? defValue : (value + "");
	}

	@Override
	public Double getValueByDubble(String fieldName) {
		return getValueByDubble(fieldName, null);
	}

	@Override
	public Double getValueByDubble(String fieldName, Double defValue) {
		return Tool.Format.objToDouble(get(fieldName), defValue);
	}

	@Override
	public Float getValueByFloat(String fieldName) {
		return getValueByFloat(fieldName, null);
	}

	@Override
	public Float getValueByFloat(String fieldName, Float defValue) {
		return Tool.Format.objToFloat(get(fieldName), defValue);
	}

	/** 获得表别名，只在在联接中使用 */
	public String getTableAlias() {
		return tbItem.alias;
	}

	/** 根据命名规则取表库名称 */
	@Override
	public String getTableName() {
		return tbItem.name;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T cloneTable() {
		try {
			// HashMap.clone copies the entries but not the values they refer to. The side maps are
			// copied again so that edits to the clone's raw or hidden values leave this object
			// untouched. On failure the result is null.
			Engine eng = (Engine) super.clone();
			eng.oldIds = new HashMap<>(oldIds);
			eng.hideValues = new HashMap<>(hideValues);
			return (T) eng;
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public <T> T cloneTable(Class<T> clazz) {
		// A target type this class already satisfies gets a plain clone.
		if (clazz.isAssignableFrom(this.getClass())) {
			return cloneTable();
		}
		Engine eng = (Engine) cloneTable();
		T ins = Holder.newInstance(clazz);
		if (CBase.class.isAssignableFrom(clazz)) {
			CBase cb = (CBase) ins;
			cb.setDSName(eng.getDSName());
			cb.setTuomin(eng.isTuomin);
			cb.setSqlexe(eng.sqlexe);
			if (eng instanceof CommTable) {
				eng.forEach((name, value) -> {
					cb.setValue(name, value);
				});
			} else {
				// For a typed table, each mapped field name is turned into its underscore form and
				// copied only if this object holds it. setValue then runs it through the target's
				// own put.
				eng.tbItem.fields.forEach((name, field) -> {
					name = Tool.toUnderlineName(name);
					if (eng.containsField(name)) {
						cb.setValue(name, eng.get(name));
					}
				});
			}
		}
		// Copying oldIds and hideValues as well keeps the target's raw reads matching the source.
		// setQTable only takes effect if the target has no table yet.
		if (ins instanceof Engine) {
			Engine eg = ((Engine) ins);
			eg.setQTable(eng.qtable);
			eg.putAll(eng);
			eg.oldIds.putAll(eng.oldIds);
			eg.hideValues.putAll(eng.hideValues);
		} else if (ins instanceof CBase) {
			CBase base = (CBase) ins;
			eng.forEach((k, v) -> {
				// A target that is not an Engine receives raw values where they exist, then the
				// hidden values, so it never sees encrypted or formatted forms.
				Object nValue = eng.oldIds.containsKey(k) ? eng.oldIds.get(k) : v;
				base.setValue(k, nValue);
			});
			eng.hideValues.forEach((k, v) -> {
				base.setValue(k, v);
			});
		}
		return ins;
	}

	/** 是否已包括该字段 */
	public boolean containsField(String name) {
		// Same test as isValue, but tbItem must not be null here.
		if (!tbItem.fields.containsKey(name) && !containsKey(name)) {
			return false;
		}
		return true;
	}

	private Boolean isOutNull = null;

	private boolean isOutNull() {
		// Read once per instance from the request header "_out_null" and cached. Without a current
		// request it is false.
		if (isOutNull == null) {
			RequestParam param = Bee.getRequestParam();
			isOutNull = param != null ? param.header.asBoolean("_out_null") : false;
		}
		return isOutNull;
	}

	@Override
	public Object put(String field, Object value) {
		if (this == value) {
			throw new BeeException("不能增加自身对象，疯子、大笨象！");
		}
		// Empty values are stored only when output of null properties is configured or requested,
		// and null is returned either way.
		if (Format.isEmpty(value)) {
			if (BConfig.OutConst.isNullProperty() || isOutNull()) {
				super.put(field, value);
			}
			return null;
		}
		if (value instanceof Engine) {
			return super.put(field, value);
		}
		if ("password".equalsIgnoreCase(field)) {
			hideValues.put(field, value);
			return value;
		}
		Object envalue = null;
		// Encrypted ids cover the primary key when a request id is present, "parent_id" when the
		// primary key is configured for encryption, and any other "_id" field configured for
		// encryption.
		if (Tool.Format.noEmpty(Bee.getID()) && qtable != null && qtable.pk() != null && BConfig.OutConst.isEncryptPK(qtable.pk().name) && qtable.pk().name.equalsIgnoreCase(field) || qtable != null && qtable.pk() != null && BConfig.OutConst.isEncryptPK(qtable.pk().name) && field.equalsIgnoreCase("parent_id") || field.endsWith("_id") && BConfig.OutConst.isEncryptPK(field) && !field.equalsIgnoreCase("parent_id")) {
			String id = Bee.getID();
			if (value instanceof Number) {// 主键以long存放
				long pkvalue = ((Number) value).longValue();
				// Negative numeric ids, and string ids shorter than 32 characters, are stored
				// unchanged.
				if (pkvalue >= 0) {
					envalue = Format.noEmpty(id) ? Security.encryptLong(pkvalue) : pkvalue;
					oldIds.put(field, pkvalue);
				}
			} else {// 主键以String存放
				String tmp = value.toString().trim();
				if (tmp.length() >= 32) {// 36:UUID, 32：MD5
					oldIds.put(field, tmp);
					envalue = Format.noEmpty(id) ? Security.encrypt(tmp, id) : tmp;
				}
			}
		}
		// The Java field gets the incoming value before any conversion below. The map may hold a
		// different form.
		if (tbItem != null && tbItem.fields.containsKey(field)) {
			tbItem.fields.get(field).value(this, value);
		}
		if (hideValues.containsKey(field)) {
			hideValues.put(field, value);
			return value;
		}
		// --end 需要加密中的字段
		QTable.QField qfield = qtable != null ? qtable.getField(field) : null;
		// The Calendar uses the default time zone and keeps the milliseconds, so
		// 2020-01-02T03:04:05.678 becomes the Date for that local time.
		if (value instanceof LocalDateTime) {// Java8 时空模型处理
			LocalDateTime ldt = (LocalDateTime) value;
			Calendar cd = Calendar.getInstance();
			cd.set(ldt.getYear(), ldt.getMonthValue() - 1, ldt.getDayOfMonth(), ldt.getHour(), ldt.getMinute(), ldt.getSecond());
			cd.set(Calendar.MILLISECOND, ldt.get(ChronoField.MILLI_OF_SECOND));
			value = Tool.Dater.instence(cd.getTimeInMillis()).getDate();
		}
		if (value instanceof Date) {// 日期用长整形表示
			String dateformat = BConfig.OutConst.getDateformat();
			Date d = (Date) value;
			if (Format.noEmpty(dateformat)) {
				// With a format, the map shows text and oldIds keeps the Date. Without one, the
				// map stores epoch milliseconds.
				SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
				envalue = sdf.format(d);
				oldIds.put(field, value);// 一般日期不加密，以它参与加密运算
			} else {
				value = ((Date) value).getTime();
			}
		} else if (qfield != null && (QEnum.QType.LBYTES.equals(qfield.qtype) || QEnum.QType.IBYTES.equals(qfield.qtype))) {
			// 按位拆分为逗号分隔的2的幂
			StringBuffer sb = new StringBuffer();
			long lv = Tool.Format.objToLong(value);
			// The loop stops at the first power of two above the value. For 13 that is 16, after
			// it has collected "1,4,8", and oldIds keeps 13. A value of 0 or less gives an empty
			// list.
			for (int i = 0; true; i++) {
				long bv = (long) Math.pow(2, i);
				if (bv > lv) {
					envalue = sb;
					oldIds.put(field, lv);
					break;
				} else if ((bv & lv) > 0) {
					sb.append(sb.length() > 0 ? "," : "").append(bv);
				}
			}
		} else if (qfield != null && QEnum.QType.CHARACTER.equals(qfield.qtype) && qfield.encrypt != null) {// 还原解密
			DEN den = Bean.bean.getBean(DEN.class);
			// The stored string is parsed into an encryption body, and its parts are decrypted
			// back to plain text before storing.
			ENC.Body body = den.toBody(value.toString());
			value = Encrypt.decrypt(body.getD(), body.getT(), body.getV());
		}
		// Masking runs last, so it replaces any encrypted or formatted form, and the unmasked
		// value goes to oldIds.
		if (value != null && isTuomin && qtable != null && qtable.containsField(field) && Tool.Format.noEmpty(qtable.getFields().get(field).tuomin)) {
			envalue = Tool.tuomin(value.toString(), qtable.getFields().get(field).tuomin);
			oldIds.put(field, value);
		}
		super.put(field, (envalue != null ? envalue : value));
		// The caller gets the converted value, such as epoch millis or decrypted text, not the
		// form stored in the map.
		return value;
	}

	@Override
	public void setValue(String fieldName, Object value) {
		String tmp = Tool.toUnderlineName(fieldName);// 从数据库取出的值，所有key均下划线
		// True when the name was already in underscore form, such as "user_name". A camel case
		// name such as "userName" grows by one character and does not set the Java field here.
		boolean sameLength = fieldName.length() == tmp.length();
		if (value instanceof byte[]) {
			value = Tool.Format.bytesToObject((byte[]) value);
		}
		if (tmp.endsWith("__$")) {// SQL中自定义的值
			// An alias such as "total__$" is stored as "total".
			tmp = tmp.substring(0, tmp.length() - ("__$".length()));
		}
		if (value != null) {// OrcleDB类型转换
			String cls = value.getClass().getName();
			// Oracle driver types are matched by class name and converted through reflection, so
			// there is no compile-time dependency on the driver.
			if ("oracle.sql.TIMESTAMP".equals(cls)) {
				value = Tool.callMethod(value, "timestampValue");
			} else if ("oracle.sql.DATE".equals(cls)) {
				value = Tool.callMethod(value, "dateValue");
			} else if ("oracle.sql.BLOB".equals(cls)) {
				value = Tool.callMethod(value, "binaryStreamValue");
			}
		}
		put(tmp, value);
		if (sameLength) {
			setFieldValue(fieldName, value);
		}
	}

	private void setFieldValue(String fieldName, Object value) {
		fieldName = Tool.toCamelCaseName(fieldName);// 下划线装驼峰
		if (tbItem != null && tbItem.fields.containsKey(fieldName)) {
			TableField tableField = tbItem.fields.get(fieldName);
			tableField.value(this, value);
		} else {
			// A name not in the metadata map is looked up as a declared field of this class. If
			// setting it throws, the field keeps its old value.
			Field field = tbItem != null ? tbItem.getField(fieldName, this.getClass()) : null;
			if (field != null) {
				try {
					field.set(this, value);
				} catch (Exception e) {
				}
			}
		}
	}

	public void each(BiConsumer<String, Object> action) {
		// Each field is visited once with its raw value: hidden values, then raw ids, then the
		// remaining map entries and Out-method results.
		hideValues.forEach((field, value) -> {
			action.accept(field, value);
		});
		oldIds.forEach((field, value) -> {
			action.accept(field, value);
		});
		forEach((field, value) -> {
			if (!oldIds.containsKey(field) && !hideValues.containsKey(field)) {
				action.accept(field, value);
			}
		});
	}

	@Override
	public String toString() {
		Json json = new Json();
		forEach((key, value) -> {
			// Output covers map entries and Out-method results, minus hidden keys.
			if (!hideValues.containsKey(key)) {
				json.append(key, value);
			}
		});
		return json.toString();
	}

	@Override
	public Object get(Object key) {
		// Unlike get(String), this returns the stored form, such as an encrypted id or formatted
		// date.
		return super.get(key);
	}

	@SuppressWarnings("unused")
	protected Set<Method> getDeclaredMethods(Class<? super Engine> table) {
		Class<? super Engine> sup = table;
		Set<Method> methods = new HashSet<>();
		// Walks up from the given class, collecting methods annotated with Out. It stops at Object
		// or at a class whose canonical name contains "db.core.Table" after its first character.
		do {
			String clsName = sup.getCanonicalName();
			if (clsName.indexOf("db.core.Table") > 0 || "java.lang.Object".equalsIgnoreCase(clsName)) {
				break;
			}
			Method[] sMethods = sup.getDeclaredMethods();
			for (Method m : sMethods) {
				if (m.isAnnotationPresent(Out.class)) {
					methods.add(m);
				}
			}
			sup = sup.getSuperclass();
		} while (true);
		return methods;
	}

	@Override
	public void forEach(BiConsumer<? super String, ? super Object> action) {
		super.forEach(action);
		if (tbItem != null && tbItem.getMethods() != null) {
			for (Entry<String, Method> entry : tbItem.getMethods().entrySet()) {
				String name = entry.getKey();
				Method method = entry.getValue();
				// Each method registered in the table metadata is invoked on every iteration, and
				// its result is reported under the registered name after the map entries.
				Object value = Tool.callMethod(this, method);
				// A result equal to this object is skipped, so the object never appears inside
				// itself.
				if (value != null && value.equals(this)) {// 跳过返回自身的方法
					continue;
				}
				action.accept(name, value);
			}
		}
	}

	@Override
	public JsonNode toJson() {
		return Tool.Json.objToJson(toMap());
	}

	@Override
	public String toXml() {
		return Tool.Xml.objToXml(toMap());
	}

	public Map<String, Object> toMap() {
		Map<String, Object> nvals = new HashMap<>();
		// Only the visible values: hidden fields and the raw keys kept in oldIds stay out.
		forEach((key, value) -> {
			// Masking rules come from the own table first, then from the first joined table that
			// has a field with this name.
			QTable.QField qfield = tbItem.qtable != null ? tbItem.qtable.getField(key) : null;
			if (qfield == null && joinTables != null) {
				for(QTable qt : joinTables) {
					qfield = qt.getField(key);
					if (qfield != null) {					
						break;
					}
				}
			}
			// Nested CBase values, alone or inside collections and maps, are turned into JSON.
			// Other elements are copied as they are.
			if (value instanceof Collection) {
				List list = new ArrayList<>();
				((Collection<?>) value).forEach(v -> {
					if (v instanceof CBase) {
						list.add(((CBase) v).toJson());// 数组对象
					} else {
						list.add(v);
					}
				});
				nvals.put(key, list);
			} else if (value instanceof Map) {
				Map vmap = new HashMap<>();
				((Map<?, ?>) value).forEach((k, v) -> {
					if (v instanceof CBase) {
						vmap.put(k, ((CBase) v).toJson());// 对象
					} else {
						vmap.put(k, v);// 对象
					}
				});
				nvals.put(key, vmap);
			} else if (value instanceof CBase) {
				nvals.put(key, ((CBase) value).toJson());// 对象
			} else if (isTuomin && qfield != null && Tool.Format.noEmpty(qfield.tuomin)) {
				nvals.put(key, Tool.tuomin(value.toString(), qfield.tuomin));
			} else {
				nvals.put(key, value);
			}
		});
		return nvals;
	}

	/** 输出结果，附带字段说明 */
	@Override
	public JsonNode toJsonAndDefine() {
		Map<String, Object> nvals = new HashMap<>();
		if (qtable != null) {
			// Values are read through get(String), so raw values from oldIds and hideValues appear
			// here instead of their stored forms.
			qtable.getFields().forEach((fname, qfield) -> {
				nvals.put(fname, this.get(fname));
			});
		}
		if (qtable != null) {
			Map<String, Object> define = new HashMap<>();
			define.put("dsname", qtable.datasource);
			define.put("table", qtable.name);
			define.put("fields", qtable.getFields());
			if (qtable.pk() != null) {
				define.put("pkname", qtable.pk().name);
			}
			nvals.put("@define", define);
		}
		return Tool.Json.objToJson(nvals);
	}

	/** 输出对象，不包括内部变量 */
	@Override
	@JsonIgnore
	public Map<String, Object> outMap() {
		return outMap(new OutListener() {
			@Override
			public void on(Class<?> clazz) {
			}
		});
	}

	/** 输出对象，不包括内部变量 */
	@Override
	@JsonIgnore
	public Map<String, Object> outMap(OutListener outListener) {
		RequestParam rp = Bee.getRequestParam();
		// Any request other than a SELECT turns masking on, and the flag stays on for later calls
		// on this object.
		isTuomin = isTuomin || (rp != null && !QEnum.Func.SELECT.equals(rp.toFunc()));
		if (outListener != null) {
			// The listener is told about this class and about the bean class of each joined table
			// that has one.
			outListener.on(this.getClass());
			if (joinTables != null) {
				joinTables.forEach(qt -> {
					if (qt.getQbean() != null) {
						outListener.on(qt.getQbean().clazz);
					}
				});
			}
		}
		Map<String, Object> map = new HashMap<>();
		// Only map entries are output. Out-method results from the overridden forEach are not
		// included.
		super.forEach((key, value) -> {
			if (key.startsWith("_")) {// 舍弃以_开头的字段
				return;
			}
			if (Tool.noEmpty(returnFields) && !returnFields.contains(key) && qtable.containsField(key)) {
				return;
			}
			if (value == null) {
				if (isOutNull()) {
					map.put(key, value);
				}
				return;
			}
			if (value.getClass().getName().equals("[B")) {
				value = Tool.Format.bytesToObject((byte[]) value);
			}
			String formatter = getQTable() != null && getQTable().containsField(key) ? getQTable().getField(key).formatter : null;
			if (formatter != null) {
				value = Tool.Format.format(value, formatter);
			} else if (value instanceof Date) {// 日期输出
				value = Tool.Format.format(value, null);
			} else if (value instanceof Long) {
				Long lv = (Long) value;
				// Longs within int range are narrowed, so 42L is output as 42.
				if (lv >= Integer.MIN_VALUE && lv <= Integer.MAX_VALUE) {
					value = lv.intValue();
				}
			} else if (value instanceof BigDecimal) {
				BigDecimal bd = (BigDecimal) value;
				// The fraction is dropped, so 12.7 becomes 12, and values outside the int range
				// stay long.
				Long lv = bd.longValue();
				if (lv >= Integer.MIN_VALUE && lv <= Integer.MAX_VALUE) {
					value = lv.intValue();
				} else {
					value = lv;
				}
			} else if (value instanceof String) {
				String s = value.toString().trim();
				// Text that looks like a JSON object is run through the "json" formatter.
				if (s.startsWith("{") && s.endsWith("}")) {
					value = Tool.Format.format(s, "json");
				}
			}
			map.put(key, value);
		});
		return map;
	}

}
