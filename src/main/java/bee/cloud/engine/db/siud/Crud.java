package bee.cloud.engine.db.siud;

/**
 * 可执行语句对象的标记接口（Procedure 继承它，Where.end() 返回它）
 */
public interface Crud {
}
