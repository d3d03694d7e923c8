/*
 * Collects the front-end condition files into tableFieldMap, keyed by resource name, then
 * property, each entry holding a noempty element's text.
 */
package bee.cloud.engine.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Element;

/**
 * 前端条件配置
 */

public final class CndConfig extends Config {
	
	/**
	 * 存放前端条件配置，按资源名称保存字段与条件的对应关系
	 */
	public static Map<String, Map<String,String>> tableFieldMap = new HashMap<String,Map<String,String>>();
	
	/**
	 * A fresh map replaces any earlier one for the same resource name; a repeated property keeps
	 * its last text.
	 */
	public static void initCnd(String resourceName,Element e) {
		Map<String,String> fieldMap = new HashMap<String,String>();
		@SuppressWarnings("unchecked")
		Iterator<Element> i = e.elementIterator("noempty");
		while (i.hasNext()) {
			Element foo = i.next();
			String fieldName = foo.attribute("property").getStringValue();
			String cnd = foo.getText();
			fieldMap.put(fieldName, cnd);
		}
		tableFieldMap.put(resourceName, fieldMap);
	}
}
