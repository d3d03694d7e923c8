package bee.cloud.boot;

import bee.cloud.config.tool.Dict;
import bee.cloud.engine.db.Init;
import bee.cloud.engine.db.SqlmapFactory;
import bee.cloud.engine.db.annotation.BWork;
import bee.cloud.ri.mq.Clients;
import bee.cloud.service.core.Started;
import bee.tool.Tool;

import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * 启动接线: once every bean exists and before the web server takes requests, creates the sample database
 * where it is missing, runs Init.init() on the meta folder, loads the dictionaries (Dict.init(), which
 * keeps them live), registers the @BWork hooks, starts the MQ consumers and calls each Started bean.
 */
@Component
public class BeeStarter implements SmartInitializingSingleton {

	/** 扫描@BWork类的包 **/
	private static final String HOOK_PACKAGE = "bee";

	@Autowired
	private ApplicationContext context;

	/**
	 * The steps run in this order: missing databases first, so later steps find them; Started
	 * beans last, after hooks, dictionaries and MQ consumers are in place.
	 */
	@Override
	public void afterSingletonsInstantiated() {
		MetaDatabase.createMissing();
		Init.init();
		Dict.init();
		registerHooks();
		Clients.init();
		context.getBeansOfType(Started.class).values().forEach(Started::go);
		Tool.Log.info("服务启动完成，元数据目录：{}", Tool.Path.getMetaPath());
	}

	/**
	 * 注册所有实现After或Before的@BWork类
	 */
	private void registerHooks() {
		// false turns off the default @Component filter, so only @BWork classes are found, beans
		// or not.
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
		scanner.addIncludeFilter(new AnnotationTypeFilter(BWork.class));
		for (BeanDefinition bd : scanner.findCandidateComponents(HOOK_PACKAGE)) {
			// Resolved with the context's class loader; a class that cannot be loaded makes
			// startup fail.
			SqlmapFactory.redister(ClassUtils.resolveClassName(bd.getBeanClassName(), context.getClassLoader()));
		}
	}
}
