/*
 * Runtime, inherited class annotation naming a view. Only name must be given; data source, alias,
 * memo and the admin permission flag default to empty or false.
 */
package bee.cloud.engine.db.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 视图名注解（TableItem 在类没有 TableName 时读取）
 * 
 */
@Target(value = { ElementType.TYPE }) // 注解可以使用范围，ElementType.TYPE表示只支持类、接口
@Retention(value = RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface ViewName {

	String name(); // 视图名

	String datasource() default ""; // 数据源

	String alias() default ""; // 别名

	boolean auth() default false; // 是否启用管理端权限控制

	String memo() default ""; // 说明
}
