/*
 * Declares a field annotation, kept at runtime, that names a column pair and a table; each
 * defaults to an empty string, so each must be set to carry a name.
 */
package bee.cloud.engine.db.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 列表中字段外键注解，从其他表中找相应的字段值
 * 
 *
 */
@Documented
@Retention(value=RetentionPolicy.RUNTIME)
@Target(value={ElementType.FIELD})  // 注解可以使用范围，ElementType.FIELD表示只支持变量注解
public @interface FKey {

	String afield() default "";   // 当前表字段

	String bfield() default "";    // 其他表字段

	String middle() default "";    // 其他表名
}
