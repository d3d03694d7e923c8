/*
 * Builds the table metadata for one bean class, either from a registered QTable or from the
 * class's @TableName or @ViewName annotation. From these it sets the table name, datasource, alias
 * and QTable. It scans the class and its superclasses for fields and merges them with the QTable
 * columns into `fields`, keyed by column name, and from that merge picks the primary key, uid,
 * unique set, hidden fields and dictionary codes. It then collects @Children sub-tables, @Out
 * methods and @Rmid fields. The constructor order matters: priFields must be filled before
 * initField, and initField must fill `fields` before uid is read and before initChildren checks
 * for name clashes. instance and toRequestParam later use `fields` to move values between maps and
 * beans.
 */
package bee.cloud.engine.db.relation;

import bee.cloud.config.db.model.DataResource;
import bee.cloud.config.db.model.business.BTable;
import bee.cloud.config.tool.Dict;
import bee.cloud.core.db.Holder;
import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.config.HttpMethods;
import bee.cloud.engine.config.sqlmap.QApi;
import bee.cloud.engine.config.sqlmap.QBean;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.config.sqlmap.QTable;
import bee.cloud.engine.config.sqlmap.RSql;
import bee.cloud.engine.config.sqlmap.Relation;
import bee.cloud.engine.db.CommTable;
import bee.cloud.engine.db.annotation.Children;
import bee.cloud.engine.db.annotation.Column;
import bee.cloud.engine.db.annotation.Out;
import bee.cloud.engine.db.annotation.Rmid;
import bee.cloud.engine.db.annotation.SQL;
import bee.cloud.engine.db.annotation.TableName;
import bee.cloud.engine.db.annotation.ViewName;
import bee.cloud.engine.db.core.CBase;
import bee.cloud.engine.db.core.Engine;
import bee.cloud.engine.db.core.Table;
import bee.lang.Bit;
import bee.tool.Tool;
import bee.tool.string.Format;

import com.fasterxml.jackson.databind.JsonNode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * 保存表的一些属性
 *
 */
public final class TableItem {

  public final String name;  // 表名
  public final String datasource; // 数据源
  public final String alias; // 表别名：用于查询结构循环嵌套
  public final String memo;
  public final boolean auth; // 是否启用管理端权限控制
  public final String mongodb; // 是否启用mongodb的ID，不为空时为对应的mongodb库名
  public final Map<String, TableChildren> children; // 子表信息
  public final Map<String, TableField> fields; // 本表的所有字段，不包括子表、附表信息
  /**
   * Keys are OMethod.getAlias() values; when a subclass and a superclass declare the same alias,
   * the subclass method is kept.
   */
  public final Map<String, OMethod> omethods; // 与table类关联的 Method所有;注意里面的key
  public final Map<String, Field> rmiFields; // 带Rmid注解的字段（远程调用映射）
  //本表关联表中实体表，即有tablename注解的属性（有qtable时非查询中用到的结果不会写入qtable中）
  public final Map<String, TableField> tbFields;
  // 不查询字段
  public final Set<String> hideFields;
  // 主键:pk或.pkIns
  public final TableField key;
  // uid：如果有
  public final TableField uid;
  // unique字段
  public final Set<TableField> unique;
  // 与qtable的关联信息（若没有（without）则为空）
  public final Class<?> table;
  public final QTable qtable;
  // 名称上带有tablename属性注解
  private final TableName tn;
  // 名称上带有viewname注解
  private ViewName vn = null;
  // 非static、非final 变量（包含私有privated）
  private Map<String, Field> priFields = null;
  // 字典编码
  private Map<String, String> dicts = new HashMap<>();

