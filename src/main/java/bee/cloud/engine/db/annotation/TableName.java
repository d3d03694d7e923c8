/*
 * Declares a class annotation, kept at runtime, that maps a class to a table name with data
 * source, cache, search, storage and flag settings; through @Inherited, a subclass queried by
 * reflection reports its superclass's annotation.
 */
package bee.cloud.engine.db.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 表名注解
 * 
 * 
 */
@Target(value = { ElementType.TYPE }) // 注解可以使用范围，ElementType.TYPE表示只支持类、接口
@Retention(value = RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface TableName {

	// These are interface constants, implicitly public static final, holding shared column names;
	// they are not annotation attributes.
	String CREATE_TIME = "create_time";
	String OPERATE_TIME = "operate_time";
	String IS_AVAILABLE = "is_available";

	// The name is the only required attribute.
	String name();

	String datasource() default "";

	boolean auth() default false;

	String cache() default "";

	String search() default "";

	String mongodb() default "";

	// The default of 0 applies when this is not set.
	int validTime() default 0; // 表的记录有效天数

	boolean savedb() default true; // 是否进入数据库

	boolean collect() default false; // 该表是否是采集表

	String alias() default "";

	String memo() default "";
}
