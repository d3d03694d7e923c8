/*
 * Static helpers for the engine: quoting table or column names that contain a hyphen or are
 * keywords, finding the dictionary map of table entities, and filling beans from a Map, a JsonNode
 * or the current ResultSet row. CBase targets fill themselves through their own instance methods.
 * Other targets go through setValue, which finds fields by exact, camel-case or case-insensitive
 * name and converts values with a Jackson mapper that ignores unknown properties.
 */
package bee.cloud.engine.util;

import bee.cloud.core.db.Holder;
import bee.cloud.engine.db.DBType;
import bee.cloud.engine.db.core.CBase;
import bee.cloud.engine.db.core.Table;
import bee.cloud.engine.db.pool.DatabaseSqls;
import bee.cloud.engine.db.relation.TableItem;
import bee.tool.Tool;
import bee.tool.err.BeeException;
import bee.tool.string.Format;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 引擎工具：表名（关键字）转换、字典查找、Map/JSON/ResultSet 到普通bean的赋值
 */
public final class Utils {

	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private Utils() {
	}

	/**
	 * 表名（或字段名）含“-”或为数据库关键字时加引号，引号按PostgreSQL等标准SQL使用双引号
	 */
	public static String toTableName(String name) {
		return toTableName(name, null);
	}

	/**
	 * 表名（或字段名）含“-”或为数据库关键字时加引号：mysql（含MariaDB）用反引号，其他数据库用双引号。<br>
	 * “schema.table”形式的名称分段处理；子查询（以“(”开头）原样返回。
	 */
	public static String toTableName(String name, String datatype) {
		// Empty names and subqueries starting with "(" pass through; with no datatype, "a.user-x"
		// becomes a."user-x", and a part listed in DatabaseSqls.KEYS is quoted the same way.
		if (Format.isEmpty(name) || name.startsWith("(")) {
			return name;
		}
		// Only the mysql type name, compared ignoring case, selects the backtick; null or any
		// other type selects the double quote.
		String quote = DBType.MYSQL.name().equalsIgnoreCase(datatype) ? "`" : "\"";
		StringBuilder sb = new StringBuilder();
		for (String part : name.split("\\.")) {
			if (sb.length() > 0) {
				sb.append(".");
			}
			// Quotes of either kind are stripped before the check, so a part that needs quoting is
			// quoted once with the chosen mark; a part that needs none keeps its original text,
			// quotes included.
			String bare = part.replace("\"", "").replace("`", "");
			if (bare.indexOf("-") >= 0 || DatabaseSqls.KEYS.contains(bare)) {
				sb.append(quote).append(bare).append(quote);
			} else {
				sb.append(part);
			}
		}
		return sb.toString();
	}

	/**
	 * 查找数据对象（表实体或表实体列表）所带的字典：字段名 -> 字典内容
	 */
	public static Map<String, Object> findDicts(Object value) {
		// For a list only the first element decides; an empty list, a non-Table value or a table
		// without dictionary codes gives null.
		Object first = value;
		if (value instanceof List) {
			List<?> list = (List<?>) value;
			first = list.isEmpty() ? null : list.get(0);
		}
		if (first instanceof Table) {
			TableItem ti = ((Table) first).tbItem;
			return ti == null || ti.getDictCodes() == null || ti.getDictCodes().isEmpty() ? null : ti.getDicts();
		}
		return null;
	}

	/**
	 * Map 转换为bean（字段名可为下划线形式，对应驼峰属性）
	 */
	@SuppressWarnings("unchecked")
	public static <T> T mapToBean(Map<?, ?> map, Class<T> clazz) {
		if (map == null) {
			return null;
		}
		T t = (T) Holder.newInstance(clazz);
		// CBase beans fill themselves from the map turned into a JsonNode tree; other beans get
		// each entry through setValue with the key stringified.
		if (t instanceof CBase) {
			((CBase) t).instance((JsonNode) MAPPER.valueToTree(map));
			return t;
		}
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			setValue(t, String.valueOf(entry.getKey()), entry.getValue());
		}
		return t;
	}

	/**
	 * 用JSON对象的属性为bean赋值
	 */
	public static void instance(Object target, JsonNode src) {
		if (target == null || src == null || !src.isObject()) {
			return;
		}
		if (target instanceof CBase) {
			((CBase) target).instance(src);
			return;
		}
		// Arrays and scalar JSON values were already rejected above, so only object fields are
		// copied here.
		for (Iterator<Map.Entry<String, JsonNode>> it = src.fields(); it.hasNext();) {
			Map.Entry<String, JsonNode> entry = it.next();
			setValue(target, entry.getKey(), entry.getValue());
		}
	}

	/**
	 * 用结果集当前行为bean赋值
	 */
	public static void instance(Object target, ResultSet rs) {
		if (target == null || rs == null) {
			return;
		}
		if (target instanceof CBase) {
			((CBase) target).instance(rs);
			return;
		}
		try {
			ResultSetMetaData md = rs.getMetaData();
			// Columns are matched by label, so a column alias in the SQL chooses the target field;
			// JDBC columns count from 1.
			for (int i = 1; i <= md.getColumnCount(); i++) {
				setValue(target, md.getColumnLabel(i), rs.getObject(i));
			}
		} catch (SQLException e) {
			throw new BeeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static void setValue(Object target, String name, Object value) {
		// Map targets take the raw value, with JsonNode values turned into plain Java objects.
		if (target instanceof Map) {
			((Map<String, Object>) target).put(name, value instanceof JsonNode ? MAPPER.convertValue(value, Object.class) : value);
			return;
		}
		Field field = findField(target.getClass(), name);
		if (field == null) {
			return;
		}
		Class<?> type = field.getType();
		Object v;
		// A null or JSON null leaves a primitive field at its current value and sets other fields
		// to null; a value already of the field type is set as is, others are converted by
		// Jackson, and a failed conversion only logs a warning and skips the field.
		if (value == null || (value instanceof JsonNode && ((JsonNode) value).isNull())) {
			if (type.isPrimitive()) {
				return;
			}
			v = null;
		} else if (type.isInstance(value)) {
			v = value;
		} else {
			try {
				v = MAPPER.convertValue(value, type);
			} catch (IllegalArgumentException e) {
				Tool.Log.warn("属性【{}】赋值失败：{}", name, e.getMessage());
				return;
			}
		}
		try {
			field.setAccessible(true);
			field.set(target, v);
		} catch (IllegalAccessException e) {
			throw new BeeException(e);
		}
	}

	private static Field findField(Class<?> clazz, String name) {
		String hump = Tool.humpName(name);
		Field found = null;
		// Static and final fields are skipped. An exact or humpName match returns at once, even in
		// a superclass, while the first case-insensitive match is kept as fallback: "user_name"
		// finds userName through humpName, and "USERNAME" finds it ignoring case.
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) {
					continue;
				}
				if (f.getName().equals(name) || f.getName().equals(hump)) {
					return f;
				}
				if (found == null && f.getName().equalsIgnoreCase(name)) {
					found = f;
				}
			}
		}
		return found;
	}
}
