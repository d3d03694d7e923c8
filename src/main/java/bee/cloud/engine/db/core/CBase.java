/*
 * Declares the contract for a serializable record bound to a QTable definition, a data source name
 * and an Sqlexe executor. It holds named values that can be filled from JSON, string maps, JDBC
 * result sets or request parameters, and read back through typed getters. The same object is then
 * used for insert, update, load, query, count and delete calls. Many accessors carry @JsonIgnore
 * so Jackson leaves those properties out when the object is serialized.
 */
package bee.cloud.engine.db.core;

import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.VSql;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.config.sqlmap.QTable;
import bee.cloud.engine.db.Sqlexe;
import bee.cloud.engine.db.relation.TableItem;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

public interface CBase extends Serializable {

    /**
     * These key names are interface fields, so they are implicitly public static final and can be
     * referenced as CBase.TABLE and so on.
     */
    String DSNAME = "dsname";
    String TABLE = "table";
    String FIELDS = "fields";
    String PKNAME = "pkname";
    String FUNC = "func";
    String DEFINE = "@define";

    @JsonIgnore
    Object getPK();

    @JsonIgnore
    QTable getQTable();

    Set<QTable> getJoinTable();

    void setReturnFields(Set<String> returnFields);

    @JsonIgnore
    void setDSName(String dsName);

    @JsonIgnore
    String getDSName();

    @JsonIgnore
    String getTableName();

    @JsonIgnore
    TableItem getTableItem();

    @JsonIgnore
    void setSqlexe(Sqlexe sqlexe);

    @JsonIgnore
    Sqlexe getSqlexe();

    /**
     * The four instance overloads fill the object from different sources: a Jackson JsonNode, a
     * map of string values, a JDBC ResultSet, or a RequestParam.
     */
    void instance(JsonNode json);

    void instance(Map<String, String> data);

    void instance(ResultSet rs);

    /**
     * 转换请求参数到后台对象。
     *
     * @param reqP 请求参数
     */
    void instance(RequestParam reqP);

    void setValue(String name, Object value);

    void setJoinQTables(Set<QTable> qTables);

    @JsonIgnore
    Object getValue(String name);

    /**
     * Each typed getter has a one-argument form and a form that takes a fallback of the same boxed
     * type; the boxed return types allow null to be returned.
     */
    @JsonIgnore
    Object getValue(String name, Object defaultValue);

    @JsonIgnore
    Boolean getValueByBoolean(String name);

    @JsonIgnore
    Boolean getValueByBoolean(String name, Boolean defaultValue);

    @JsonIgnore
    Date getValueByDate(String name);

    @JsonIgnore
    Date getValueByDate(String name, Date defaultValue);

    @JsonIgnore
    Integer getValueByInt(String name);

    @JsonIgnore
    Integer getValueByInt(String name, Integer defaultValue);

    @JsonIgnore
    Long getValueByLong(String name);

    @JsonIgnore
    Long getValueByLong(String name, Long defaultValue);

    @JsonIgnore
    Double getValueByDubble(String name);

    @JsonIgnore
    Double getValueByDubble(String name, Double defaultValue);

    @JsonIgnore
    Float getValueByFloat(String name);

    @JsonIgnore
    Float getValueByFloat(String name, Float defaultValue);

    @JsonIgnore
    String getValueByString(String name);

    @JsonIgnore
    String getValueByString(String name, String defaultValue);

    @JsonIgnore
    Set<String> getFields();

    void setPK(Object pk);

    /**
     * Field names are passed as varargs; when a caller passes none, Java hands the method an empty
     * array rather than null.
     */
    boolean update(String... fields);

    boolean load(String... fields);

    <T> List<T> query(String... fields);

    long count();

    Object delete();

    Object insert();

    RequestParam toRequestParam(String... fields);

    void setTuomin(boolean tuomin);

    @JsonIgnore
    boolean isTuomin();

    <T> T cloneTable();

    <T> T cloneTable(Class<T> classOfT);

    @JsonIgnore
    Object get(String k);

    /**
     * The wildcard bounds let callers pass a BiConsumer<Object, Object> as well as one typed on
     * String.
     */
    void forEach(BiConsumer<? super String, ? super Object> action);

    @JsonIgnore
    boolean isValue(String k);

    @JsonIgnore
    Object put(String k, Object v);

    Object remove(String name);

    VSql build(QEnum.Func func);

    void flush();

    /**
     * 转换为JsonNode对象
     *
     * @return JsonNode对象
     */
    @JsonIgnore
    JsonNode toJson();

    @JsonIgnore
    String toXml();

    @JsonIgnore
    JsonNode toJsonAndDefine();

    @JsonIgnore
    Map<String, Object> outMap();

    @JsonIgnore
    Map<String, Object> outMap(OutListener listener);

    /**
     * Callback for outMap(OutListener); it has a single abstract method, so a lambda taking a
     * Class can be passed.
     */
    public interface OutListener {

        void on(Class<?> clazz);
    }

    /**
     * The private constructor means instances come only from the three from factories, which
     * limits T to String, Long or Integer. For example, PKey.from(5L) gives a PKey<Long> whose
     * value() returns 5. A bare null literal passed to from does not compile, because all three
     * overloads match.
     */
    public static class PKey<T> {

        private final T value;

        private PKey(T value) {
            this.value = value;
        }

        public static PKey<String> from(String value) {
            return new PKey<>(value);
        }

        public static PKey<Long> from(Long value) {
            return new PKey<>(value);
        }

        public static PKey<Integer> from(Integer value) {
            return new PKey<>(value);
        }

        public T value() {
            return this.value;
        }
    }
}
