package bee.cloud.engine.db;

/**
 * 参数模板
 * 
 */
public interface Parameter {
	
	/**
	 * 检索关键词
	 * 
	 * @return
	 */
	String getSearch();
	
	/**
	 * 检索字段
	 * 
	 * @return
	 */
	String[] getFields();
	
	/**
	 * 自定义检索条件
	 * 
	 * @return
	 */
	String getCondition();
	
	/**
	 * 页码
	 * 
	 * @return
	 */
	int getPageno();
	
	/**
	 * 页面大小
	 * 
	 * @return
	 */
	int getPagesize();
	
	/**
	 * 排序条件
	 * 
	 * @return
	 */
	String getOrderby();
	
	/**
	 * 分页相关
	 * 
	 * @return
	 */
	boolean getTotal();
}
