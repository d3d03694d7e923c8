/*
 * Loads the engine's configuration and data layer, either from files in the meta path or from text
 * passed in by callers. init() runs its steps under the Init.class lock: bee.yml first, then, when
 * dbconfig.yml exists, connection pools, table structures, common API templates, the Sqlmap from
 * application.xml and the API config from api.yml, in that order. The string-based methods parse
 * YAML or properties text with toJson and pass the tree to the same targets, several through
 * reflective calls to methods named init or initYaml.
 */
package bee.cloud.engine.db;

import bee.cloud.cache.CacheManage;
import bee.cloud.config.BConfig;
import bee.cloud.config.Config;
import bee.cloud.config.db.model.DataResource;
import bee.cloud.engine.config.AppConfig;
import bee.cloud.engine.config.sqlmap.ApiModel;
import bee.cloud.engine.config.sqlmap.QApi;
import bee.cloud.engine.db.pool.ConnectionPoolFactory;
import bee.tool.CfgType;
import bee.tool.Tool;
import bee.tool.err.BeeCode;
import bee.tool.string.Format;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.util.Map;

/**
 * 初始化数据操作核心
 * 
 * 初始化顺序:
 * 1、初始化公共配置
 * 2、初始化数据库连接
 * 3、初始化数据库表结构
 * 4、初始化数据通用模板
 * 5、初始化Sqlmaph配置
 * 6、初始化API配置
 * 
 */
public final class Init {
	
	/**
	 * Set at the end of init() whether or not any config file was found, so later calls return at
	 * once.
	 */
	private static boolean isInit = false;
	
	/**
	 * 初始化方法
	 */
	public final static void init(){
		if(isInit){
			return ;
		}

		synchronized (Init.class) {	
			if(hasPublicConfig()){
				Tool.Log.info(">>>>>>>>>>>>>>>>>>>>>>>>>>正在初始化系统配置>>>>>>>>>>>>>>>>>>>>>>>>");	
				initPublicConfig();
				Tool.Log.info("<<<<<<<<<<<<<<<<<<<<<<<<<<系统配置初始化完成<<<<<<<<<<<<<<<<<<<<<<<<<");	
			}
			
			// Without dbconfig.yml none of the pool, table, template, Sqlmap or API steps run.
			if(hasDBConfig()){
				//添加数据库连接
				Tool.Log.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>正在初始化数据库操作引擎>>>>>>>>>>>>>>>>>>>>>>>>");
				initDBE();
				Tool.Log.info("<<<<<<<<<<<<<<<<<<<<<<<<<<数据库操作引擎初始化完成<<<<<<<<<<<<<<<<<<<<<<<<<");	
				
				//初始化表
				Tool.Log.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>正在初始化数据库结构>>>>>>>>>>>>>>>>>>>>>>>>");	
				DataResource.init();
				Tool.Log.info("<<<<<<<<<<<<<<<<<<<<<<<<<<数据库结构初始化完成<<<<<<<<<<<<<<<<<<<<<<<<<");
				
				//初始化SQL模板
				Tool.Log.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>正在初始化通用API>>>>>>>>>>>>>>>>>>>>>>>>");	
				ApiModel.init();
				Tool.Log.info("<<<<<<<<<<<<<<<<<<<<<<<<<<通用API初始化完成<<<<<<<<<<<<<<<<<<<<<<<<<");	
				
				Tool.Log.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>正在初始化Sqlmap>>>>>>>>>>>>>>>>>>>>>>>>");	
				AppConfig.instance(Tool.Path.getMetaPath() + "application.xml");
				Tool.Log.info("<<<<<<<<<<<<<<<<<<<<<<<<<<Sqlmap初始化完成<<<<<<<<<<<<<<<<<<<<<<<<<");
				
				// A null content makes initAPIConfig read api.yml from the meta path.
				initAPIConfig(null);
			}
			
			isInit = true;
		}
	}
	
	/**
	 * 初始化公共配置项
	 */
	private static void initPublicConfig() {
		// bee.yml is parsed as YAML and handed to BConfig's init by reflection; existence is
		// checked again here.
		File file = new File(Tool.Path.getMetaPath() +  File.separator + "bee.yml");
		if(file.exists()){
			JsonNode jn = Tool.Json.yamlToJson(file);
			Tool.callMethod(BConfig.class, "init", new Object[]{jn});
		}
	}
	
	/**
	 * 有公共配置项
	 */
	private static boolean hasPublicConfig() {
		File file = new File(Tool.Path.getMetaPath() +  File.separator + "bee.yml");
		return file.exists();
	}
	
