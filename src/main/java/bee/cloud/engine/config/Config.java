/*
 * Shared base for the XML configuration loaders: it resolves a path, parses the file with dom4j
 * and hands back the root element. The main root and the datasource root are also kept in static
 * fields. ROOT_PATH comes from Tool.Path.getMetaPath, and the int type codes decide where a parsed
 * root is also stored.
 */
package bee.cloud.engine.config;

import bee.tool.Tool;
import bee.tool.err.BeeException;
import bee.tool.string.Format;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 配置初始化基类，负责读取配置文件的根元素
 */

public abstract class Config {
	
	/**
	 * Only ROOT_TYPE and DSROOT_TYPE change stored state in init; other codes just return the
	 * root.
	 */
	public static final int ROOT_TYPE = 1;
	public static final int DSROOT_TYPE = 2;
	public static final int CNDROOT_TYPE = 3;
	public static final int SPLITDATASTRUCTROOT_TYPE = 4;	
	public static final int QUERYROOT_TYPE = 5;
	
	public static final String DATASOURCE = "datasource";
	public static final String CONDITION = "condition";
	public static final String SPLIT = "split";
	public static final String SQLMAP = "sqlmap";
	public static final String DATABUS = "databus";
	public static final String APPKEY = "appkey";
	public static final String PRIKEY = "prikey";
	public static final String SQLS = "sqls";
	public static final String PUBURI = "puburi";
	public static final String DBCONFIG = "dbconfig";
		
	public static String ROOT_PATH = Tool.Path.getMetaPath();	

	//原始配置文件
	protected static Element root = null;
	
	/** 初始化系统配置文件 **/
	protected static final Element init(String path,int type) {
		if (Format.isEmpty(path)) return null;
		Tool.Log.debug("初始化："+path);
		// A path not found as given is tried under ROOT_PATH, with a leading slash added if
		// needed: "app.xml" becomes ROOT_PATH + "/app.xml".
		if (!new File(path).exists()) {
			if (path.indexOf("/") != 0) {
				path = "/"+path;
			}
			path = ROOT_PATH + path;
		}
		try {
			File file = new File(path);							
			// A file still missing after resolution is logged and yields null, whereas read
			// failures throw BeeException with code 100201 or 100202 and the path.
			if (!file.exists()) {
				Tool.Log.error("File does not exist.---" + path);
				return null;
			}
			SAXReader reader = newReader();
			InputStream is = new FileInputStream(path);
			Document doc = reader.read(is);
			// Parsing with ROOT_TYPE replaces the root shared by every subclass.
			if (type == Config.ROOT_TYPE) {
				root = doc.getRootElement();
			} else if (type == Config.DSROOT_TYPE) {
				DbsConfig.dsRoot = doc.getRootElement();
			}
			
			return doc.getRootElement();
		} catch (final FileNotFoundException e) {
			Tool.Log.error(e);
			throw new BeeException(100201,path);
		} catch (final DocumentException e) {
			Tool.Log.error(e);
			throw new BeeException(100202,path);
		}		
	}
	
	protected static final Element initForMain(String path,int type) {
		if (Format.isEmpty(path)) return null;
		// Unlike init, the path is always taken as relative to ROOT_PATH, and any exception is
		// logged and turned into null.
		if (path.indexOf("/") != 0) {
			path = "/"+path;
		}
		path = ROOT_PATH + path;
		try {
			SAXReader reader = newReader();
			InputStream is = new FileInputStream(path);
			Document doc = reader.read(is);
			if (type == Config.ROOT_TYPE) {
				root = doc.getRootElement();
			} else if (type == Config.DSROOT_TYPE) {
				DbsConfig.dsRoot = doc.getRootElement();
			}
			return doc.getRootElement();
		} catch (Exception e) {
			Tool.Log.error(e);
			return null;
		}
	}	
	
	/** 创建不解析外部实体的读取器 **/
	private static SAXReader newReader() {
		// Turns off external general and parameter entities and external DTD loading; if the
		// parser rejects a feature, the error is logged and the reader is still returned.
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			Tool.Log.error(e);
		}
		return reader;
	}
	
	public static Element getRoot(){
		return root;
	}
}
