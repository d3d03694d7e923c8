/*
 * Holds one shared SQL root element, null until assigned and read through getDsRoot.
 */
package bee.cloud.engine.config;

import org.dom4j.Element;

public class SqlsConfig extends Config {

    // 查看全部注册的sql
    public static Element getDsRoot() {
        return dsRoot;
    }

    protected static Element dsRoot = null;

}
