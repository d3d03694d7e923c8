package bee.cloud.config.db.model;

import bee.cloud.config.db.model.original.OTable;

import java.util.Map;
import java.util.Set;

import javax.sql.RowSet;

/**
 * 获取数据库表定义的信息
 */
public interface Structure {
	/**
	 * 返回单个数据库表的信息
	 * 
	 * @param tbName 表名
	 * @return 数据库表信息
	 */
	RowSet getTable(String tbName);

	/**
	 * 返回多个数据库表的信息
	 * 
	 * @param tbName 表名
	 * @return 数据库表信息
	 */
	RowSet getTables(String tbName);

	/**
	 * 返回多个数据库表的信息
	 * 
	 * @param tbName 表名
	 * @param type   类型
	 * @return 数据库表信息
	 */
	RowSet getTables(String tbName, int type);

	/**
	 * 返回多个数据库字段信息
	 * 
	 * @param tbName 表名
	 * @return 数据库字段信息
	 */
	RowSet getColumns(String tbName);

	/**
	 * 返回多个数据库表主键信息
	 * 
	 * @param tbName 表名
	 * @return 数据库表主键信息
	 */
	RowSet getPrimaryKeys(String tbName);

	/**
	 * 返回多个数据库表UQ信息
	 * 
	 * @param tbName 表名
	 * @return 数据库表UQ信息
	 */
	RowSet getUniques(String tbName);

	/**
	 * 返回多个数据库表索引信息
	 * 
	 * @param tbName 表名
	 * @return 数据库表索引信息
	 */
	RowSet getIndexs(String tbName);

	/**
	 * 返回多个数据库表外键信息
	 * 
	 * @param tbName 表名
	 * @return 数据库表外键信息
	 */
	RowSet getFK(String tbName);

	/**
	 * 关闭连接
	 */
	void recovery();

	/**
	 * 返回数据库表注释信息
	 * 
	 * @param schem sql server schem
	 * @param tbName 表名
	 * @return 数据库表注释信息
	 */
	String getTableRemarks(String schem, String tbName);

	/**
	 * 获取表结构
	 * @param tableName 表名
	 * @return 表结构
	 */
	Map<String, OTable> getStructure(String tableName);
	
	/**
	 * 获取视图关联的表
	 * @param schema schema
	 * @param viewName 视图名
	 * @return 视图关联的表名集合
	 */ 
	Set<String> getViewTable(String schema, String viewName);
}
