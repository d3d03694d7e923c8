/*
 * Resolves Search implementations by bean name, caching them in a static map filled from the bean
 * holder on the first miss.
 */
package bee.cloud.search;

import bee.cloud.core.db.Holder;
import bee.tool.Tool;
import bee.tool.string.Format;

import java.util.HashMap;
import java.util.Map;

public class SearchManage {
	
	private final static Map<String,Search> searchs;
	static {
		searchs = new HashMap<>();
	}
	private SearchManage() {
		
	}
	
	public final static Search getSearch( final String group ) {
		// On a miss every Search bean is copied into the cache and the lookup retried; an unknown
		// name repeats that scan on each call.
		if( searchs.containsKey(group)) return searchs.get(group);
		Map<String,Search> beans =  Holder.self().getBeans(Search.class);
		if( Format.isEmpty(beans)) {
			Tool.Log.warn( "无可用搜索引擎，请先实现Search接口并加上注解@Service({group})或@Component({group})" );
			return null;
		}
		beans.forEach((name,search)->{
			searchs.put(name,search);
		});
		if( searchs.containsKey(group)) return searchs.get(group);
		Tool.Log.warn( "无对应搜索引擎{}，请先实现Search接口并加上注解@Service({group})或@Component({group})",group );
		return null;
	}
}