  /**
   * Builds the item from an existing QTable: the bean class is the QBean's class, or CommTable
   * when the QTable has no QBean; alias stays null, auth is false, and no annotation is read.
   */
  public TableItem(QTable qtable) throws Exception {
    this.table = qtable.getQbean() != null ? qtable.getQbean().clazz : CommTable.class;
    // priFields is still null here, so getDeverField scans the class instead of returning a cached
    // map.
    this.priFields = getDeverField(this.table);
    this.name = qtable.name;
    this.datasource = qtable.datasource;
    this.alias = null;
    this.auth = false;
    this.memo = qtable.describe;
    this.tn = null;
    this.mongodb = qtable.getMongodb();
    this.qtable = qtable;
    this.tbFields = new HashMap<>();
    Set<Field> childrenFields = new HashSet<>();
    this.fields = new HashMap<>();
    this.unique = new TreeSet<>();
    this.hideFields = new HashSet<>();
    // initField fills fields, unique and hideFields as side effects, so these collections must
    // exist before this call.
    this.key = initField(childrenFields);
    this.children = new HashMap<>();
    // uid is set only when a column is registered under exactly the key "uid".
    this.uid = this.fields.get("uid");
    initChildren(childrenFields);
    this.omethods = initOutMethod();
    this.rmiFields = initRmiFields();
  }

  public <T> TableItem(Class<T> table) throws Exception {
    this.table = table;
    this.priFields = getDeverField(table);
    // 自身关联表信息
    this.tbFields = new HashMap<>();
    this.tn = getTableName();
    // 数据库关联信息
    if (this.tn != null) {
      this.name = tn.name();
      // 寻找注册登记的数据源
      String ds = tn.datasource();
      // With no datasource on the annotation, the registered DataResources are searched and the
      // first that holds the table name wins; if none does, ds stays empty and qtable ends up
      // null.
      if (Format.isEmpty(ds)) {
        // 查找包含该表的数据源
        for (String name : DataResource.getNames()) {
          DataResource dr = DataResource.getDataResource(name);
          if (dr.getOTables().get(tn.name()) != null) {
            ds = name;
            break;
          }
        }
      }
      this.datasource = ds;
      // The alias falls back to the table name, so it is never empty for an annotated table unless
      // the name is.
      this.alias = Format.noEmpty(tn.alias()) ? tn.alias() : tn.name();
      this.auth = tn.auth();
      this.memo = tn.memo();
      this.mongodb = tn.mongodb();
      if (Format.noEmptys(this.name, this.datasource)) {
        // A QTable not yet registered is built from the datasource's underlying table: the BTable
        // is converted to JSON and read back as a QTable, then stored with QApi.putQTable so later
        // lookups find it.
        QTable qTable = QApi.getQTable(this.datasource, this.name);
        if (qTable == null) {
          // 读取底层实体表
          DataResource dataResource = DataResource.getDataResource(this.datasource);
          if (dataResource != null) {
            BTable btable = dataResource.initBTable(this.name);
            if (btable != null) {
              if (Format.noEmpty(tn.alias())) {
                btable.setAlias(tn.alias()); // 设置qtable别名
              }
              JsonNode jn = Tool.Json.readTree(Tool.Json.objToJsonString(btable));
              qTable = new QTable(jn);
              // A cache value of exactly "!" on the annotation clears the QTable cache setting.
              if ("!".equals(tn.cache())) {
                qTable.setCache(null);// 表示禁止缓存
              }
              QApi.putQTable(qTable);// 加入所有有效Qtable中
            }
          }
        }
        this.qtable = qTable;
        if (qTable != null) {
          // The QTable, found or newly built, is bound to this bean class through a new QBean.
          qTable.setQbean(new QBean(table));
        }
      } else {
        this.qtable = null;
      }
    } else if ((this.vn = getViewName()) != null) {
      // 视图
      this.vn = getViewName();
      this.name = this.vn.name();
      this.datasource = this.vn.datasource();
      this.alias = Format.noEmpty(this.vn.alias()) ? this.vn.alias() : this.vn.name();
      this.auth = this.vn.auth();
      this.memo = this.vn.memo();
      this.qtable = null;
      this.mongodb = null;
    } else {
      // Without either annotation the fully qualified class name is used as the table name.
      this.name = table.getName();
      this.datasource = null;
      this.alias = null;
      this.auth = false;
      this.memo = null;
      this.qtable = null;
      this.mongodb = null;
    }
    // 字段信息
    Set<Field> childrenFields = new HashSet<>(); // 子表
    this.fields = new HashMap<>();
    this.unique = new TreeSet<>();
    this.hideFields = new HashSet<>();
    this.key = initField(childrenFields);
    this.children = new HashMap<>();
    this.uid = this.fields.get("uid");
    // 子表
    initChildren(childrenFields);
    // 关联信息
    initRelation(table);
    // 对外方法
    this.omethods = initOutMethod();
    this.rmiFields = initRmiFields();
  }

