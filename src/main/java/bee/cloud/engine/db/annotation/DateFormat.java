/*
 * Declares an annotation for fields and methods, kept at runtime, that carries a single date
 * pattern string.
 */
package bee.cloud.engine.db.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * SELECT DATE_FORMAT(create_time,'yyyy-MM-dd hh:MM:ss')
 * 
 */
@Documented
@Retention(value=RetentionPolicy.RUNTIME)
@Target(value={ElementType.FIELD, ElementType.METHOD})  // 注解可以使用范围，ElementType.METHOD、ElementType.FIELD表示只支持方法、类变量
public @interface DateFormat {
	// Used when no pattern is given; HH means a 24-hour hour and mm means minutes.
	String value() default "yyyy-MM-dd HH:mm:ss";
}
