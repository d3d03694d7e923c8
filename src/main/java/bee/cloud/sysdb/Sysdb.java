/*
 * Loads a set of database keywords once, from the static initializer, out of dbkey.properties in
 * the meta path, taking one keyword per line. isDbKey then answers membership queries against that
 * set.
 */
package bee.cloud.sysdb;

import bee.tool.Tool;

import java.util.HashSet;
import java.util.Set;

public class Sysdb {
	/**
	 * Filled only during class initialisation; it stays empty when the file read returns nothing.
	 */
	private static final Set<String> dbkeys = new HashSet<String>();

	static {
		init();
	}

	private Sysdb() {
	}

	private static void init() {
		initDbkey();
	}

	private static void initDbkey() {
		String dbkeyPath = new StringBuilder().append(Tool.Path.getMetaPath()).append("dbkey.properties").toString();
		StringBuffer sb = Tool.FileOperate.readFile(dbkeyPath);
		if (Tool.Format.noEmpty(sb)) {
			// Splits on newline only, and stores each entry as read, without trimming.
			for (String var : sb.toString().split("\n")) {
				dbkeys.add(var);
			}
		}
	}

	/**
	 * 校验字段是否为数据库关键字
	 * 
	 * @param key
	 * @return
	 */
	public static boolean isDbKey(String key) {
		// Exact, case-sensitive match against the loaded lines.
		return dbkeys.contains(key);
	}

}
