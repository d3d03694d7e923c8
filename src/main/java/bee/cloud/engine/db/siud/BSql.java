package bee.cloud.engine.db.siud;

import bee.cloud.core.db.work.VSql;

import java.util.List;

/**
 * select,insert,update,delete执行sql生成基类
 *
 */
public interface BSql {

  /**
   * 组装VSql
   *
   * @return VSql 数据库操作信息
   */
  VSql toVSql();

  /**
   * 获得执行sql预处理参数
   *
   * @return List
   */
  List<Object> getParams();
}
