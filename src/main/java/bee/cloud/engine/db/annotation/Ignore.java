package bee.cloud.engine.db.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 忽略注解，该注解标准的字段在数据库映射时被忽略
 * 
 *
 */
@Documented
@Retention(value=RetentionPolicy.RUNTIME)  // 必须设置成RUNTIME
@Target(value={ElementType.FIELD})  // 只支持字段变量注解
public @interface Ignore {
	
}
