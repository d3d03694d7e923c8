/*
 * Holds the datasource root element that Config.init stores for DSROOT_TYPE.
 */
package bee.cloud.engine.config;

import org.dom4j.Element;

public class DbsConfig extends Config {
	//数据源配置的根元素
	protected static Element dsRoot = null;
	
	public static Element getDsRoot(){
		return dsRoot;
	}
}
