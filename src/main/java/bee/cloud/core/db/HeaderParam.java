/*
 * Typed accessors over request header values kept in SupParam's map, where put and get lower-case
 * keys so lookups ignore case. It derives the host without its port, the referer's domain, a
 * client id hashed from IP and agent, and a request sign built from the token or that client id.
 */
package bee.cloud.core.db;

import bee.tool.Tool;
import bee.tool.string.Format;
import bee.tool.string.MD5;

import java.util.regex.Pattern;

/**
 * <p>Title: 请求参数部分</p>
 */
public class HeaderParam extends SupParam {

	private final static Pattern ipPattern = Pattern.compile("(\\d*\\.){3}\\d+");
	
	protected HeaderParam() {
		super();
	}

	public boolean isBrowser() {
		return has("User-Agent");
	}

	public String getAgent() {
		// Both spellings end up looking up the same "user-agent" key, because get lower-cases the
		// name.
		String agent = Tool.Value.toSingle(new String[]{get("User-Agent"), get("user-agent")});
		return agent;
	}

	public String getUri() {
		return get("uri");
	}

	/**
	 * 获取请求标识：登录令牌，无令牌时为客户端标识
	 */
	public String getRequestSign() {
		return Tool.Value.toSingle(new String[]{get("token"), getClientId()});
	}

	public String getMethod() {
		return get("method");
	}

	public void setMethod(String method) {
		put("method", method);
	}

	/**
	 * 获取客户端IP
	 *
	 */
	public String getIP() {
		return get("ip");
	}

	/**
	 * 获取请求来源信息
	 */
	public String getReferer() {
		return get("referer");
	}

	/**
	 * 获取服务端HOST信息
	 */
	public String getHost() {
		String host = Tool.Value.toSingle(new String[]{get("x-forwarded-host"), get("host")});
		// Strips the port, so "api.local:8080" gives "api.local". An empty or null host is
		// returned unchanged.
		return Tool.Format.isEmpty(host) ? host : host.split(":")[0];
	}

	/**
	 * 获取服务端PORT信息
	 */
	public int getPort() {
		return Format.strToInt(get("port"));
	}

	public String getClientId() {
		// The hash input is the IP followed directly by the agent. A missing IP or agent is
		// written as the text "null" before hashing.
		return MD5.encode(new StringBuilder(String.valueOf(getIP())).append(getAgent()).toString());
	}

	public String getDomain() {
		String host = getHost();
		return host;
	}
	
	/**
	 * 获取前一页域名
	 */
	public String getRefererDomain() {
		StringBuffer sb = new StringBuffer();
        String referer = get("referer");
        if (Format.noEmpty(referer)) {
            String[] refHost = referer.replace("https://", "").replace("http://", "").split("/|:");
            return refHost[0];
        }
        return sb.toString();
	}

}
