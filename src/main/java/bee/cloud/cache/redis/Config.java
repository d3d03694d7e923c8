/*
 * Holds the immutable connection settings of one cache group, read from a string map or from
 * Properties converted to one. A null map yields fixed defaults; otherwise each key is parsed with
 * its own default, and a host list with comma or semicolon separators marks a cluster. Host keeps
 * only the first address, whose host:port key Pools uses to share pools.
 */
package bee.cloud.cache.redis;

import bee.tool.string.Format;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Config implements Cloneable {

	public final String host;
	@JsonIgnore
	public final String user;
	@JsonIgnore
	public final String password;
	public final int timeout;
	public final int tcpKeepalive;
	public final int maxActive;
	public final int maxIdle;
	public final int maxWait;
	public final int index; // 数据库索引 ，默认为0
	public final int maxAttempts;
	public final int connectionTimeout;
	/**
	 * Defaults to maxActive and is the value Pools passes as the pool's total connection limit.
	 */
	public final int maxTotal;
	public final boolean isCluster;
	public final String group;
	public final boolean testOnBorrow;
	public final boolean testOnReturn;
	public final boolean testWhileIdle;
	
	@JsonIgnore
	public final Map<String,String> params;

	private Host _host;

	protected Config(String group,Map<String,String> params) {
		this.group = group;
		this.params = params;
		if(params==null) {
			this.host = "127.0.0.1:6379";
			this.user = null;
			this.password = null;
			this.timeout = 0;
			this.tcpKeepalive = 0;
			// The null-map defaults differ from the parsed ones: 3000 connections with maxIdle
			// equal to it, against 1000 and 500 below.
			this.maxActive = 3000;
			this.maxIdle = maxActive;
			this.maxWait = 5000;
			this.index = 0;
			this.maxAttempts = 3;
			this.connectionTimeout = 10000;
			this.maxTotal = this.maxActive;
			this.isCluster = false;
			this.testOnBorrow = false;
			this.testOnReturn = true;
			this.testWhileIdle = false;
		}else {
			this.host = params.containsKey("host")?params.get("host"):"127.0.0.1:6379";
			this.user = params.get("user");
			this.password = params.get("password");
			this.timeout = Format.strToInt(params.get("timeout"), 0);
			this.tcpKeepalive = Format.strToInt(params.get("tcpKeepalive"), 0);
			this.maxActive = Format.strToInt(params.get("maxActive"), 1000);
			// Computed from the already parsed maxActive, so maxActive=400 without maxIdle gives
			// 200.
			this.maxIdle = Format.strToInt(params.get("maxIdle"), maxActive/2);
			this.maxWait = Format.strToInt(params.get("maxWait"), 5000);
			this.index = Format.strToInt(params.get("index"), 0);
			this.maxAttempts = Format.strToInt(params.get("maxAttempts"), 3);
			this.connectionTimeout = Format.strToInt(params.get("connectionTimeout"), 10000);
			this.maxTotal = Format.strToInt(params.get("maxTotal"), this.maxActive);
			this.testOnBorrow = Format.strToBoolean(params.get("testOnBorrow"), false); // 应用程序从Borrow(租借)一个Jedis实例时，是否提前进行validate操作如果为true，则得到的Jedis实例均是可用的
			this.testOnReturn = Format.strToBoolean(params.get("testOnReturn"), true); // 应用程序从Return(归还)一个Jedis实例时，是否提前进行validate操作
			this.testWhileIdle = Format.strToBoolean(params.get("testWhileIdle"), false); // 空闲时是否对连接进行validate操作
			// Host list h1:7000;h2:7000 splits into 2 entries, so isCluster is true; a single host
			// gives false.
			this.isCluster = this.host.split(",|;").length>1;
		}
		this._host = new Host(this.host);
	}

	protected Config(String group,Properties properties){
		this(group, toMap(properties));
	}

	private static Map<String,String> toMap(Properties properties){
		Enumeration<?> names = properties.propertyNames();
		Map<String,String> pros = new HashMap<>();
		while(names!=null && names.hasMoreElements()) {
			String name = (String)names.nextElement();
			String value = properties.getProperty(name);
			pros.put(name,value);
		}
		return pros;
	}

	protected Host getHost() {
		return _host;
	}

	@Override
	public Config clone(){
		try {
			// Shallow copy: the params map and Host object are shared with the original; the catch
			// branch cannot run since Config implements Cloneable.
			Config clone = (Config)super.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}

	static class Host{
		final String host;
		final int port;	

		protected Host(String host,int port) {
			this.host = host;
			this.port = port;
		}

		private Host(String host) {
			String[] hosts = host.split(",|;");
			// Only the first listed address is used: h1:7000;h2:7001 gives host h1 and port 7000,
			// and a missing port becomes 6379.
			String[] tmp = hosts[0].split(":");
			host = tmp[0].trim();
			int port = tmp.length>1?Format.strToInt(tmp[1].trim(), 6379):6379;
			this.host = host;
			this.port = port;
		}
		
		protected String key() {
			// Pools keys its pool and cluster maps by this string, e.g. h1:7000.
			return String.format("%s:%s", host, port);
		}

	}
}
