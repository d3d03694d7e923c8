/*
 * Wraps an Apache HttpClient response and reads its body in several forms: raw stream, text,
 * Base64, JSON or RequestParam, plus headers and cookies. The stream, text and Base64 are each
 * fetched lazily and cached in fields, so a repeat call returns the stored value. toJson builds on
 * toString, and toRequestParam builds on toJson. stream() and toString each open the entity
 * content themselves rather than using the cached stream.
 */
package bee.cloud.ri.http;

import bee.cloud.core.db.RequestParam;
import bee.tool.Tool;
import bee.tool.img.Base64;
import bee.tool.string.Format;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.client.methods.CloseableHttpResponse;

class ResponseImpl implements Http.Response {

	private final CloseableHttpResponse res;
	private final String encoding;
	/**
	 * Cached body text and Base64; each is reused only when Format.noEmpty accepts it, otherwise
	 * the body is read again.
	 */
	private String content = null;
	private String base64 = null;
	private InputStream is = null;

	protected ResponseImpl(CloseableHttpResponse res,String encoding) {
		this.res = res;
		this.encoding = encoding;
	}

	@Override
	public CloseableHttpResponse getHttpResponse() {
		return this.res;
	}

	@Override
	public String toBase64() {
		if (Format.noEmpty(this.base64))
					return this.base64;
		InputStream is = this.getInputStream();
		if (is != null) {
			this.base64 = Base64.encoder(is);
			return this.base64;
		}
		return null;
	}

	@Override
	public InputStream getInputStream() {
		if (this.is != null)
					return this.is;
		try {
			// With no response this yields null, which makes toBase64 return null too; any failure
			// is rethrown unchecked.
			this.is = (this.res == null ? null : this.res.getEntity().getContent());
			return this.is;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void stream(Http.Stream stream) {
		// Reads the entity directly, bypassing the cached stream and content. The reader uses the
		// configured encoding when one is set.
		try (final BufferedReader in = new BufferedReader(this.encoding == null
				? new InputStreamReader(this.res.getEntity().getContent())
				: new InputStreamReader(this.res.getEntity().getContent(), this.encoding))) {
			String line;
			while ((line = in.readLine()) != null)
				stream.ask(line);
		} catch (Exception e) {
			// read errors end the stream silently
		}
	}

	@Override
	public Set<String> getHeaderNames() {
		final Set<String> set = new HashSet<>();
		if (this.res == null)
					return set;
		final HeaderIterator it = this.res.headerIterator();
		while (it.hasNext()) {
			final Header h = it.nextHeader();
			set.add(h.getName());
		}
		return set;
	}

	@Override
	public String getHeader(String name) {
		if (this.res == null)
					return null;
		// Returns only the first value when the name occurs more than once.
		if (!this.res.containsHeader(name))
					return null;
		return this.res.getFirstHeader(name).getValue();
	}

	@Override
	public Map<String, String> getCookie() {
		if (this.res == null)
					return null;
		if (this.res.containsHeader("Set-Cookie")) {
			final Map<String, String> map = new HashMap<>();
			final Header[] headers = this.res.getHeaders("Set-Cookie");
			for (Header h : headers) {
				// Keeps the text before the first ';' and splits it at the first '=', so "sid=a=b;
				// Path=/" gives sid mapped to "a=b", and a name without '=' maps to an empty
				// string. A repeated cookie name keeps the last header's value.
				final String[] tmp = h.getValue().split(";")[0].split("=", 2);
				map.put(tmp[0], tmp.length > 1 ? tmp[1] : "");
			}
			return map;
		}
		return null;
	}

	@Override
	public Map<String, String> getHeaders() {
		if (this.res == null)
					return null;
		final Map<String, String> map = new HashMap<>();
		final HeaderIterator it = this.res.headerIterator();
		while (it.hasNext()) {
			final Header h = it.nextHeader();
			// A repeated header name keeps only the last value seen.
			map.put(h.getName(), h.getValue());
		}
		return map;
	}

	@Override
	public JsonNode toJson() {
		final String body = this.toString();
		JsonNode node = null;
		if (Format.isEmpty(body))
					return node;
		// The body is already trimmed, so leading whitespace does not block detection; text that
		// starts with neither a bracket nor an XML declaration yields null.
		if (body.indexOf("{") == 0 || body.indexOf("[") == 0)
					node = Tool.Json.readTree(body);
		else if (body.indexOf("<?xml") == 0)
					node = Tool.Json.xmlToJson(body);
		return node;
	}

	@Override
	public RequestParam toRequestParam() {
		return RequestParam.from(this.toJson());
	}

	@Override
	public String toString() {
		if (this.res == null)
					return null;
		if (Format.noEmpty(this.content))
					return this.content;
		try {
			final StringBuffer sb = new StringBuffer();
			String line = "";
			// The configured encoding is used here, and line endings are normalised to "\n" before
			// the final trim.
			BufferedReader urlInput = new BufferedReader(this.encoding == null
					? new InputStreamReader(this.res.getEntity().getContent())
					: new InputStreamReader(this.res.getEntity().getContent(), this.encoding));
			while ((line = urlInput.readLine()) != null) {
				sb.append(line).append("\n");
			}
			urlInput.close();
			urlInput = null;
			// Trimming drops the newline appended after the last line.
			this.content = sb.toString().trim();
			return this.content;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
