/*
 * Flags for the select, insert, update and delete operations, where each combined value is the sum
 * of its single flags.
 */
package bee.cloud.engine.db.siud;

/**
 * 数据库CRUD操作标识, 组合值为各单项按位相加
 */
public class Siud {

  private Siud() {
  };

  /**
   * Each single flag is a distinct power of two, so a combined value can be tested with bitwise
   * AND.
   */
  public static final short SELECT = 1;
  public static final short INSERT = 2;
  public static final short UPDATE = 4;
  public static final short DELETE = 8;

  /**
   * For example, SIU is 1 + 2 + 4 = 7.
   */
  public static final short SI = 3;
  public static final short SU = 5;
  public static final short SD = 9;
  public static final short SIU = 7;
  public static final short SID = 11;
  public static final short SIUD = 15;

  public static final short IU = 6;
  public static final short ID = 10;
  public static final short IUD = 14;

  public static final short UD = 12;



}