  private Map<String, Field> initRmiFields() {
    Map<String, Field> rfields = new HashMap<>();
    if (this.priFields != null) {
      this.priFields.forEach((name, field) -> {
        if (field.isAnnotationPresent(Rmid.class)) {
          rfields.put(name, field);
        }
      });
    }
    return rfields;
  }

  /**
   * 对外方法：别名 -> 方法
   */
  public Map<String, Method> getMethods() {
    // Builds a new map on each call, so callers may change it without touching omethods.
    Map<String, Method> methods = new HashMap<>();
    this.omethods.forEach((alias, om) -> methods.put(alias, om.getMethod()));
    return methods;
  }

  private <T> void initRelation(Class<T> table) {
    this.fields.forEach((fname, tfield) -> {
      if (tfield.type != null && CBase.class.isAssignableFrom(tfield.type)) {
        // 查询关联表(非mongodb)
        if (this.qtable != null && this.qtable.containsRelation(fname)) {// 关联表信息中已经存在
          return;
        }
      }
    });
  }

  /**
   * Runs two passes. The first goes over the QTable columns and matches each to a bean field; the
   * second goes over the bean fields and either fills in entries already registered or adds new
   * ones. Returns the last primary-key field seen.
   */
  private TableField initField(Set<Field> childrenFields) throws Exception {
    TableField key = null;
    // 数据库查询结构
    if (this.qtable != null) {
      for (QTable.QField qfield : this.qtable.getFields().values()) {
        // The column name is camel-cased before getField is called, and getField also tries other
        // name forms.
        String mName = Tool.toCamelCaseName(qfield.name);
        Field mfield;
        if ((mfield = getField(mName)) != null) {
          TableField field = new TableField(mfield);
          fields.put(qfield.name, field);
          field.pk = qfield.pk;
          // pkIns is true only for a primary key that is not serial, e.g. pk=true, serial=false
          // gives pkIns=true.
          field.pkIns = qfield.pk && !qfield.serial;
          field.unique = qfield.unique;
          if (field.pk) {
            key = field;
          }
          // Values from the bean field's own annotation take priority; the QTable column's dict,
          // tuomin and encrypt are used only when the field leaves them empty.
          if (Format.isEmpty(field.dict)) {
            field.dict = qfield.dic;
          }
          if (Format.isEmpty(field.tuomin)) {
            field.tuomin = qfield.tuomin;
          }
          if (field.encrypt == null) {
            field.encrypt = qfield.encrypt;
          }
          // A bean field of type Bit switches the column's query type to BIT, and also the type of
          // the matching parameter in the API registered for this table's uri.
          if (Bit.class.isAssignableFrom(mfield.getType())) {
            qfield.qtype = QEnum.QType.BIT;
            QApi.HApi api = QApi.getApi(this.qtable.uri);
            if (api != null) {
              HttpMethods.Param param = api.getParam(field.name);
              if (param != null) {
                param.type = QEnum.QType.BIT;
              }
            }
          }
          if (field.unique) {
            unique.add(field);
          }
          // 代码
          if (Format.noEmpty(field.dict)) {
            dicts.put(field.name, field.dict);
          }
        } else {
          // 数据表也会存在，比如：update语句中，由于qtable中包括了所有字段，而实体类中可能只保存了部分字段且因注解跟注解的内容
          // 是完全匹配的，所以使用额外的方式识别：其他不用太多处理，此处只处理了上面到的问题
          TableField field = new TableField(qfield);
          fields.put(qfield.name, field);
          field.pk = qfield.pk;
          field.pkIns = qfield.pk && !qfield.serial;
          field.unique = qfield.unique;
          if (field.pk) {
            key = field;
          }
          if (field.unique) {
            unique.add(field);
          }
          // 代码
          if (Format.noEmpty(field.dict)) {
            dicts.put(field.name, field.dict);
          }
        }
      }
    }
    // 定义类:类中所有的字段信息，包括子表
    if (this.priFields != null) {
      for (Field field : this.priFields.values()) {
        if (field.isAnnotationPresent(Children.class)) {// 子表
          childrenFields.add(field);
        }
        if (field.isAnnotationPresent(Column.class)) {
          TableField tf = new TableField(field);
          if (Format.noEmpty(tf.dict)) {
            dicts.put(tf.name, tf.dict);
          }
          // 已经放入到字段集合中
          if (fields.containsKey(tf.name)) {
            // 补充
            fields.get(tf.name).field = field;
            if (Format.noEmpty(tf.dict)) {
              fields.get(tf.name).dict = tf.dict;
            }
            if (Format.noEmpty(tf.tuomin)) {
              fields.get(tf.name).tuomin = tf.tuomin;
            }
            if (tf.encrypt != null) {
              fields.get(tf.name).encrypt = tf.encrypt;
            }
          } else {
            fields.put(tf.name, tf);
            if (tf.unique) {
              unique.add(tf);
            }
            if (tf.pk) {
              // priFields is a HashMap, so with several key fields the one kept depends on its
              // iteration order, and a key found here replaces one found in the QTable pass.
              key = tf;// 联合主键记着最后一个
            } else if (tf.pkIns) {
              key = tf;// 联合主键记着最后一个
            }
            if (!tf.export) {
              // 不对外显示
              hideFields.add(tf.name);
            }
            tf.relation = findRelation(tf);
            if (tf.isCBase()) {
              if (tf.type.isAnnotationPresent(TableName.class)) {// 实现注解:@table
                tbFields.put(tf.name, tf);
              }
            }
          }
        } else {
          // Fields without @Column are keyed by the Tool.toUnderlineName form of their name. Only
          // the field, dict, tuomin and encrypt are merged for them; unique, key and hidden flags
          // are not applied.
          TableField tf = new TableField(field);
          if (Format.noEmpty(tf.dict)) {
            dicts.put(tf.name, tf.dict);
          }
          String u_name = Tool.toUnderlineName(tf.name);
          // 已存在
          if (fields.containsKey(u_name)) {
            // 补充
            fields.get(u_name).field = field;
            if (Format.noEmpty(tf.dict)) {
              fields.get(u_name).dict = tf.dict;
            }
            if (Format.noEmpty(tf.tuomin)) {
              fields.get(u_name).tuomin = tf.tuomin;
            }
            if (tf.encrypt != null) {
              fields.get(u_name).encrypt = tf.encrypt;
            }
          } else {
            fields.put(u_name, tf);
          }
          tf.relation = findRelation(tf);
          if (tf.isCBase()) {
            if (tf.type.isAnnotationPresent(TableName.class)) {// 实现注解:@table
              tbFields.put(u_name, tf);
            }
          }
        }
      }
    }
    return key;
  }

