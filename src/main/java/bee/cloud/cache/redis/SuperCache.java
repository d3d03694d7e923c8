/*
 * Redis-backed base for the cache: it turns table entity beans (CBase), plain beans and simple
 * values into string maps or JSON, and back again. The _type, _class, _dsname, _tablename and _pk
 * entries written by toMap are what toTable later reads to rebuild typed objects. Cache keys
 * follow the pattern datasource:table:suffix, and subclasses use them with the serialized data.
 * Messages go out as JSON through Redis publish; subscribe runs on its own thread with its own
 * connection. The inner abstract classes add keyword filtering on top of the raw paged calls that
 * subclasses supply: they fetch page after page until enough matches are found or the source runs
 * out.
 */
package bee.cloud.cache.redis;

import bee.cloud.cache.Cache;
import bee.cloud.cache.LocalCache;
import bee.cloud.cache.MsgData;
import bee.cloud.core.db.Holder;
import bee.cloud.engine.config.sqlmap.QEnum.QType;
import bee.cloud.engine.config.sqlmap.QTable;
import bee.cloud.engine.config.sqlmap.QTable.QCache;
import bee.cloud.engine.config.sqlmap.QTable.QField;
import bee.cloud.engine.config.sqlmap.QTool;
import bee.cloud.engine.db.CommTable;
import bee.cloud.engine.db.annotation.TableName;
import bee.cloud.engine.db.core.CBase;
import bee.cloud.engine.db.relation.TableField;
import bee.cloud.engine.db.relation.TableItem;
import bee.cloud.engine.db.relation.Tables;
import bee.tool.Tool;
import bee.tool.err.BeeException;
import bee.tool.string.Format;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.Transaction;

/**
 * redis 缓存实现
 *
 */
public abstract class SuperCache implements Cache {

  /**
   * Connection wrapper built from config by the group constructor and reused by publish; the
   * no-argument constructor leaves it null.
   */
  protected Cedis cedis;
  /**
   * Looked up from Pools by group name; the subscriber thread does nothing when it is null.
   */
  protected Config config;

  protected Transaction transaction;
  protected boolean isAutoCommit; //是否自动提交

  public Cedis getCedis() {
    return cedis;
  }

  /**
   * Resolves the group's pool configuration and creates one connection wrapper per cache instance.
   */
  public SuperCache(String group) {
    config = Pools.getConfig(group);
    cedis = new Cedis(config);
  }

  /**
   * 无缓存服务器的实现（LocalCache、NullCache）使用，不建立连接
   */
  protected SuperCache() {
  }

  /**
   * 发布
   * @param message 内容
   */
  @Override
  public void publish(MsgData message) {
    // Returning here also means cedis is never read, which matters because it stays null when the
    // no-argument constructor is used.
    if(this instanceof LocalCache) { //本地缓存不要求跨进程
      return;
    }
    // A cluster publishes through the cluster client; a single node borrows a Jedis and always
    // returns it in finally. The payload is the whole MsgData as JSON, sent on the message's own
    // channel.
    if(cedis.isCluster) {
      cedis.cluster().publish(message.getChannel(), Tool.Json.objToJsonString(message));
    } else {
      Jedis jedis = cedis.jedisNew();
      try {
        jedis.publish(message.getChannel(), Tool.Json.objToJsonString(message));
      } catch (Exception e) {
      } finally {
        cedis.returnResource(jedis);
      }
    }
  }

