/*
 * Loads the application's main XML configuration and hands each of its sections to another loader.
 * instance parses the file through Config.init with ROOT_TYPE, which stores the shared static
 * root. Only then does it run initConfig, which walks each config element and dispatches on its
 * type attribute, ignoring case. Recognised types go to their loaders; dbconfig, cache and any
 * other type store the element's trimmed text as a system property named after the type.
 */
package bee.cloud.engine.config;

import bee.cloud.engine.db.pool.DatabaseSqls;
import bee.tool.Tool;
import bee.tool.log.Log;
import bee.tool.string.Format;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Element;

public final class AppConfig extends Config {
	
	public static final void instance(String path) {		
		Element e = Config.init(path,ROOT_TYPE);
		// A null root means the path was empty or no file was found, so no section is loaded.
		if (e==null) {
			Tool.Log.error("AppConfig init failed.");
			return;
		}
		initConfig();
	}
	
	private final static void initConfig() {
		@SuppressWarnings("unchecked")
		Iterator<Element> i = root.elementIterator("config");		
		//处理ROOT节点下所有config标签
		while(i.hasNext()) {
			Element foo = i.next();
			// Every config element must carry a type attribute; attribute returns null when it is
			// absent.
			String type = foo.attribute("type").getStringValue();
			Tool.Log.info(">>>>>>>>>>>> config type is :"+type+" <<<<<<<<<<<<");
			if (Format.isEmpty(type)) continue;
			if (DATASOURCE.equalsIgnoreCase(type)) {
				initDatasource(foo);
			} else if (CONDITION.equalsIgnoreCase(type)) {
				initCondition(foo);
			} else if (SPLIT.equalsIgnoreCase(type)) {			
				initSpiltDataStruct(foo);
			} else if (SQLMAP.equalsIgnoreCase(type)) {
				// 记录sqlmap的dftype属性，默认为def
				Attribute attr = foo.attribute("dftype");
				// The dftype system property is set before initSqlmap runs, defaulting to "def"
				// when the attribute is missing.
				String dftype = attr==null?"def":attr.getStringValue();	
				System.setProperty("dftype", dftype);				
				initSqlmap(foo);
			} else if (DATABUS.equalsIgnoreCase(type)) {
				initDatabus(foo);
			} else if (SQLS.equalsIgnoreCase(type)) {
				initSqls(foo);
			} else if (PUBURI.equalsIgnoreCase(type)) {
				initPuburi(foo);
			} else if (DBCONFIG.equalsIgnoreCase(type)) {
				System.setProperty(DBCONFIG, foo.getTextTrim());
			} else if ("cache".equalsIgnoreCase(type)) {
				System.setProperty("cache", foo.getTextTrim());
			} else {
				System.setProperty(type, foo.getTextTrim());
			}
		}
	}	
	
	/** 发布地址 **/
	private static void initPuburi(Element e) {
		@SuppressWarnings("unchecked")
		Iterator<Element> i = e.elementIterator("uri");
		while (i.hasNext()) {
			Element el = i.next();
			// Each uri element needs a method attribute; its trimmed text is registered with
			// Puburi under that method.
			String method = el.attribute("method").getStringValue();
			String uri = el.getTextTrim();
			Puburi.setUri(method, uri);
		}
	}
	
	/** 数据库sql文件地址 **/
	private static void initSqls(Element e) {
		// The sqls text is a file path, parsed with the query root type and handed to
		// DatabaseSqls.
		Element c  = SqlsConfig.init(e.getTextTrim(), QUERYROOT_TYPE);
		DatabaseSqls.init(c);
	}

	private static void initDatabus(Element e) {
		@SuppressWarnings("unchecked")
		Iterator<Element> i = e.elementIterator();
		while (i.hasNext()) {
			Element el = i.next();
			// Only host, appkey and prikey children are read into system properties; any other
			// child is ignored.
			if (el.getName().equals("host")) {
				System.setProperty(DATABUS, el.getTextTrim());
			} else if (APPKEY.equals(el.getName())) {
				System.setProperty(APPKEY,el.getTextTrim());
			} else if (PRIKEY.equals(el.getName())) {
				System.setProperty(PRIKEY,el.getTextTrim());
			}
		}
	}

	private static final void initDatasource(Element e) {
		// Parsing with DSROOT_TYPE also makes Config.init store the root in DbsConfig.dsRoot.
		DbsConfig.init(e.getTextTrim(),DSROOT_TYPE);
	}
	
