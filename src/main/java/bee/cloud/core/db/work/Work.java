/*
 * Defines one controller step: go processes request data into a Result and returns a boolean. The
 * default methods read the step's paths and handled function types from the @BWork annotation on
 * the implementing class, and getAttr matches those paths against an attribute map.
 */
package bee.cloud.core.db.work;

import bee.cloud.core.Bee;
import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.db.annotation.BWork;
import bee.cloud.engine.util.Result;
import bee.tool.DEN;
import bee.tool.ENC;
import bee.tool.string.Format;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** 
 * 控制器步骤定义，路径和请求类型通过 @BWork 注解配置
 */
public interface Work {
	static final DEN den = Bee.getBean(DEN.class);
	static final ENC enc = Bee.getBean(ENC.class);
	
	/** 执行步骤 **/
	boolean go(Result result, RequestParam data);
	
	/**
	 * 获取注解配置的路径集合
	 */	
	default Set<String> getPath(){
		// The implementing class must carry @BWork; getAnnotation returns null otherwise and
		// work.path() fails.
		BWork work = getClass().getAnnotation(BWork.class);
		String[] paths = work.path();
		return Format.arrToSet(paths);
	}
	/** 拦截请求类型 **/
	default Set<QEnum.Func> getFunc() {
		BWork work = getClass().getAnnotation(BWork.class);
		QEnum.Func[] func = work.func();
		return Format.arrToSet(func);
	}	
	/** 匿名属性匹配 **/
	default String getAttr(Map<String,String> attrs) {
		if (attrs == null|| attrs.size() == 0) { return null; }
		// Null or empty attrs give null. Only paths of the form key=pattern whose key is in attrs
		// are considered, and the first such path decides: a mismatch returns null without trying
		// later paths.
		for (String path : this.getPath()) {
			String[] tmp = path.split("=");
			if (tmp.length == 1 || !attrs.containsKey(tmp[0])) {
				continue;
			}
			
			String value = attrs.get(tmp[0]);
			String attr = tmp[0]+"="+value;
			if (tmp[1].equals("*")) { //通配任何值
				return attr;
			} else if (tmp[1].startsWith("%")) { //以一个东西结尾
				return value.endsWith(tmp[1].substring(1)) ? attr : null;
			} else if (tmp[1].endsWith("%")) { //以一个东西开头
				// Example: path "type=ab%" with attrs value "abc" checks startsWith("ab") and
				// returns "type=abc".
				return value.startsWith(tmp[1].substring(0,tmp[1].indexOf("%"))) ? attr : null;
			} else { //正则表达式
				return value.matches(tmp[1]) ? attr : null;
			}
		}
		return null;
	}		

}
