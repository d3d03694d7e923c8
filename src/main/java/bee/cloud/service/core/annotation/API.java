/*
 * Runtime-retained annotation for types and methods that describes an API by title, memo,
 * parameter list, content type and author. Only title must be given; every other element defaults
 * to an empty string or an empty array.
 */
package bee.cloud.service.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface API {
	// API 标题
	public String title();

	// API 描述
	public String memo() default "";

	// 参数描述
	public ApiParam[] param() default {};

	// 返回类型
	public String contentType() default "";

	// 作者
	public String author() default "";

}
