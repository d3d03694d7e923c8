/*
 * Declares a field annotation, kept at runtime, that describes a remote HTTP request: a URL, a
 * field name and value, RmiParam entries and a request method.
 */
package bee.cloud.engine.db.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 映射规范，映射到有规范的http请求上
 * 
 *
 */
@Target(value={ElementType.FIELD})  // 注解可以使用范围，ElementType.FIELD表示只支持类变量
@Retention(value=RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface Rmid {
	// These are the four verbs a request may use; method() defaults to GET.
	public static enum Method{
		GET,
		POST,
		PUT,
		DELETE
	}
	
	/**
	 * 远程地址
	 * @return
	 */
	String url();
	
	// Neither url nor rmiFieldName has a default, so every use must set both.
	String rmiFieldName(); // rmi号字段名，如 mobi
	
	String rmiFieldValue() default ""; // rmi号字段值
	
	RmiParam[] param() default {}; // 参数设置
	
	Method method() default Method.GET; // 发送请求类型
}
