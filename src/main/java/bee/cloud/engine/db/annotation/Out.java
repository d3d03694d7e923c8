/*
 * Declares a method annotation, kept at runtime, that holds a column name and an auto flag that
 * stays true unless turned off.
 */
package bee.cloud.engine.db.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 输出时列信息注解，用来标记输出时列信息
 * 
 * 
 * 
 */
@Target(value = { ElementType.METHOD }) // 注解可以使用范围，ElementType.METHOD表示只能是方法注解
@Retention(value = RetentionPolicy.RUNTIME)
@Documented
public @interface Out {

	String name() default "";

	boolean auto() default true;
}
