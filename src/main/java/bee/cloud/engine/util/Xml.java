/*
 * Converts an arbitrary object graph into a dom4j document whose root element is created once per
 * instance. toXml hands the object to objToXml, which picks a handler by runtime type. Maps,
 * result sets, row sets and tables write scalar values (booleans, characters, numbers, strings,
 * dates) as attributes and everything else as child elements, recursing back into objToXml. Lists
 * wrap each entry in its own child element. Each instance keeps a single document, so repeated
 * toXml calls append to the same root.
 */
package bee.cloud.engine.util;

import bee.cloud.engine.db.core.CBase;
import bee.cloud.engine.db.core.Engine;
import bee.cloud.engine.db.core.Table;
import bee.tool.Arr;
import bee.tool.string.Format;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.RowSet;
import javax.sql.rowset.CachedRowSet;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 将各种对象 变为 dom4j 生成XML文件
 */
public final class Xml {
    /**
     * Owned by this instance and returned from toXml; every conversion writes into its root
     * element.
     */
    private Document document = DocumentHelper.createDocument();
    /**
     * Attribute name under which an SQLException message is written on the element being filled;
     * whatever was added before the failure stays in place.
     */
    private static String ERROR = "_error";

    private Xml(String rootName) {
        // Names that Format.isEmpty reports as empty are replaced by content before the root
        // element is added.
        if (Format.isEmpty(rootName)) rootName = "content";
        document.addElement(rootName);
    }

    /**
     * 获取 默认标签Xml对象
     *
     * @return xml对象
     */
    public static Xml instance() {
        return instance(null);
    }

    /**
     * 获取 Xml对象
     *
     * @param rootName 根节点标签属性
     * @return xml对象
     */
    public static Xml instance(String rootName) {
        return new Xml(rootName);
    }

    /**
     * 转xml 文档
     *
     * @param object 生成的对象
     * @return xml文档
     */
    public final Document toXml(Object object) {
        // Always fills the existing root, so a second call adds to what the first wrote rather
        // than starting over.
        Element root = document.getRootElement();
        objToXml(object, root);
        return document;
    }

    /**
     * Dispatch order matters: RowSet is tested before ResultSet because a RowSet is also a
     * ResultSet and takes the cached-row path. Java arrays and java.sql.Array values become a
     * single text node via Arr.toString, and anything else is written with toString.
     */
    private final void objToXml(Object o, Element element) {
        // a null value leaves the element empty
        if (o == null) {
            return;
        }
        if (o instanceof Map<?, ?>) {
            xmlByMap((Map<?, ?>) o, element);
        } else if (o instanceof List<?>) {
            xmlByList((List<?>) o, element);
        } else if (o instanceof Set<?>) {
            xmlBySet((Set<?>) o, element);
        } else if (o instanceof RowSet) {
            xmlByRowSet((RowSet) o, element);
        } else if (o instanceof ResultSet) {
            xmlByResultSet((ResultSet) o, element);
        } else if (o instanceof Table) {
            xmlByTable((CBase) o, element);
        } else if (o.getClass().isArray()) {
            element.setText(Arr.toString((Object[]) o));
        } else if (o instanceof Array) {
            try {
                element.setText(Arr.toString((Object[]) ((Array) o).getArray()));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            element.setText(o.toString());
        }
    }

    /**
     * Walks the cursor forward once and writes every row onto the same element, using column
     * labels as attribute or child names; the result set is closed after the last row is read.
     */
    private final void xmlByResultSet(ResultSet row, Element element) {
        if (row == null) return;
        try {
            ResultSetMetaData r = row.getMetaData();
            int count = r.getColumnCount();
            while (row.next()) {
                for (int j = 1; j <= count; j++) {
                    String key = r.getColumnLabel(j);
                    Object value = row.getObject(j);
                    if (isBase(value)) {
                        element.addAttribute(key, baseToString(value));
                        continue;
                    }
                    Element children = element.addElement(key);
                    objToXml(value, children);
                }
            }
            row.close();
        } catch (SQLException e) {
            element.addAttribute(ERROR, e.getMessage());
        }
    }

    /**
     * Rewinds with beforeFirst so rows already consumed are included, then reads exactly size()
     * rows; the cast requires a CachedRowSet because size() is defined there.
     */
    private final void xmlByRowSet(RowSet rowSet, Element element) {
        if (rowSet == null) return;
        try {
            rowSet.beforeFirst();
            ResultSetMetaData r = rowSet.getMetaData();
            int count = r.getColumnCount();
            CachedRowSet row = (CachedRowSet) rowSet;
            int size = row.size();
            for (int i = 1; i <= size; i++) {
                if (row.next()) {
                    for (int j = 1; j <= count; j++) {
                        String key = r.getColumnLabel(j);
                        Object value = row.getObject(j);
                        if (isBase(value)) {
                            element.addAttribute(key, baseToString(value));
                            continue;
                        }
                        Element children = element.addElement(key);
                        objToXml(value, children);
                    }
                }
            }
            rowSet.close();
        } catch (SQLException e) {
            element.addAttribute(ERROR, e.getMessage());
        }
    }

    private final void xmlByList(List<?> list, Element element) {
        String tag = null;
        for (Object obj : list) {
            // Entries that are Engine instances are tagged with their table alias and all others
            // with item; e.g. a list of the strings a and b gives <item>a</item><item>b</item>.
            tag = obj instanceof Engine ? ((Engine) obj).getTableAlias() : "item";
            objToXml(obj, element.addElement(tag));
        }
    }

    /**
     * Non-scalar members are expanded directly into the given element rather than into per-member
     * children, so their attributes and children merge together.
     */
    private final void xmlBySet(Set<?> set, Element element) {
        for (Object obj : set) {
            if (isBase(obj)) {
                element.setText(baseToString(obj));
                continue;
            }
            objToXml(obj, element);
        }
    }

    /**
     * Adds one child named after the table, then turns each field into an attribute for a scalar
     * value or into a nested element otherwise.
     */
    private final void xmlByTable(CBase engine, Element element) {
        Element children = element.addElement(engine.getTableName());
        engine.forEach((field, value) -> {
            if (isBase(value)) {
                children.addAttribute(field, baseToString(value));
            } else {
                Element export = children.addElement(field);
                objToXml(value, export);
            }
        });
    }

    /**
     * Keys become names through string concatenation, so a null key becomes the name null. A null
     * value gives an empty child element, and null or empty maps add nothing.
     */
    private final void xmlByMap(Map map, Element element) {
        if (map == null || map.isEmpty()) return;
        Iterator keys = map.keySet().iterator();
        while (keys.hasNext()) {
            Object key = keys.next();
            Object val = map.get(key);
            if (isBase(val)) {
                element.addAttribute(key + "", baseToString(val));
            } else {
                Element children = element.addElement(key + "");
                objToXml(val, children);
            }
        }
    }

    /**
     * Scalars that the converters write as attributes instead of elements; null is not scalar, so
     * it ends up as an empty child.
     */
    private final static boolean isBase(Object o) {
        return (o instanceof Boolean || o instanceof Character || o instanceof Number
                || o instanceof String || o instanceof Date);
    }

    private final String baseToString(Object o) {
        if (o instanceof Date) {
            // A fresh formatter is created on each call because SimpleDateFormat holds mutable
            // state; output is year-month-day hours:minutes:seconds.milliseconds in the JVM
            // default time zone.
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            return sf.format((Date) o);
        }
        return o.toString();
    }
}
