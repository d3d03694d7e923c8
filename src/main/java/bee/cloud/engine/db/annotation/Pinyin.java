/*
 * Declares a field annotation, kept at runtime, that names a target field, a length limit and a
 * flag for the short form.
 */
package bee.cloud.engine.db.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于注解pojo中的字段拼音的属性，注解在中文字段上，程序自动生成拼音的字段（简拼一般是截取中文字符串拼音的第一个字母）
 *
 */
@Documented
@Retention(value=RetentionPolicy.RUNTIME)
@Target(value={ElementType.FIELD})  // 注解可以使用范围，ElementType.FIELD表示只支持类变量
public @interface Pinyin {
	// This attribute has no default, so every use must name the target field.
	String field ();   // 目标字段（被赋值的全拼字段）
	
	// The length is 16 unless it is set.
	int wordLength () default 16; //拼音字段长度
	
	boolean firstLatter() default false; // 是否是简拼
}
