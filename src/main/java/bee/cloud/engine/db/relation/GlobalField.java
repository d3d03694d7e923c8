/*
 * Describes one mapped column of the engine's row objects, built either from a query-map field or
 * by reflection over a Java field. The reflective constructor takes the column name, alias, memo,
 * tuomin and dict codes and the encryption flag from annotations. For List fields it unwraps the
 * element type, so lists of CBase rows are marked as collections. value(table) reads a value.
 * value(table, value) converts or clones incoming data to the resolved type, decrypts it when an
 * encryption flag is present, and sets the field reflectively.
 */
package bee.cloud.engine.db.relation;

import bee.cloud.engine.config.sqlmap.QTable;
import bee.cloud.engine.db.annotation.Children;
import bee.cloud.engine.db.annotation.Column;
import bee.cloud.engine.db.annotation.Dict;
import bee.cloud.engine.db.annotation.Encrypt;
import bee.cloud.engine.db.annotation.Tuomin;
import bee.cloud.engine.db.core.CBase;
import bee.tool.Tool;
import bee.tool.string.Format;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.List;

/**
 * 字段信息。<br>
 * 
 * 包括字段名称（<b>name</b>）、字段类型（<b>type</b>）<br>
 * 字段说明（<b>memo</b>）<br>
 * 
 * 如果该字段是多两（List&lt;Object&gt;），即一对多，多对多<br>
 * isMore 为 <b>true</b>
 *
 */
public abstract class GlobalField {
	
	/**
	 * 字段名称
	 */
	protected String name;
	
	
	protected String alias;
	
	/**
	 * 字段说明
	 */
	protected String memo;
	
	/**
	 * 字段类型
	 */
	protected Class<?> type;

	/**
	 * Null, together with type, when built from a QField.
	 */
	protected Field field;

	/**
	 * 是否集合。集合类型：<br>
	 * 1. 一对多<br>
	 * 2. 多对多
	 */
	protected boolean isMore;
	
	protected String tuomin;
	
	protected String dict;
	
	/**
	 * Null without an Encrypt annotation; any non-null value, false included, makes the setter
	 * attempt decryption.
	 */
	protected Boolean encrypt;
	
	/**
	 * True for Number or String fields, or as the QField's qtype reports.
	 */
	protected boolean isBase;
	
	
	

	/**
	 * 获取字段名称
	 *
	 * @return 字段名称
	 */
	public String getName() {
		return name;
	}

	protected void setName(String name) {
		this.name = name;
	}
	

	/**
	 * 获取字段别名 
	 *
	 * @return 字段别名
	 */
	public String getAlias() {
		return alias;
	}
	
	protected void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * 获取字段说明 
	 *
	 * @return 字段说明
	 */
	public String getMemo() {
		return memo;
	}

	protected void setMemo(String memo) {
		this.memo = memo;
	}

	/**
	 * 获取字段类型
	 * 
	 * @return 字段类型
	 */
	public Class<?> getType() {
		return type;
	}
	
	protected void setType(Class<?> type){
		this.type = type;
	}

	public Field getField() {
		return this.field;
	}

	protected void setField(Field field) {
		this.field = field;
	}
	
	/**
	 * 是否集合（一对多或多对多）
	 *
	 * @return boolean
	 */
	public boolean isMore(){
		return isMore;
	}
	
	public String getTuomin(){
		return this.tuomin;
	}
	
	public String getDict(){
		return this.dict;
	}
	
	public boolean isBase(){
		return this.isBase;
	}
	
	/**
	 * type and field stay null here, so value(table, value) returns at once and value(table) reads
	 * the row map by name.
	 */
	protected  <T extends CBase> GlobalField(QTable.QField qfield){
		this.name = qfield.name;
		this.alias = qfield.as;
		this.memo = qfield.describe;
		this.type = null;
		this.field = null;
		this.tuomin = qfield.tuomin;
		this.dict = qfield.dic;
		this.isBase = qfield.qtype.isBase();
		this.encrypt = qfield.encrypt;
	}
	
	protected <T> GlobalField(Field field){
		// Needed so both value methods can read and write private fields.
		field.setAccessible(true);
		this.field = field;
		this.isBase = Number.class.isAssignableFrom(field.getType())
				|| String.class.isAssignableFrom(field.getType());
		this.tuomin = getTuomin(field);
		this.dict = getDict(field);
		this.encrypt = isEncrypt(field);
		if(field.isAnnotationPresent(Column.class)){
			Column column = field.getAnnotation(Column.class);
			String _name = Tool.Value.toSingle(new String[]{column.name(), column.value()});
			// When the single value taken from the Column's name() and value() is empty, the Java
			// name in underline form is used.
			this.name = Tool.Format.isEmpty(_name)? Tool.toUnderlineName(field.getName()):_name;
			this.alias = column.alias();
			this.memo = column.memo();
		}
		else if(field.isAnnotationPresent(Children.class)){
			Children children = field.getAnnotation(Children.class);
			String tmp = children.name();
			// An empty Children name falls back the same way.
			this.name = "".equals(tmp)? Tool.toUnderlineName(field.getName()):children.name();
			this.alias = children.alias();
			this.memo = children.memo();
		}
		else{
			this.name = Tool.toUnderlineName(field.getName());
			this.alias = null;
			this.memo = null;
		}
		// List 字段取其泛型参数；元素为 CBase 时按集合处理
		Class<?> _type = field.getType();
		// For List<? extends X> with X a CBase subclass, type becomes X and isMore is true;
		// List<String> keeps List as its type.
		if (List.class.isAssignableFrom(_type)){
			Type genericType = field.getGenericType();
			if (genericType != null && genericType instanceof ParameterizedType){
				ParameterizedType pt = (ParameterizedType) genericType;
				Type mtype = pt.getActualTypeArguments()[0];
				if(mtype instanceof WildcardType){
					mtype = ((WildcardType)mtype).getUpperBounds()[0];
				}
				if(mtype instanceof ParameterizedType){
					mtype = ((ParameterizedType)mtype).getRawType();
				}
				// Type variables and generic arrays become Object, which is not CBase, so type
				// stays List.
				_type = mtype instanceof Class ? (Class<?>)mtype : Object.class;
				if(CBase.class.isAssignableFrom(_type)){
					this.type = _type;
					this.isMore = true;
				}
				else{
					this.type = field.getType();
				}
			}
			else{
				this.type = field.getType();
			}
		}
		else{
			this.type = field.getType();
		}
	}
	
