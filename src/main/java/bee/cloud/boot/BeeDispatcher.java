/*
 * Turns every HTTP request into one JSON reply. toPath gives the API path, and toRequestParam
 * gathers headers, cookies, query pairs, a JSON body or form fields, and uploaded files, then has
 * decryptIds swap encrypted *_id values for plain ones. dispatch binds that parameter set to the
 * thread's BusinessManage before DBE runs the API. A Result or an error body is written only while
 * the response is still uncommitted, so an API that already wrote its own output through Resreq
 * keeps it.
 */
package bee.cloud.boot;

import bee.cloud.config.BConfig;
import bee.cloud.core.Bee;
import bee.cloud.core.db.BusinessManage;
import bee.cloud.core.db.DBE;
import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.util.Result;
import bee.tool.Tool;
import bee.tool.err.BeeException;
import bee.tool.string.Security;
import bee.tool.file.FileItem;
import bee.tool.task.ThreadMonitor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 请求分发: every path comes here. Builds the RequestParam from the servlet request, binds it to the
 * thread's BusinessManage, runs the API through DBE and answers its Result as JSON; the thread is then
 * reported to ThreadMonitor as done (commit) or failed (rollback).
 */
@Controller
public class BeeDispatcher {

	@RequestMapping("/**")
	public void dispatch(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Taken before the try so that the catch reports the same thread id to ThreadMonitor.
		long tid = Thread.currentThread().getId();
		String json;
		try {
			String path = toPath(request);
			RequestParam param = toRequestParam(request, path);
			BusinessManage bm = BusinessManage.inst();
			bm.setResponse(new Bee.Resreq(param, request, response));
			bm.setRequest(true);
			DBE.Param dp = new DBE.Param(path, param);
			// A failure from check or from execute both end in the catch below, which reports the
			// thread as failed and answers an error body.
			dp.check();
			Result result = DBE.execute(dp);
			json = Tool.Json.objToJsonString(result);
			ThreadMonitor.done(tid);
		} catch (Throwable e) {
			ThreadMonitor.error(tid);
			// A BeeException with a non-zero code keeps that code, and anything else becomes 500;
			// for example BeeException code 403 gives 403, while a NullPointerException gives 500.
			int code = e instanceof BeeException && ((BeeException) e).getCode() != 0 ? ((BeeException) e).getCode() : 500;
			Tool.Log.error("请求失败[{}] {}", code, e.getMessage());
			Map<String, Object> err = new LinkedHashMap<>();
			err.put("code", code);
			err.put("message", String.valueOf(e.getMessage()));
			json = Tool.Json.objToJsonString(err);
			// Only codes 400 to 599 become the HTTP status; for example code 1001 stays in the
			// body but the status is 400.
			response.setStatus(code >= 400 && code < 600 ? code : 400);
		}
		// A committed response means the API already wrote to the client, so the JSON is dropped
		// rather than appended.
		if (!response.isCommitted()) {
			response.setContentType("application/json;charset=UTF-8");
			response.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * 应用内的路径，去掉首尾的/
	 */
	private static String toPath(HttpServletRequest request) {
		// Removes the context path; for example context "/app" and URI "/app/user/list/" give
		// "/user/list/".
		String uri = request.getRequestURI().substring(request.getContextPath().length());
		// A literal '+' is escaped to %2B first, so URLDecoder keeps it as a plus instead of
		// turning it into a space.
		uri = URLDecoder.decode(uri.replace("+", "%2B"), StandardCharsets.UTF_8);
		// Strips any number of leading and trailing slashes, so "/user/list/" becomes "user/list"
		// and "/" becomes "".
		return uri.replaceAll("^/+|/+$", "");
	}

	/**
	 * 主键加密输出时(out.encrypt_pk)，传回的加密*_id还原为明文：根节点取明文，original保留密文
	 */
	private static void decryptIds(RequestParam param) {
		JsonNode root = param.getRoot();
		if (root == null || !root.isObject()) {
			return;
		}
		// The names are collected first so the loop does not walk the node's field iterator while
		// writing into the node.
		List<String> names = new ArrayList<>();
		root.fieldNames().forEachRemaining(names::add);
		for (String name : names) {
			JsonNode value = root.get(name);
			// Only text values qualify, and only for field names that end in _id and that
			// BConfig.OutConst.isEncryptPK accepts.
			if (!name.endsWith("_id") || !value.isTextual() || !BConfig.OutConst.isEncryptPK(name)) {
				continue;
			}
			String plain;
			try {
				// Numeric decryption is tried first, then text decryption keyed by the request
				// sign; if both throw, the field keeps its encrypted value.
				plain = String.valueOf(Security.decryptLong(value.asText()));
			} catch (RuntimeException e) {
				try {
					plain = Security.decrypt(value.asText(), param.header.getRequestSign());
				} catch (RuntimeException e1) {
					continue;
				}
			}
			// original keeps the cipher text the client sent, while the root now holds the plain
			// value.
			param.original.put(name, value.asText());
			((ObjectNode) root).put(name, plain);
		}
	}

	/**
	 * 请求头(含method与uri)、cookie、query、原始参数，JSON或表单作根节点，上传文件
	 */
	private static RequestParam toRequestParam(HttpServletRequest request, String path) throws IOException {
		RequestParam param = new RequestParam();
		for (String name : Collections.list(request.getHeaderNames())) {
			param.header.put(name, request.getHeader(name));
		}
		String forwarded = request.getHeader("x-forwarded-for");
		// Behind a proxy, the first comma-separated entry of x-forwarded-for is used, trimmed;
		// otherwise the socket's remote address is used.
		param.header.put("ip", forwarded != null ? forwarded.split(",")[0].trim() : request.getRemoteAddr());
		param.header.put("port", String.valueOf(request.getServerPort()));
		param.setMethod(request.getMethod());
		param.setUri(path);
		if (request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				param.cookie.put(cookie.getName(), cookie.getValue());
			}
		}
		String qs = request.getQueryString();
		if (qs != null) {
			for (String pair : qs.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				// A pair without '=' gets an empty value; for example "a=1&b" gives a="1" and
				// b="", and empty pairs from "&&" are skipped.
				int i = pair.indexOf('=');
				String name = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
				param.query.put(name, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		String type = request.getContentType();
		// The body is read as JSON only for content types starting with application/json, in any
		// case; a blank body leaves the root unset.
		if (type != null && type.toLowerCase().startsWith("application/json")) {
			String body = StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8);
			if (!body.isBlank()) {
				param.init(Tool.Json.readTree(body));
			}
		}
		// 查询与表单参数：非JSON请求作根节点，JSON对象中缺少时补入
		JsonNode root = param.getRoot();
		// Parameters are merged only into an object root; when the root is null or an array they
		// reach only original.
		if (root != null && root.isObject()) {
			request.getParameterMap().forEach((name, values) -> {
				// original records the first value of every parameter, including names the JSON
				// body already set.
				param.original.put(name, values.length > 0 ? values[0] : null);
				// A value from the JSON body wins over a query or form parameter of the same name.
				if (root.has(name)) {
					return;
				}
				// One value is stored as a string and several as an array; for example
				// ?tag=a&tag=b gives tag ["a","b"].
				if (values.length == 1) {
					((ObjectNode) root).put(name, values[0]);
				} else {
					ArrayNode an = ((ObjectNode) root).putArray(name);
					for (String value : values) {
						an.add(value);
					}
				}
			});
		}
		// Runs after the merge, so encrypted ids sent as query or form fields are decrypted too.
		decryptIds(param);
		if (request instanceof MultipartHttpServletRequest) {
			for (Map.Entry<String, List<MultipartFile>> entry : ((MultipartHttpServletRequest) request).getMultiFileMap().entrySet()) {
				for (MultipartFile file : entry.getValue()) {
					// Each upload is read fully into memory, and every file of a multi-file field
					// is added under the same field name.
					param.addFileItem(entry.getKey(), new FileItem(entry.getKey(), file.getOriginalFilename(), file.getContentType(), file.getBytes()));
				}
			}
		}
		return param;
	}
}
