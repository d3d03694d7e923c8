/*
 * Wraps a reflected method, made accessible, with an output alias taken from its Out annotation or
 * derived from the method name; call invokes it without arguments.
 */
package bee.cloud.engine.db.relation;

import bee.cloud.engine.db.annotation.Out;
import bee.tool.Tool;

import java.lang.reflect.Method;

/**
 * 带 Out 注解的对外输出方法：别名为 Out.name()，为空时取方法名（去掉 get/is 前缀后转下划线形式）
 *
 */
public final class OMethod {

	private final Method method;

	private final String alias;

	public OMethod(Method method) {
		method.setAccessible(true);
		this.method = method;
		Out out = method.getAnnotation(Out.class);
		String name = out != null ? out.name() : null;
		if (Tool.Format.isEmpty(name)) {
			name = method.getName();
			// The length checks keep a method named just get or is whole; getUserName becomes
			// UserName, then userName, before the underscore conversion.
			if (name.length() > 3 && name.startsWith("get")) {
				name = name.substring(3);
			} else if (name.length() > 2 && name.startsWith("is")) {
				name = name.substring(2);
			}
			name = Tool.toUnderlineName(name.substring(0, 1).toLowerCase() + name.substring(1));
		}
		this.alias = name;
	}

	public String getAlias() {
		return alias;
	}

	public Method getMethod() {
		return method;
	}

	/**
	 * 调用目标对象的该方法（无参）
	 */
	public Object call(Object target) {
		try {
			return method.invoke(target);
		} catch (Exception e) {
			Tool.Log.error(e);
			return null;
		}
	}
}