  // 初始化外部调用autoborm方法
  private Map<String, OMethod> initOutMethod() {
    return initOutMethods(this.table);
  }

  // 注意两点：1、父类局部变量无法被子类访问；2、父类的private也无法被子类以继承的方式使用，只能使用子类重写的方式
  private Map<String, OMethod> initOutMethods(Class<?> clazz) {
    Map<String, OMethod> omethods = new HashMap<>();
    // getDeclaredMethods returns only this class's own methods, so inherited @Out methods are
    // gathered by the recursion below.
    Method[] methods = clazz.getDeclaredMethods();
    for (Method method : methods) {
      Out out = method.getAnnotation(Out.class);
      if (out != null) {
        OMethod om = new OMethod(method);
        String alias = om.getAlias(); // 以别名方式存储
        omethods.put(alias, om);
      }
    }
    Class<?> supClass = clazz.getSuperclass();
    // 直接父类非Table类
    if (supClass != null && !(supClass.equals(Table.class) || supClass.equals(Engine.class))) {
      // 其它父级同键值方法【子类优先】
      Map<String, OMethod> supOMethods = initOutMethods(supClass);
      supOMethods.forEach((k, v) -> {
        if (omethods.containsKey(k)) {
          return;
        }
        omethods.put(k, v);
      });
      supOMethods.clear();
    }
    return omethods;
  }

