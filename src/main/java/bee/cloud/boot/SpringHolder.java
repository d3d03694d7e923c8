/*
 * Serves Holder lookups from Spring's bean factory. postProcessBeanFactory stores the factory and
 * must run before any other method, which the highest precedence order helps ensure. instance
 * builds objects outside the container, choosing a constructor by its arguments, and then
 * autowires them. getBean prefers a container bean and creates a new object only when no bean of
 * that type exists.
 */
package bee.cloud.boot;

import bee.cloud.core.db.Holder;
import bee.tool.err.BeeException;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.core.Ordered;
import org.springframework.core.PriorityOrdered;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * Holder over Spring's bean factory. As a bean-factory post-processor it registers itself before any other
 * bean is created, so BSystem, Work, Clients and the engine find it when they first load.
 */
@Component
public class SpringHolder extends Holder implements BeanFactoryPostProcessor, PriorityOrdered {

	/**
	 * Null until postProcessBeanFactory runs.
	 */
	private ConfigurableListableBeanFactory factory;

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory factory) throws BeansException {
		this.factory = factory;
		setHolder(this);
	}

	@Override
	public int getOrder() {
		return Ordered.HIGHEST_PRECEDENCE;
	}

	/**
	 * 新建对象(按参数选构造方法)并自动装配，不置入容器
	 */
	@Override
	public <T> T instance(Class<T> clazz, Object... params) {
		// A null varargs array is treated as no arguments.
		Object[] args = params == null ? new Object[0] : params;
		// Reflection lists constructors in no fixed order, so when two constructors fit the same
		// arguments, which one is used is not fixed.
		for (Constructor<?> c : clazz.getDeclaredConstructors()) {
			if (!fits(c.getParameterTypes(), args)) {
				continue;
			}
			try {
				// Lets private and package-private constructors be used.
				c.setAccessible(true);
				T obj = clazz.cast(c.newInstance(args));
				// Injects the object's dependencies, but the object is not registered as a bean.
				factory.autowireBean(obj);
				return obj;
			} catch (ReflectiveOperationException e) {
				throw new BeeException(e);
			}
		}
		throw new BeeException("%s没有与参数匹配的构造方法", clazz.getName());
	}

	@Override
	public Object instanceBean(Class clazz, Object... params) {
		return instance(clazz, params);
	}

	/**
	 * 容器中的Bean，没有时新建(接口与抽象类没有时为null)
	 */
	@Override
	public <T> T getBean(Class<T> clazz, Object... fields) {
		Map<String, T> beans = factory.getBeansOfType(clazz);
		if (!beans.isEmpty()) {
			// getIfUnique is null when several beans match and none is primary; the first bean of
			// the map is then used.
			T bean = factory.getBeanProvider(clazz).getIfUnique();
			return bean != null ? bean : beans.values().iterator().next();
		}
		// When no bean exists, the extra arguments become constructor arguments; an interface or
		// abstract class yields null.
		return creatable(clazz) ? instance(clazz, fields) : null;
	}

	@Override
	public <T> T getBean(String beanName, Class<T> clazz, Object... fields) {
		// A null name, an unknown name or a type mismatch gives null; nothing is created here.
		if (beanName != null && factory.containsBean(beanName) && factory.isTypeMatch(beanName, clazz)) {
			return factory.getBean(beanName, clazz);
		}
		return null;
	}

	@Override
	public <T> Map<String, T> getBeans(Class<T> clazz) {
		return factory.getBeansOfType(clazz);
	}

	private static boolean creatable(Class<?> clazz) {
		return !clazz.isInterface() && !Modifier.isAbstract(clazz.getModifiers());
	}

	private static boolean fits(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			// A null argument fits any non-primitive parameter; isAssignableValue accepts boxed
			// values for primitives, for example an Integer for int.
			if (args[i] == null ? types[i].isPrimitive() : !ClassUtils.isAssignableValue(types[i], args[i])) {
				return false;
			}
		}
		return true;
	}
}
