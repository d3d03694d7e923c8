package bee.cloud.engine.db.siud;

import java.sql.SQLException;

/**
 * 数据库查询存储过程抽象类
 *
 */
public interface Procedure extends Crud {
  /**
   * 设置存储过程
   *
   * @param name 存储过程名
   * @param args   参数 in/out和其类型
   * @return
   */
  Procedure call(String name, Object... args) throws SQLException;

  /**
   * 执行当前储存过程调用
   * @return
   */
  Object go() throws SQLException;
}
