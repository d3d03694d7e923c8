/*
 * Describes a result bean: the class, loaded through the context class loader with a BeeException
 * when it is absent, and a map from each instance field's underscore column name to the field's
 * name. The fields are gathered from the class up through its superclasses.
 */
package bee.cloud.engine.config.sqlmap;

import bee.tool.Tool;
import bee.tool.err.BeeException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * 查询结果对应的bean类：类对象及 字段名 -> bean属性名 的对应关系
 */
public class QBean {

	/** bean类 */
	public final Class<?> clazz;

	/** 字段名 -> bean属性名 */
	public final Map<String, String> fields = new HashMap<>();

	public QBean(String className) {
		this(forName(className));
	}

	public QBean(Class<?> clazz) {
		this.clazz = clazz;
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
					continue;
				}
				String column = Tool.toUnderlineName(f.getName());
				// The walk starts at the class itself, so a subclass field wins over a same-named
				// column from a superclass.
				if (!this.fields.containsKey(column)) {
					this.fields.put(column, f.getName());
				}
			}
		}
	}

	private static Class<?> forName(String className) {
		try {
			return Class.forName(className.trim(), true, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException e) {
			throw new BeeException("类【%s】不存在！", className);
		}
	}

	@Override
	public String toString() {
		return clazz.getName();
	}
}
