package bee.cloud.core.db.work;

/**
 * 查询结果逐行回调
 */
public interface Listener {
	<T> void go(T t);
}
