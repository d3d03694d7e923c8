/*
 * Looks up string settings in JSON trees stored per group, addressed by dotted keys whose first
 * segment names the group. The rest of the key is matched greedily against field names, so names
 * that themselves contain dots still resolve.
 */
package bee.cloud.config;

import bee.cloud.engine.db.Init;
import bee.tool.Tool;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

public final class Config{
	
	private Config(){}
	
	private static final Map<String,JsonNode> cfgs=new HashMap<>();
	
	/**
	 * The key must contain a dot; otherwise indexOf gives -1 and substring throws.
	 */
	public static final String get(String key) {
		String group=key.substring(0,key.indexOf("."));
		return get(group,key.substring(key.indexOf(".")+1));
	}
	
	public static final String get(String group,String key) {
		JsonNode jn=cfgs.get(group);
		if(jn==null)
			return null;
		return get(key,jn);
	}
	
	/**
	 * Builds ever longer prefixes, for example "a", then "a.b". If "a.b" is an object, lookup
	 * recurses into it with what follows. A scalar returns its text, and no match returns null.
	 */
	private static final String get(String key,JsonNode jn) {
		String[] tmp=key.split("\\.");
		String tkey="";
		for(String skey:tmp) {
			tkey+=(tkey.length()>0?".":"")+skey;
			if(jn.has(tkey)&&jn.get(tkey).isObject())
				return get(key.replaceFirst(tkey+".", ""),jn.get(tkey));
			else if(jn.has(tkey))
				return jn.get(tkey).asText();
		}
		return null;
	}
	
	/**
	 * Loads one file into group "abc" and prints two lookups.
	 */
	public static void main(String[] args) {
		String path ="E:\\workspace\\bee.cloud.service.springcloud.server-3.0\\META-INF\\exceptions.properties";
		path="E:\\workspace\\bee.cloud.service.springcloud.server-3.0\\META-INF\\dbconfig.yml";
		StringBuffer content=Tool.FileOperate.readFile(path);
		Init.initConfig("abc", content.toString());
		System.out.println(Config.get("abc.spring.datasources.nipisgd.url"));
		System.out.println(Config.get("abc.301"));
	}

}
