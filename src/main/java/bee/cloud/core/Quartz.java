package bee.cloud.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>Title：定时任务配置</p>
 * Read by bee.tool.timer.Task on its subclass: in cluster mode one server runs each firing, locked through the cache group.
 */
@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface Quartz {

	/**
	 * 是否集群任务(多个服务只执行一次)
	 */
	boolean cluster() default false;

	/**
	 * 集群锁使用的缓存分组，空为默认分组
	 */
	String cache() default "";
}
