package bee.cloud.core.db;

import bee.tool.Tool;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Title: 参数超类</p>
 */
public abstract class SupParam {

    // 数据
    Map<String, String> datas = new HashMap<>();

    protected SupParam() {
    }

    /**
     * 获取数据
     *
     * @return
     */
    public Map<String, String> getData() {
        // Returns the live map, so changes made to it affect this object directly.
        return datas;
    }

    /**
     * 加入数据
     *
     * @param datas
     */
    public void putAll(Map<String, String> datas) {
        // Routes each entry through put so keys get lowercased; putting the map directly would
        // skip that.
        datas.forEach((k, v) -> {
            put(k, v);
        });
    }

    /**
     * 当前数据是否不为空
     *
     * @return
     */
    public boolean noEmpty() {
        if (datas.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * 设置值
     *
     * @param name
     * @param value
     */
    public void put(String name, String value) {
        // Keys are stored lowercased, so get and has match any casing, and a later put differing
        // only in case overwrites.
        datas.put(name.toLowerCase(), value);
    }

    /**
     * 获取值，key大小写都可以匹配
     *
     * @param name
     * @return
     */
    public String get(String name) {
        return datas.get(name.toLowerCase());
    }

    /**
     * 获取所有值
     *
     * @return
     */
    public Map<String, String> gets() {
        return datas;
    }

    /**
     * 清除所有数据
     */
    public void clear() {
        datas.clear();
    }

    /**
     * 是否存在此key
     *
     * @param name
     * @return
     */
    public boolean has(String name) {
        return datas.containsKey(name.toLowerCase());
    }

    /**
     * 获取boolean类型值
     *
     * @param name
     * @return
     */
    public boolean asBoolean(String name) {
        return asBoolean(name, false);
    }

    /**
     * 带默认值的获取
     *
     * @param name
     * @param defval
     * @return
     */
    public boolean asBoolean(String name, boolean defval) {
        return Tool.Format.strToBoolean(get(name), defval);
    }

    /**
     * 获取double类型值
     *
     * @param name
     * @return
     */
    public double asDouble(String name) {
        return asDouble(name, 0);
    }

    /**
     * 带默认值的获取
     *
     * @param name
     * @param defval
     * @return
     */
    public double asDouble(String name, double defval) {
        return Tool.Format.strToDouble(get(name), defval);
    }

    /**
     * 获取int类型值
     *
     * @param name
     * @return
     */
    public int asInt(String name) {
        return asInt(name, 0);
    }

    /**
     * 带默认值的获取
     *
     * @param name
     * @param defval
     * @return
     */
    public int asInt(String name, int defval) {
        // A missing or non-numeric value yields defval, as in the other as* readers.
        return Tool.Format.strToInt(get(name), defval);
    }

    /**
     * 获取long类型值
     *
     * @param name
     * @return
     */
    public long asLong(String name) {
        return asLong(name, 0);
    }

    /**
     * 带默认值的获取
     *
     * @param name
     * @param defval
     * @return
     */
    public long asLong(String name, long defval) {
        return Tool.Format.strToLong(get(name), defval);
    }

    @Override
    public String toString() {
        return Tool.Json.objToJsonString(datas);
    }

}