	private static final void initCondition(Element e) {
		@SuppressWarnings("unchecked")
		Iterator<Element> i = e.elementIterator("cnd");
		while (i.hasNext()) {
			Element cnd = (Element) i.next();
			// Each cnd element's id names the resource and its text is the condition file path.
			String resourceName = cnd.attributeValue("id");
			Element c = CndConfig.init(cnd.getTextTrim(), CNDROOT_TYPE);
			CndConfig.initCnd(resourceName, c);		
		}
	}
	
	private static final void initSqlmapByRes(File[] res,String datasource,String parent) {
		for (File file : res) {
			// Recurses through a folder tree; files whose names contain an underscore are skipped,
			// directories are not. Ids join folder names with dots and drop the last extension:
			// file b.xml under folder a gives "a.b.xml", then "a.b".
			if (file.isFile()&&file.getName().indexOf("_")<0) {	//排除掉名称中带_的文件			
				String path = file.getPath().replace(Config.ROOT_PATH, "");
				Element c = QueryConfig.init(file.getPath(), QUERYROOT_TYPE);
				String id = (!Format.noEmpty(parent)?"":parent+".")+file.getName();
				id = id.substring(0,id.lastIndexOf("."));
				QueryConfig.initQuery(id, datasource, c,path);
			} else if (file.isDirectory()){
				String id = (!Format.noEmpty(parent)?"":parent+".")+file.getName();				
				initSqlmapByRes(file.listFiles(),datasource,id);
			}
		}
	}
	
	/** 初始化sqlmap配置 **/
	private static final void initSqlmap(Element e) {		
		Set<String> paths = new HashSet<String>();
		@SuppressWarnings("unchecked")
		Iterator<Element> i = e.elementIterator();
		while (i.hasNext()) {
			Element query = i.next();
			String tgname = query.getName();
			String datasource = query.attributeValue(DATASOURCE);
			if ("group".equalsIgnoreCase(tgname)) {
				String res = query.attributeValue("res");
				// A group with a res attribute loads every file under ROOT_PATH/res and skips its
				// nested sqlmap children; a missing folder skips the whole group.
				if (Format.noEmpty(res)) {
					File folder = new File(ROOT_PATH+File.separator+res);
					if (!folder.exists()) { continue; }
					initSqlmapByRes(folder.listFiles(), datasource,null);
					continue;
				}				
				@SuppressWarnings("unchecked")
				Iterator<Element> it = query.elementIterator(SQLMAP);
				while (it.hasNext()) {
					Element el = it.next();
					String sqlmapId = el.attributeValue("id");
					String source = el.attributeValue(DATASOURCE);					
					String path = el.getTextTrim();
					Tool.Log.info("config:"+path);
					Element c = QueryConfig.init(path, QUERYROOT_TYPE);
					// A child's own datasource attribute overrides the group's.
					QueryConfig.initQuery(sqlmapId,Format.isEmpty(source)?datasource:source, c,path);
					paths.add(path);
				}
			} else if (SQLMAP.equalsIgnoreCase(tgname)) {
				String id = query.attributeValue("id");
				String path = query.getTextTrim();
				Tool.Log.info("config:"+path);
				Element c = QueryConfig.init(path, QUERYROOT_TYPE);				
				Tool.Log.info("config:"+path);
				QueryConfig.initQuery(id, datasource, c,path);
				paths.add(path);
			}
		}
	}	
	
	private static final void initSpiltDataStruct(Element e) {
		@SuppressWarnings("unchecked")
		Iterator<Element> i = e.elementIterator("split");
		while (i.hasNext()) {
			Element split = (Element) i.next();
			// The tablename attribute names the resource each split file is registered under.
			String resourceName = split.attributeValue("tablename");
			Element c = SplitDataStructConfig.init(split.getTextTrim(), SPLITDATASTRUCTROOT_TYPE);
			SplitDataStructConfig.initSpliDataStruct(resourceName, c);		
		}
	}
	
	private AppConfig() {} 
	
	/**
	 * Logs each entry in the sqlmap folder under ROOT_PATH as a path relative to that folder.
	 */
	public static void main(String[] args) throws IOException {
		String sqlmapPath = ROOT_PATH+"sqlmap"+File.separator;		
		File sqlmapFolder = new File(sqlmapPath);		
		File[] files = sqlmapFolder.listFiles();
		for (File folder : files) {			
			String path = folder.getPath().replace(sqlmapPath,"");
			Log.info(path);
		}
	}
}