  /**
   * 订阅
   * @param listener 接收的消息
   * @param channel 通道
   */
  @Override
  public void subscriber(RMessageListener listener, String... channel) {
    // A call with no channels or no listener returns without starting a thread.
    if(Format.isEmptys(channel, listener)) {
      return;
    }
    if(this instanceof LocalCache) { //本地缓存不要求跨进程
      return;
    }
    // subscribe blocks until the subscription ends, so it runs on a separate thread named
    // redis-sub and the caller returns at once.
    Thread thread = new Thread("redis-sub") {
      @Override
      public void run() {
        if(config==null) return;
        Cedis cedis = new Cedis(config); //新建线程,不能使用父线程的
        // Each message is parsed back into MsgData, the reverse of the JSON written by publish.
        // Parse errors and listener errors are printed and do not end the subscription.
        JedisPubSub pubsub = new JedisPubSub() {
          @Override
          public void onMessage(String channel, String message) {
            try {
              MsgData data = Tool.Json.readValue(message, MsgData.class);
              listener.onMessage(data);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        };
        // Only an exception leads to another pass of this loop; each pass builds a fresh
        // subscription on the same wrapper.
        while (!isInterrupted()) { //连接断开后重新订阅
          try {
            if(cedis.isCluster) {
              cedis.cluster().subscribe(pubsub, channel);
            } else {
              Jedis jedis = cedis.jedisNew();
              try {
                jedis.subscribe(pubsub, channel);
              } finally {
                cedis.returnResource(jedis);
              }
            }
            // subscribe returned normally, which means the subscription was ended, so the thread
            // stops without subscribing again.
            return;
          } catch (Exception e) {
            e.printStackTrace();
          }
          // Waits 5000 ms between attempts, so an unreachable server is retried every five
          // seconds.
          Tool.sleep(5000);
        }
      }
    };
    thread.start();
  }

  /**
   * 检测是否为数据库实体bean
   * @param <T>
   * @param t 表实体bean
   */
  private <T> void checkTable(T t) {
    // Only objects that carry @TableName and extend CBase are checked; anything else passes
    // silently. For those, an empty datasource name, table name or primary key raises
    // BeeException.
    if(!t.getClass().isAnnotationPresent(TableName.class)) //非实体bean对象
      return;
    if(!(t instanceof CBase))
      return;
    CBase table = (CBase)t;
    if(Format.isEmpty(table.getDSName()))
      throw new BeeException("数据源[%s]不存在!", table.getDSName());
    if(Format.isEmpty(table.getTableName()))
      throw new BeeException("实体bean[%s]的表名不存在!", t.getClass());
    if(Format.isEmpty(table.getPK()))
      throw new BeeException("表[%s]的主键不能为空!", table.getTableName());
    if(!t.getClass().isAnnotationPresent(TableName.class))
      throw new BeeException("请为实体Bean【%s】增加@TableName注解！", t.getClass());
  }

  /**
   * Strings, numbers and booleans use toString, and dates use formatDate with a null pattern.
   * Anything else is checked as a table and written as the JSON of its toMap result; for example,
   * 42 becomes "42".
   */
  protected <T> String toStr(T table) {
    if((table instanceof String) || (table instanceof Number) || (table instanceof Boolean)){
      return table.toString();
    } else if(table instanceof Date) {
      return Tool.Format.formatDate((Date)table, null);
    } else {
      checkTable(table);
      Map<String, String> map = toMap(table);
      String tbString = Tool.Json.objToJsonString(map);
      // The map is local to this call, so clearing it only drops the entries once the JSON string
      // exists.
      map.clear();
      return tbString;
    }
  }

  /**
   * Reads the arguments as name/value pairs: toMap("a","1","b","2") gives {a=1, b=2}. An odd count
   * throws ArrayIndexOutOfBoundsException when i+1 is read.
   */
  protected Map<String, String> toMap(String... fields_value) {
    Map<String, String> map = new HashMap<>();
    for(int i=0; i<fields_value.length; i+=2) {
      map.put(fields_value[i], fields_value[i + 1]);
    }
    return map;
  }

  /**
   * @param t 实体对象
   * @param <T>
   */
  protected <T> Map<String, String> toMap(T t) {
    // map receives the string form of each value. types receives each value's type name; it is
    // written into map as JSON under _type so that toTable can convert the strings back.
    Map<String, String> map = new HashMap<>();
    Map<String, String> types = new HashMap<>();
    if(t instanceof CBase) { //数据表
      CBase table = (CBase)t;
      table.flush();
      checkTable(table);
      table.forEach((name, v) -> {
        // Empty values are left out, so those fields stay unset when the entity is rebuilt.
        if(Format.isEmpty(v)) return;
        if(v instanceof byte[]) {
          // The recorded type is the class name of byte[], "[B", which toTable uses to
          // Base64-decode the value.
          types.put(name, v.getClass().getName());
          map.put(name, Base64.getEncoder().encodeToString((byte[])v)); //二进制以Base64存储
        } else if(v instanceof Date) {
          // The type comes from the table's QField definition, and the value is milliseconds since
          // the epoch. For example, a Date one second after the epoch is stored as "1000".
          QField qfield = table.getQTable().getField(name);
          types.put(name, qfield.qtype.name());
          map.put(name, ((Date)v).getTime()+""); //时间以毫秒值存储
        } else if(QType.isType(v.getClass().getName())) {
          QType qtype = QType.nameOf(v.getClass().getName());
          types.put(name, qtype.name());
          map.put(name, v.toString()); //其他以字符串判断类型转换
        } else if(v instanceof CBase) {
          // A nested table row is stored as its own JSON under its class name; toTable creates
          // that class and calls instance(node) on it.
          CBase baseTable = (CBase)v;
          //子表数据以JSON存储
          String ovalue = baseTable.toJson().toString();
          types.put(name, v.getClass().getName());
          map.put(name, ovalue);
        } else if(v instanceof Collection) {
          //集合以JSON存储,类型记录为元素的类型
          String ovalue = Tool.Json.objToJsonString(v);
          // Only the first element's class is recorded, so on reading every element of the JSON
          // array is rebuilt as that class.
          Collection<?> c = (Collection)v;
          Object next = c.iterator().next();
          types.put(name, next.getClass().getName());
          map.put(name, ovalue);
        } else { //其他以JSON存储
          String ovalue = Tool.Json.objToJsonString(v);
          types.put(name, v.getClass().getName());
          map.put(name, ovalue);
        }
      });
      // Metadata keys start with an underscore so they do not clash with field names. The primary
      // key's class is stored under _pk in types, so the key comes back with its original type.
      map.put("_dsname", table.getDSName());
      map.put("_tablename", table.getTableName());
      Object pkv = table.getPK();
      if(pkv!=null) {
        map.put("_pk", pkv.toString());
        types.put("_pk", pkv.getClass().getName());
      }
      String stype = Tool.Json.objToJsonString(types);
      map.put("_type", stype); //保存表字段的类型，以便在取回数据时，进行类型转换
      String clazz = table.getClass().getName();
      map.put("_class", clazz); //保存实体类，以便在获取数据时可以转回实体对象
    } else if(Tool.isBaseType(t)) { //基础类型
      // A base-type value is stored under the null key with its QType name, so the returned map
      // has that single entry.
      QType type = QType.nameOf(t.getClass().getName());
      types.put(null, type.name());
      map.put(null, t.toString());
    } else if(Tool.isDateType(t)) { //日期类型
      // Date-type values are stored as toString text, unlike dates inside entities, which are
      // stored as milliseconds.
      QType type = QType.nameOf(t.getClass().getName());
      types.put(null, type.name());
      map.put(null, t.toString());
    } else { //其他模式
      //非基础类型
      Map<String, Field> fields = Tool.getDeclaredFields(t.getClass());
      fields.forEach((k, field) -> {
        Object v = Tool.getDeclaredField(t, field);
        if(Format.isEmpty(v)) return; //空值不保存
        //其他bean模式, 需要记录字段的类型,以便进行类转换
        if(QType.isType(v.getClass().getName())) {
          QType qtype = QType.nameOf(v.getClass().getName());
          types.put(field.getName(), qtype.name());
          map.put(field.getName(), v.toString()); //其他以字符串判断类型转换
        } else { //其他以JSON存储
          String ovalue = Tool.Json.objToJsonString(v);
          types.put(field.getName(), v.getClass().getName());
          map.put(field.getName(), ovalue);
        }
      });
      String stype = Tool.Json.objToJsonString(types);
      map.put("_type", stype); //存储类型
      String clazz = t.getClass().getName();
      map.put("_class", clazz); //存储类,以便进行类转换
    }
    // types has already been written into _type as JSON (or is not used for base types), so it can
    // be emptied.
    types.clear();
    return map;
  }

  /**
   * 将cache中values的值转换为实体bean
   * @param values 数据值
   * @param <T> 表实体bean
   * @return 实体bean
   */
  protected <T> T toTable(Map<String, String> values) {
    return toTable(values, null);
  }

  /**
   * 将cache中values的值转换为实体bean
   * @param values 数据值
   * @param clazz 表实体类
   * @param <T> 表实体bean
   * @return 实体bean
   */
  protected <T> T toTable(Map<String, String> values, Class<T> clazz) {
    // A null or empty map gives null. The target class is the argument if given, otherwise the
    // class named in _class.
    if(values==null || values.size()==0) return null;
    Map<String, String> types = Tool.Json.readValue(values.get("_type"), Map.class);
    String strClass = values.get("_class");
    Class<?> ctable = clazz!=null? clazz : Tool.forClass(strClass);
    // No class could be resolved, so a plain Map is returned and cast to T. Values that look like
    // a JSON object or array become JsonNode trees; all others stay strings.
    if(ctable==null) {
      Map<String, Object> map = new HashMap<>();
      values.forEach((k, v) -> {
        String _v = v.trim();
        if((v.startsWith("{") && _v.endsWith("}")) || (v.startsWith("[") && _v.endsWith("]"))) {
          map.put(k, Tool.Json.readTree(_v));
        } else {
          map.put(k, v);
        }
      });
      return (T)map;
    }

    T t = null;
    // Entity path: the instance comes from Holder. The datasource is set, and the table name is
    // set only for CommTable, through its _tbname field. The primary key is converted with its
    // recorded _pk type when one exists.
    if(CBase.class.isAssignableFrom(ctable)) { //实体bean
      TableItem tbItem = Tables.getTableItem(ctable);
      CBase table = (CBase) Holder.newInstance(ctable);
      t = (T) table;
      table.setDSName(values.get("_dsname"));
      if(table instanceof CommTable) { //设置表名
        Tool.setField(table, "_tbname", values.get("_tablename"));
      }
      String pktp = types.get("_pk");
      Object pkv = values.get("_pk");
      table.setPK(pktp!=null? QTool.toValue(pkv, QType.nameOf(pktp)) : pkv);
      // Every entry is handed to setValue. Metadata entries such as _type have no entry in types,
      // so they arrive as raw strings.
      values.forEach((name, value) -> {
        String typeName = types!=null? types.get(name):null;
        if(typeName==null) {
          table.setValue(name, value);
        } else if(QType.isType(typeName)) {
          //按类型转换值
          Object qvalue = QTool.toValue(value, QType.nameOf(typeName));
          table.setValue(name, qvalue);
        } else {
          // A type that is not a QType is a class name. If that class cannot be loaded, the field
          // type declared on the entity's TableField is used instead.
          String type = types.get(name);
          Class<?> ctype = Tool.forClass(type);
          if(ctype==null && tbItem!=null) {//通过实体类
            TableField tf = tbItem.getTableField(name);
            if(tf!=null) ctype = tf.getType();
          }
          if(ctype!=null) {
            // A JSON array is rebuilt element by element as the recorded element class. Table
            // classes are filled through instance(elem); other classes go through Jackson
            // readValue.
            if(value.startsWith("[")) { //数组
              List list = new ArrayList();
              JsonNode node = Tool.Json.readTree(value);
              Class<?> ttype = ctype;
              node.forEach(elem -> {
                if(CBase.class.isAssignableFrom(ttype)) { //列表类型
                  Holder.self();
                  CBase baseTable = (CBase) Holder.newInstance(ttype);
                  baseTable.instance(elem);
                  list.add(baseTable);
                } else {
                  Object item = Tool.Json.readValue(elem, ttype);
                  list.add(item);
                }
              });
              table.setValue(name, list);
            } else if(value.startsWith("{")) { //对象
              // A JSON object becomes a sub-table filled through instance(node) when the class
              // extends CBase; otherwise Jackson maps it onto the class.
              if(CBase.class.isAssignableFrom(ctype)) { //子表
                JsonNode node = Tool.Json.readTree(value);
                Holder.self();
                CBase baseTable = (CBase) Holder.newInstance(ctype);
                baseTable.instance(node);
                table.setValue(name, baseTable);
              } else { //普通对象
                Object qvalue = Tool.Json.readValue(value, ctype);
                table.setValue(name, qvalue);
              }
            } else {
              // Plain text is Base64-decoded when the class is byte[]; otherwise it is set as the
              // raw string.
              table.setValue(name, byte[].class.equals(ctype) ? Base64.getDecoder().decode(value) : value);
            }
          }
        }
      });
    } else { //非实体bean
      // A map with a single entry is read as a scalar stored under the null key. Larger maps are
      // turned into JSON and read by Jackson into the target class.
      if(values.size()==1) { //基础类型
        String tp = types!=null? types.get(null):null;
        Object o = QTool.toValue(values.get(null), QType.nameOf(tp));
        t = (T) o;
      } else { //普通bean
        t = (T) Tool.Json.readValue(Tool.Json.objToJson(values), ctable);
      }
    }
    return t;
  }

  /**
   * 将字符串转换为实体类
   * @param tbString string字符串
   * @param <T> 实体类型
   * @return 实例
   */
  protected <T> T toTable(String tbString, Class<?> cls) {
    // Parses the JSON written by toStr. Metadata fields are removed as they are used, so the field
    // loop below mostly sees data fields.
    ObjectNode json = (ObjectNode)Tool.Json.readTree(tbString);
    JsonNode clsNode = json.remove("_class");
    String clazz = clsNode.asText(null);
    Class<?> tbClass = cls!=null? cls : Tool.forClass(clazz);
    // If the class cannot be resolved from the argument or from _class, the result is null.
    if(tbClass==null) return null;
    T t = (T)Holder.newBean(tbClass);
    if(t instanceof CBase) { //表实体类
      CBase tb = (CBase)t;
      String dsname = json.remove("_dsname").asText(null);
      tb.setDSName(dsname);
      String tbname = json.remove("_tablename").asText(null);
      if(tb instanceof CommTable) { //设置表名
        Tool.setField(tb, "_tbname", tbname);
      }
      JsonNode types = Tool.Json.readTree(json.get("_type").asText(null));
      // The primary key is restored only when its type was recorded, which toMap does only for a
      // non-null key.
      if(types.has("_pk")) { //主键
        String pktp = types.get("_pk").asText(null);
        String pkv = json.remove("_pk").asText(null);
        tb.setPK(pktp!=null? QTool.toValue(pkv, QType.nameOf(pktp)) : pkv);
      }
      json.fieldNames().forEachRemaining(name->{
        String tp = types.has(name)? types.get(name).asText(null) : null;
        String value = json.get(name).asText(null);
        // "[B" means Base64 bytes, a recorded type name means conversion through QTool.toValue,
        // and no type means the text is kept as it is. Nested JSON values were stored as strings,
        // so asText gives back their JSON text.
        Object o = "[B".equals(tp)? Base64.getDecoder().decode(value) : tp!=null? QTool.toValue(value, QType.nameOf(tp)) : value;
        tb.setValue(name, o);
      });
    } else { //普通实体类
      // Plain beans get each field set by reflection, converted by its recorded type when there is
      // one.
      JsonNode types = Tool.Json.readTree(json.get("_type").asText(null));
      json.fieldNames().forEachRemaining(name->{
        String tp = types.has(name)? types.get(name).asText(null) : null;
        String value = json.get(name).asText(null);
        Object o = tp!=null? QTool.toValue(value, QType.nameOf(tp)) : value;
        Tool.setDeclaredField(t, name, o);
      });
    }
    // Empties the parsed tree once every value has been copied into the object.
    json.removeAll();
    return t;
  }

  /**
   * 获取关于key的值
   * @param t 表实体bean
   * @param <T>
   */
  @Override
  public <T> String getCacheKey(T t) {
    // Only tables produce a key; any other object gives null. For example, datasource main, table
    // user and primary key 7 give "main:user:7".
    checkTable(t);
    String key = null;
    if(t instanceof CBase) { //数据表
      CBase table = (CBase)t;
      key = String.format("%s:%s:%s", table.getDSName(), table.getTableName(), table.getPK());
    }
    return key;
  }

  /**
   * 获取其他关键字key的值
   * @param t 表实体bean
   * @param <T>
   */
  public <T> String getCacheOthKey(T t) {
    // This key exists only when the table's cache config names an other-key. The configured
    // field's value is hashed with md5, sha1 or hash (String.hashCode in decimal), or used as is
    // for any other method, giving datasource:table:_other:value. An empty field value gives null.
    checkTable(t);
    String key = null;
    if(t instanceof CBase) { //数据表
      CBase table = (CBase)t;
      QCache cache = table.getQTable().getCache();
      if(cache==null || cache.getOthkey()==null) return null;
      String func = cache.getOthkeyMethod();
      String field = cache.getOthkeyField();
      String value = table.getValueByString(field);
      if(Tool.Format.isEmpty(value)) return null;
      value = "md5".equalsIgnoreCase(func)? Tool.MD5.encode(value) :
          "sha1".equalsIgnoreCase(func)? Tool.MD5.sha1(value) :
          "hash".equalsIgnoreCase(func)? value.hashCode()+"" : value;
      key = String.format("%s:%s:_other:%s", table.getDSName(), table.getTableName(), value);
    }
    return key;
  }

  @Override
  public<T> String getCacheKeyPrefix(Class<T> clazz) {
    // Builds a wildcard pattern such as main:user:* that matches every primary-key entry of the
    // table. It returns null when the class has no QTable definition.
    TableItem tableItem = Tables.getTableItem(clazz);
    if(tableItem.qtable==null) return null;
    String key = String.format("%s:%s:%s", tableItem.qtable.datasource, tableItem.qtable.name, "*");
    return key;
  }
  @Override
  public String getCacheKeyPrefix(String datasource, String tableName) {
    String key = String.format("%s:%s:%s", datasource, tableName, "*");
    return key;
  }

  /**
   * 获取IDS关于key的值
   * @param t 表实体bean
   * @param <T>
   */
  public <T> String getCacheIdsKey(T t) {
    checkTable(t);
    String key = null;
    if(t instanceof CBase) { //数据表
      CBase table = (CBase)t;
      // Fixed per-table key datasource:table:#ids, the same for every row of the table.
      key = String.format("%s:%s:%s", table.getDSName(), table.getTableName(), "#ids");
    }
    return key;
  }

  /**
   * 获取唯一关键字key
   * @param <T>
   * @param t 表实体bean
   * @return 关于unique的关键值列表
   */
  public <T> Set<String> getCacheKeyByUnique(T t) {
    // Each unique definition is a comma-separated list of field names. Their values are joined
    // with "-", and the table name gets a "#" prefix: group "a,b" with values 1 and 2 gives
    // "main:#user:1-2". The result is null when there are no unique groups or the object is not a
    // table.
    checkTable(t);
    Set<String> key = null;
    if(t instanceof CBase) { //数据表
      CBase table = (CBase)t;
      QTable qTable = table.getQTable();
      if(qTable!=null) {
        Set<String> uniqueFields = qTable.getUniqueFields();
        for(String ufs : uniqueFields) {
          StringBuilder sb = new StringBuilder();
          for(String field : ufs.split(",")) {
            sb.append(sb.length()>0? "-" : "").append(table.get(field));
          }
          String ckey = String.format("%s:%s:%s", table.getDSName(),
              "#"+table.getTableName(), sb);
          if(key==null) key = new HashSet<>();
          key.add(ckey);
        }
      }
    }
    return key;
  }

  /**
   * 判断字段是否存在
   * @param t 实体bean
   * @param fieldName 字段名
   * @param <T>
   * @return 是否存在
   */
  public <T> boolean containsField(T t, String fieldName) {
    // The TableItem field map is preferred over the QTable definition; objects that are not tables
    // always give false.
    if(t instanceof CBase) { //数据表
      CBase cb = (CBase)t;
      if(cb.getTableItem()!=null)
        return cb.getTableItem().fields.containsKey(fieldName);
      else if(cb.getQTable()!=null)
        return cb.getQTable().containsField(fieldName);
    }
    return false;
  }

  /**
   * 查询键值
   * @param key 键
   * @param keyword 检索值
   * @param cursor 游标
   * @param count 游标增量
   * @return 返回数据
   */
  @Override
  public Scan<Map<String, String>> hgets(String key, String keyword, long cursor, int count) {
    // With no keyword this is a plain paged scan; otherwise only entries containing the keyword
    // are returned.
    if(Tool.isEmpty(keyword)) {
      return hgets(key, cursor, count);
    }
    return findHGets(key, keyword, cursor, count, count);
  }
  /**
   * 查询键值
   * @param key 键
   * @param keyword 检索值
   * @param cursor 游标
   * @param count 游标增量
   * @param batch 返回条数
   * @return 返回数据
   */
  private Scan<Map<String, String>> findHGets(String key, String keyword, long cursor, int count, int batch) {
    // Fetches one page of count entries and keeps those whose key or value contains the keyword.
    // If that is fewer than batch, it recurses from the returned cursor with batch set to count
    // minus this page's matches. For example, with count 10 and 3 matches, the next call aims for
    // 7, and the results are merged.
    Scan<Map<String, String>> scan = hgets(key, cursor, count); //循环提取数据
    Scan<Map<String, String>> nscan = new Scan<>();
    nscan.setValue(new HashMap<>());
    if(Tool.isEmpty(scan.getValue())) return nscan;
    for(Map.Entry<String, String> e : scan.getValue().entrySet()) {
      if((e.getValue().indexOf(keyword)<0) && (e.getKey().indexOf(keyword)<0)) continue;
      nscan.getValue().put(e.getKey(), e.getValue());
    }
    // A page shorter than count, or a cursor of 0, means the server has no more entries, so its
    // cursor is returned as is.
    if(scan.getValue().size()<count || scan.getCursor()==0) { //结束执行
      nscan.setCursor(scan.getCursor()); //游标
      return nscan;
    }
    if(nscan.getValue().size()<batch) {
      Scan<Map<String, String>> next = findHGets(key, keyword, scan.getCursor(), count, count-nscan.getValue().size());
      nscan.getValue().putAll(next.getValue());
      nscan.setCursor(next.getCursor()); //游标
    }
    return nscan;
  }

  protected abstract class SuperRSet implements RSet {

    /**
     * 查询键值
     * @param keyword 检索值
     * @param cursor 游标
     * @param count 游标增量
     * @return 返回数据
     */
    @Override
    public Scan<Set<String>> get(String keyword, long cursor, int count) {
      // The same keyword filter as hgets, applied to the members of a set.
      if(Tool.isEmpty(keyword)) {
        return get(cursor, count);
      }
      return find(keyword, cursor, count, count);
    }
    /**
     * 查询键值
     * @param keyword 检索值
     * @param cursor 游标
     * @param count 游标增量
     * @param batch 返回条数
     * @return 返回数据
     */
    private Scan<Set<String>> find(String keyword, long cursor, int count, int batch) {
      // Works like findHGets, but only the member text is matched; the cursor of the last page
      // fetched becomes the result's cursor.
      Scan<Set<String>> scan = get(cursor, count); //循环提取数据
      Scan<Set<String>> nscan = new Scan<>();
      nscan.setValue(new HashSet<>());
      if(Tool.isEmpty(scan.getValue())) return nscan;
      for(String s : scan.getValue()) {
        if(s.indexOf(keyword)<0) continue;
        nscan.getValue().add(s);
      }
      if(scan.getValue().size()<count || scan.getCursor()==0) { //结束执行
        nscan.setCursor(scan.getCursor()); //游标
        return nscan;
      }
      if(nscan.getValue().size()<batch) {
        Scan<Set<String>> next = find(keyword, scan.getCursor(), count, count-nscan.getValue().size());
        nscan.getValue().addAll(next.getValue());
        nscan.setCursor(next.getCursor()); //游标
      }
      return nscan;
    }
  }

  protected abstract class SuperZSet implements ZSet {

    /**
     * 查询键值
     * @param keyword 查询键
     * @param min 最小值
     * @param max 最大值(-INF +INF)
     * @param offset 开始值
     * @param count 条数
     * @return 排序键
     */
    @Override
    public Set<String> rangeByScore(String keyword, double min, double max, int offset, int count) {
      if(Tool.isEmpty(keyword)) {
        return rangeByScore(min, max, offset, count);
      }
      return find(keyword, min, max, offset, count, count);
    }
    private Set<String> find(String keyword, double min, double max, int offset, int count, int batch) {
      // Pages by offset instead of a cursor: with offset 0 and count 20, the next fetch starts at
      // offset 20. A page with fewer than count members ends the search.
      Set<String> range = rangeByScore(min, max, offset, count); //循环提取数据
      Set<String> nrange = new HashSet<>();
      for(String s : range) {
        if(s.indexOf(keyword)<0) continue;
        nrange.add(s);
      }
      if(range.size()<count) { //结束执行
        return nrange;
      }
      if(nrange.size()<batch) {
        nrange.addAll(find(keyword, min, max, offset+count, count, count-nrange.size()));
      }
      return nrange;
    }

    /**
     * 查询键值
     * @param keyword 查询键
     * @param min 最小值
     * @param max 最大值(-INF +INF)
     * @param offset 开始值
     * @param count 条数
     * @return 排序键
     */
    @Override
    public Map<String, Double> rangeByScoreWithScores(String keyword, double min, double max, int offset, int count) {
      if(Tool.isEmpty(keyword)) {
        return rangeByScoreWithScores(min, max, offset, count);
      }
      return findRangeByScoreWithScores(keyword, min, max, offset, count, count);
    }
    private Map<String, Double> findRangeByScoreWithScores(String keyword, double min, double max, int offset, int count, int batch) {
      Map<String, Double> range = rangeByScoreWithScores(min, max, offset, count); //循环提取数据
      // LinkedHashMap keeps members in the order the underlying range returned them.
      Map<String, Double> nrange = new LinkedHashMap<>();
      if(range==null) return nrange;
      for(Map.Entry<String, Double> e : range.entrySet()) {
        if(e.getKey().indexOf(keyword)<0) continue;
        nrange.put(e.getKey(), e.getValue());
      }
      if(range.size()<count) { //结束执行
        return nrange;
      }
      if(nrange.size()<batch) {
        nrange.putAll(findRangeByScoreWithScores(keyword, min, max, offset+count, count, count-nrange.size()));
      }
      return nrange;
    }

    /**
     * 查询键值
     * @param keyword 查询键
     * @param start 无序集合开始索引
     * @param stop 无序集合结束索引
     * @return 排序键
     */
    @Override
    public Map<String, Double> rangeWithScores(String keyword, long start, long stop) {
      if(Tool.isEmpty(keyword)) {
        return rangeWithScores(start, stop);
      }
      // The window length stop-start is the target number of matches. Later windows keep the same
      // span: start 0 and stop 9 are followed by 10 to 19.
      return findRangeWithScores(keyword, start, stop, stop-start);
    }
    private Map<String, Double> findRangeWithScores(String keyword, long start, long stop, long batch) {
      Map<String, Double> range = rangeWithScores(start, stop); //循环提取数据
      Map<String, Double> nrange = new LinkedHashMap<>();
      if(range==null) return nrange;
      for(Map.Entry<String, Double> e : range.entrySet()) {
        if(e.getKey().indexOf(keyword)<0) continue;
        nrange.put(e.getKey(), e.getValue());
      }
      // The range is inclusive, so a full window holds stop-start+1 members; fewer means the end
      // was reached.
      if(range.size()<stop-start+1) { //结束执行
        return nrange;
      }
      if(nrange.size()<batch) {
        nrange.putAll(findRangeWithScores(keyword, stop+1, 2*stop-start+1, batch-nrange.size()));
      }
      return nrange;
    }
  }

  /**
   * Keyword filtering over a list range: each window of end-start+1 items is matched, and the next
   * window continues right after it, so 0 to 4 is followed by 5 to 9.
   */
  protected abstract class SuperStack implements Stack {
    @Override
    public List<String> lrange(String keyword, long start, long end) {
      if(Tool.isEmpty(keyword)) {
        return lrange(start, end);
      }
      return find(keyword, start, end, end-start);
    }

    private List<String> find(String keyword, long start, long end, long count) {
      List<String> range = lrange(start, end); //循环提取数据
      List<String> nrange = new ArrayList<>();
      for(String s : range) {
        if(s.indexOf(keyword)<0) continue;
        nrange.add(s);
      }
      // A window with fewer items than its inclusive size means the list is exhausted, so the
      // matches gathered so far are returned.
      if(range.size()<end-start+1) { //结束执行
        return nrange;
      }
      if(nrange.size()<count) {
        nrange.addAll(find(keyword, end+1, 2*end-start+1, count-nrange.size()));
      }
      return nrange;
    }
  }
}
