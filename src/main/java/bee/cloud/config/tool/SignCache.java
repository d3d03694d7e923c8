package bee.cloud.config.tool;

import bee.cloud.engine.config.sqlmap.QTool;

/**
 * 按缓存标识读取缓存值：name为"标识+字段"（如"@user_id"，标识见cache.cache_key），
 * 或"分组;缓存键"。键中的{参数}没有请求可取，按空值替换。
 */
public class SignCache {

	private SignCache() {
	}

	/**
	 * 获取缓存键值
	 *
	 * @param name 标识+字段，或 分组;缓存键
	 * @return 缓存值，分组不存在时为null
	 */
	public static String getValue(String name) {
		// The null first argument is what leaves {param} placeholders empty.
		return QTool.getCacheValue(null, name);
	}
}
