/*
 * Declares a field annotation, kept at runtime, that points at a CBase subtype and adds optional
 * ordering strings and a field list.
 */
package bee.cloud.engine.db.annotation;

import bee.cloud.engine.db.core.CBase;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 简单关联注解，方便级联获取被关联表中的字段
 * 
 *
 */
@Target(value={ElementType.FIELD})  // 注解可以使用范围，ElementType.FIELD表示只支持类变量
@Retention(value=RetentionPolicy.RUNTIME)
@Documented
public @interface Link {
	
	// This is the only attribute without a default, so every use of @Link must name a table class.
	Class<? extends CBase> table ();  // 被关联的表

	String asc() default ""; //规则和orderby一样，只是不需要asc或desc
	
	String desc() default ""; //同上
	
	String orderBy() default "";
	
	// The default is a one-element array holding an empty string, not an empty array.
	String[] fields() default "";//需要列出的字段
}