	/**
	 * 初始化数据库引擎
	 */
	private static void initDBE() {
		File file = new File(Tool.Path.getMetaPath() +  File.separator + "dbconfig.yml");
		// dbconfig.yml is parsed as YAML and handed to ConnectionPoolFactory's initYaml by
		// reflection.
		if(file.exists()){
			JsonNode jn = Tool.Json.yamlToJson(file);
			Tool.callMethod(ConnectionPoolFactory.class, "initYaml", new Object[]{jn});
		}
	}
	
	/**
	 * 有数据库配置项
	 */
	private static boolean hasDBConfig() {
		File file = new File(Tool.Path.getMetaPath() +  File.separator + "dbconfig.yml");
		return file.exists();
	}
	
	/**
	 * 初始化数据源的方法
	 * 
	 * @param content
	 */
	public final static void initDS(final String content){
		// Empty text leaves the pools untouched; text that is neither YAML nor properties parses
		// to null, and that null is what initYaml receives.
		if(Format.isEmpty(content)){
			return;
		}
		JsonNode jn = toJson(content);		
		Tool.callMethod(ConnectionPoolFactory.class, "initYaml", new Object[]{jn});
	}
	
	/**
	 * 初始化公共配置文件的方法
	 * 
	 * @param content
	 */
	public final static void initPubConfig(final String content){
		if(Format.isEmpty(content)){
			return;
		}
		JsonNode jn = toJson(content);
		Tool.callMethod(BConfig.class, "init", new Object[]{jn});
	}
	
	/**
	 * 初始化缓存的方法
	 * 
	 * @param jsonstr
	 */
	public final static void initCache(final String jsonstr){
		// There is no emptiness check: empty text becomes null and is passed on, and the cast
		// requires the parsed root to be an object node.
		JsonNode jn = toJson(jsonstr);
		CacheManage.initCache((ObjectNode)jn);
	}
	
	/**
	 * 初始化异常
	 * @param content
	 */
	public final static void initException(final String content) {
		// Empty or unrecognized text reaches BeeCode's init as null.
		JsonNode jn = toJson(content);
		Tool.callMethod(BeeCode.class, "init", new Object[]{jn});
	}
	
	/**
	 * 添加API配置
	 * @param content
	 */
	public final static void initAPIConfig(final String content){
		Tool.Log.info("开始初始化API配置！");
		
		// Null or empty content falls back to api.yml, and nothing happens when that file is
		// absent.
		if(Format.isEmpty(content)){
			File file = new File(Tool.Path.getMetaPath() +  File.separator + "api.yml");
			if(file.exists()){
				JsonNode jn = Tool.Json.yamlToJson(file);
				QApi.initConfig(jn);
			}
		}else{
			JsonNode jn = toJson(content);
			// Text that toJson cannot classify ends here with a warning, and the API config is
			// left as it was.
			if(jn != null){
				QApi.initConfig(jn);
			}else{
				Tool.Log.warn("注意：API配置内容为空，请检查！");
			}
		}
	}

	/**
	 * 将任意类型数据转换为Jsondata
	 * @param content
	 * @return
	 */
	private final static JsonNode toJson(String content){
		if(Format.isEmpty(content)){
			return null;
		}
		
		// Tool.asType decides the format; anything other than YMAL or Properties gives null, as
		// does empty text.
		final CfgType type = Tool.asType(content);
		JsonNode node;
		if(CfgType.YMAL.equals(type)){
			node = Tool.Json.yamlToJson(content);
		}else if(CfgType.Properties.equals(type)){
			node = Tool.Json.propertiesToJson(content);
		}else{
			node = null;
		}
		return node;
	}
	
	/**
	 * 初始化自定义配置
	 * @param group 组名
	 * @param content 内容
	 */
	@SuppressWarnings("unchecked")
	public static final void initConfig(String group, String content) {		
		// Reads the cfgs map of Config by reflection and stores the parsed tree under group,
		// replacing any earlier entry for that group; text of another format stores nothing.
		Map<String, JsonNode> cfgs = (Map<String, JsonNode>)Tool.getField(Config.class, "cfgs", null);
		
		final CfgType type = Tool.asType(content);	
		if(CfgType.YMAL.equals(type)){
			cfgs.put(group, Tool.Json.yamlToJson(content));
		}else if(CfgType.Properties.equals(type)){
			cfgs.put(group, Tool.Json.propertiesToJson(content));
		}
	}
}