	/**
	 * The Tuomin annotation wins over Column.tuomin(); null comes back only when neither
	 * annotation exists, otherwise perhaps the last empty string read.
	 */
	private String getTuomin(Field field){
		String _tuomin = null;
		Tuomin tuomin = field.getAnnotation(Tuomin.class);
		if(tuomin != null && Tool.Format.noEmpty(_tuomin = tuomin.value())){
			return _tuomin;
		}
		Column column = field.getAnnotation(Column.class);
		if(column != null && Tool.Format.noEmpty(_tuomin = column.tuomin())){
			return _tuomin;
		}
		return _tuomin;
	}
	
	/**
	 * Same precedence as getTuomin: the Dict annotation first, then Column.dict().
	 */
	private String getDict(Field field){
		String _dict = null;
		Dict dict = field.getAnnotation(Dict.class);
		if(dict != null && Tool.Format.noEmpty(_dict = dict.value())){
			return _dict;
		}
		Column column = field.getAnnotation(Column.class);
		if(column != null && Tool.Format.noEmpty(_dict = column.dict())){
			return _dict;
		}
		return _dict;
	}
	
	/**
	 * true when dynamic or value is set, false when annotated without either, null when not
	 * annotated.
	 */
	private Boolean isEncrypt(Field field){
		Encrypt e = field.getAnnotation(Encrypt.class);
		if(e != null){
			if(e.dynamic()){
				return true;
			}
			else{
				if(e.value()){
					return true;
				}
				else{
					return false;
				}
			}
		}
		return null;
	}
	
	/**
	 * Any reflection failure is swallowed and yields null.
	 */
	public <T> Object value(T table) {
		try {
			// Built from a mapped query field (no Java field): the value is the row's own map entry.
			if (field == null && table instanceof java.util.Map) return ((java.util.Map<?, ?>) table).get(name);
			return field.get(table);
		} catch (Exception e) {}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public <T> void value(T table, Object value){
		// A null value never clears the field; fields without a type ignore all input.
		if(type == null || value == null){
			return;
		}
		String typeName = type.getName();
		try {
			Object v = null;
			if (CBase.class.isAssignableFrom(type)) {
				// Exact class match is stored as is; other CBase targets are cloned from a list or
				// a single row.
				if(value.getClass().getName().equals(type.getName())){
					v = value;
				}
				else if (value instanceof List) {
					List<CBase> list = (List<CBase>)value;
					// An empty list stores null.
					if(list.isEmpty()){
						v = null;
					}
					else if(isMore){
						// Uses the first element's class when it fits type, else type itself;
						// every element is cloned to that class.
						Class<?> _type = list.get(0).getClass();
						if(!type.isAssignableFrom(_type)){
							_type = type;
						}
						final Class<?> mtype = _type;
						List<T> tbs = new ArrayList<T>();
						list.forEach( t -> {
							tbs.add((T) t.cloneTable(mtype));
						});
						v = tbs;
					}
					else{
						// A non-collection field keeps only the first row and logs a warning.
						Class<?> _type = list.get(0).getClass();
						if(!type.isAssignableFrom(_type)){
							_type = type;
						}
						Tool.Log.warn("多条结果集只取第一条转为javabean[{}]", _type);
						v = (T) list.get(0).cloneTable(_type);
					}
				}
				else if(value instanceof CBase){
					CBase cb = (CBase)value;
					v = (T) cb.cloneTable(type);
				}
				else{
					v = value;
				}
			}
			else {
				// Non-CBase targets go through Tool.convert to the declared type.
				v = Tool.convert(value, type);
			}
			if(encrypt != null){
				// If decryption yields an empty string, the converted value is kept.
				String dv = Tool.Encrypt.decrypt(v.toString());
				if(Format.noEmpty(dv)){
					v = dv;
				}
			}
			field.set(table, v);
		} catch (Exception e) {
			// Errors are only logged, so the field keeps its previous value.
			Tool.Log.error(new StringBuilder(">>>>>>>> field is ").append(field.getName()).toString());
			Tool.Log.error(new StringBuilder(">>>>>>>> type is ").append(typeName).toString());
			Tool.Log.error(new StringBuilder(">>>>>>>> value is ").append(value).toString());
			e.printStackTrace();
		}
	}

}
