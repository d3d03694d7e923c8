package bee.cloud.core.db;

import java.util.Map;

public abstract class Holder {

    private static Holder holder;

    /**
     * One process-wide factory; newInstance and newBean fail until a subclass registers it here.
     */
    protected static void setHolder(Holder holder) {
        Holder.holder = holder;
    }

    public static Holder self() {
        return holder;
    }

    /**
     * 实例化一个Bean对象
     *
     * @param <T>
     * @param clazz
     * @param params
     * @return
     */
    public abstract <T> T instance(Class<T> clazz, Object... params);

    /**
     * 获取一个新实例
     *
     * @param <T>
     * @param clazz
     * @param params
     * @return
     */
    @SuppressWarnings("unchecked")
    public static <T> T newInstance(Class<?> clazz, Object... params) {
        // Delegates to the registered holder; a call before setHolder finds it null.
        return (T) holder.instance(clazz, params);
    }

    /**
     * 实例化一个Bean对象(不会置入Bean容器)
     *
     * @param clazz
     * @param params
     * @return
     */
    public abstract Object instanceBean(Class clazz, Object... params);

    /**
     * 获取指定类型的实例对象<br>
     * 如果没有则创建新的(自动装配始终处于创建状态)
     *
     * @param <T>
     * @param clazz
     * @param fields
     * @return
     */
    public abstract <T> T getBean(Class<T> clazz, Object... fields);

    /**
     * 获取指定类型的实例对象<br>
     * 如果没有则创建新的(自动装配始终处于创建状态)
     *
     * @param <T>
     * @param beanName
     * @param clazz
     * @param fields
     * @return
     */
    public abstract <T> T getBean(String beanName, Class<T> clazz, Object... fields);

    /**
     * 获取指定类型的实例对象
     *
     * @param <T>
     * @param clazz
     * @return
     */
    public abstract <T> Map<String, T> getBeans(Class<T> clazz);

    /**
     * 获取一个新的Bean
     *
     * @param clazz
     * @param params
     * @return
     */
    public static Object newBean(Class clazz, Object... params) {
        // Same path as newInstance, through instance rather than instanceBean.
        return holder.instance(clazz, params);
    }

}