  private Relation findRelation(TableField tf) {
    if (this.table != null && CBase.class.isAssignableFrom(tf.type)) {
      TableItem tbitem = Tables.getTableItem(this.table);
      if (tbitem != null && tbitem.qtable != null) {
        Field field = tf.getField();
        if (field.isAnnotationPresent(SQL.class)) {
          SQL sql = field.getAnnotation(SQL.class);
          String fieldName = tf.getName();
          String alias = fieldName;
          // The relation alias drops a trailing "_id", e.g. field "dept_id" gives alias "dept".
          if (Format.noEmpty(fieldName) && fieldName.endsWith("_id")) {// 去除后缀“_id”得到别名
            alias = fieldName.substring(0, fieldName.length() - 3);
          }
          RSql r = new RSql(alias, sql.value(), tbitem.qtable);
          return r;
        }
        if (tbitem.qtable.getRelations() == null) {
          return null;
        }
        for (Relation r : tbitem.qtable.getRelations().values()) {
          Object object = r.getObject();
          if (!(object instanceof QTable)) {
            continue;// 跳过
          }
          QTable qt = (QTable) object;
          if (qt.getQbean() == null || qt.getQbean().clazz == null) {
            continue;// 出错
          }
          if (tf.type.equals(qt.getQbean().clazz)) {
            return r;
          }
        }
        return null;
      }
      return null;
    }
    return null;
  }

  /**
   * Checks the bean's own fields through the private getField, not the merged fields map, so
   * columns known only from the QTable return false.
   */
  public boolean hasField(String name) {
    if (this.getField(name) != null) {
      return true;
    }
    return false;
  }

  public Map<String, String> getDictCodes() {
    return dicts;
  }

  /**
   * Each dictionary code is replaced by the Dict's map when Dict.get finds it; an unknown code is
   * returned as the plain code string.
   */
  public Map<String, Object> getDicts() {
    Map<String, Object> dicts = new HashMap<>();
    this.dicts.forEach((field, code) -> {
      Dict dict = Dict.get(code);
      if (dict != null) {
        dicts.put(field, dict.toMap());
      } else {
        dicts.put(field, code);
      }
    });
    return dicts;
  }

  /**
   * Tries several spellings in turn: the exact key, the key without underscores, then for a name
   * with capitals its Tool.toUnderlineName form, with and without underscores. For example, if
   * that form of "userName" is "user_name", the call finds the column "user_name".
   */
  public TableField getTableField(String name) {
    TableField tfield = this.fields.get(name);
    if (tfield != null) {
      return tfield;
    }
    tfield = this.fields.get(name.replace("_", ""));
    if (tfield != null) {
      return tfield;
    }
    if (name.matches("(.*)[A-Z](.*)")) {
      String uName = Tool.toUnderlineName(name);
      tfield = this.fields.get(uName);
      if (tfield != null) {
        return tfield;
      }
      tfield = this.fields.get(uName.replace("_", ""));
      return tfield;
    }
    return null;
  }

  private Field getField(String name) {
    if (this.priFields == null) {
      return null;
    }
    Field mField;
    if ((mField = this.priFields.get(name)) != null) {
      return mField;
    }
    if ((mField = this.priFields.get(Tool.toUnderlineName(name))) != null) {
      return mField;
    }
    for (Field field : this.priFields.values()) {
      String fname = field.getName();
      if (field.isAnnotationPresent(Column.class)) {
        Column c = field.getAnnotation(Column.class);
        fname = Tool.Value.toSingle(c.name(), c.value());
        // 数据库名称一致：直接返回
        if (Format.noEmpty(fname) && fname.equals(Tool.toUnderlineName(name))) {
          return field;// 数据库查找的名称和给定名称一致
        }
      }
      if (name.equals(fname)) {
        return field;
      }
      // The pattern removes every character except digits, ASCII letters and CJK ideographs in
      // U+4E00..U+9FA5, so "user_name" and "userName" both become "username" and match with a
      // warning.
      String character = "[^0-9a-zA-Z\\u4E00-\\u9FA5]";
      // javaBean中属性名称与数据库中的字段名忽略特殊字符后比较
      String aname = name.replaceAll(character, "");
      String bname = fname.replaceAll(character, "");
      if (aname.equalsIgnoreCase(bname)) {
        Tool.Log.warn("javaBean[{}]中的变量命名[{}]与数据库中的字段名[{}]规则不一致，可能会导致查询无数据等问题！",
            this.table == null ? CommTable.class.getName() : this.table.getName(), fname, name);
        return field;
      }
    }
    return null;
  }

