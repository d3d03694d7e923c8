/*
 * Declares a field annotation, kept at runtime, that carries a required SQL string and an optional
 * data source name, empty by default.
 */
package bee.cloud.engine.db.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 被该注解的字段对应的sql语句
 * 
 *
 */
@Target(value={ElementType.FIELD})  // 注解可以使用范围，ElementType.FIELD表示只能是变量注解
@Retention(value=RetentionPolicy.RUNTIME)
@Documented
public @interface SQL {
	String value();
	
	String dbsource() default ""; // 数据源名称
}
