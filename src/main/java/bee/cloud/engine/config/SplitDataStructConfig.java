/*
 * Stores table structure settings for each resource, read from configuration elements, in a shared
 * static map.
 */
package bee.cloud.engine.config;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

public class SplitDataStructConfig extends Config {

    public static Map<String, Map<String, String>> tableStructMap = new HashMap<String, Map<String, String>>();
    public static final String SEQUENCE = "sequence", PK = "pk", DATASTRUCT = "datastruct", SUPER = "super";

    /**
     * Takes the element's own trimmed text as datastruct, its super child's trimmed text, and the
     * sequence and pk attributes, which are null when absent. A second call for the same
     * resourceName replaces the earlier entry. The super child must exist, because dom4j's element
     * returns null when it is missing.
     */
    public static void initSpliDataStruct(String resourceName, Element e) {
        String dataStruct = e.getTextTrim();
        Map<String, String> info = new HashMap<String, String>();
        info.put(SUPER, e.element("super").getTextTrim());
        info.put(SEQUENCE, e.attributeValue(SEQUENCE));
        info.put(PK, e.attributeValue(PK));
        info.put(DATASTRUCT, dataStruct);
        tableStructMap.put(resourceName, info);
    }
}