  /**
   * Walks up the superclasses until Table or Object and returns the first declared field with that
   * name, made accessible. getDeclaredField throws for a missing name instead of returning null,
   * so the catch moves the search on to the superclass.
   */
  public Field getField(String fname, Class clazz) {
    Class sup = clazz;
    String tableCanonicalName = Table.class.getCanonicalName();
    String objectCanonicalName = Object.class.getCanonicalName();
    String clsName = sup.getCanonicalName();
    if (clsName.equals(tableCanonicalName) || clsName.equals(objectCanonicalName)) {
      return null;
    }
    try {
      Field field = sup.getDeclaredField(fname);
      if (field != null) {
        field.setAccessible(true);
        return field;
      }
    } catch (Exception e) {
    }
    sup = sup.getSuperclass();
    return getField(fname, sup);
  }

  public Map<String, Field> getDeverField(Class<?> clazz) {
    if (this.priFields != null) {
      return this.priFields;
    }
    if (clazz == null) {
      return null;
    }
    Map<String, Field> map = new HashMap<>();
    Class sup = clazz;
    String tableCanonicalName = Table.class.getCanonicalName();
    String objectCanonicalName = Object.class.getCanonicalName();
    String clsName = sup.getCanonicalName();
    // Engine and its bases hold the bean's own plumbing (sqlexe, qtable...), not table values
    if (clsName.equals(tableCanonicalName) || clsName.equals(objectCanonicalName) || clsName.equals(Engine.class.getCanonicalName())) {
      return null;
    }
    try {
      Field[] fields = sup.getDeclaredFields();
      if (fields != null) {
        for (Field field : fields) {
          if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
            continue;
          }
          field.setAccessible(true);
          Column column = field.getAnnotation(Column.class);
          String _name = column != null ? Tool.Value.toSingle(column.name(), column.value()) : null;
          String name = Tool.Value.toSingle(_name, field.getName());
          map.put(name, field);
        }
      }
    } catch (Exception e) {
    }
    // 父类
    sup = sup.getSuperclass();
    Map<String, Field> pmap = getDeverField(sup);
    if (pmap != null) {
      // putAll runs after the class's own fields are stored, so on a key clash the superclass
      // field replaces the subclass one.
      map.putAll(pmap);
    }
    return map;
  }

  private void initChildren(Set<Field> childrenFields) throws Exception {
    for (Field field : childrenFields) {
      if (!field.isAnnotationPresent(Children.class)) {
        continue;
      }
      TableChildren tc = new TableChildren(field, this);
      // A child name may not clash with another field (the child's own entry aside) or another
      // child; the duplicate raises an exception and stops construction.
      if (this.fields.containsKey(tc.name) && this.fields.get(tc.name).getField() != field || this.children.containsKey(tc.name)) {
        throw new Exception("子表属性[" + tc.name + "]定义重复！");
      }
      this.children.put(tc.name, tc);
      Tool.Log.info("children field:" + tc.name + "  [" + tc.table.getCanonicalName() + "]");
    }
  }

  private TableName getTableName() throws Exception {
    TableName tn = table.getAnnotation(TableName.class);
    return tn;
  }

  private ViewName getViewName() {
    ViewName vn = table.getAnnotation(ViewName.class);
    return vn;
  }

  /**
   * Creates a new bean of the item's class through Holder.newInstance.
   */
  public <T> T instance() throws Exception {
    T t = Holder.newInstance(this.table);
    return t;
  }

  /**
   * Map keys must be column keys from fields; the special key "key" targets the primary-key field,
   * and unknown keys are skipped. A null map returns an empty instance.
   */
  public <T> T instance(Map<String, Object> values) throws Exception {
    T t = instance();
    if (values == null) {
      return t;
    }
    TableField tf = null;
    Set<String> keys = values.keySet();
    for (String key : keys) {
      tf = "key".equals(key) ? this.key : this.fields.get(key);
      if (tf != null) {
        tf.value(t, values.get(key));
      }
    }
    return t;
  }

  /**
   * Reads every registered column from the bean and keeps only values Format.noEmpty accepts,
   * keyed by column name.
   */
  public <T> RequestParam toRequestParam(T tb) {
    RequestParam rp = new RequestParam();
    this.fields.forEach((name, field) -> {
      Object val = field.value(tb);
      if (Format.noEmpty(val)) {
        rp.put(name, val);
      }
    });
    return rp;
  }

}
