package bee.cloud.ri.http;

import bee.cloud.core.db.RequestParam;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * http调用代理类的规范接口
 */
public interface Http {
    
    /**
     * HTTP verbs an implementation may be asked to send.
     */
    public static enum Method {POST, PUT, GET, DELETE, PATCH, TRACE, HEAD, OPTIONS };

    /**
     * 设置请求地址
     * @param url - 请求地址
     * @return - Http
     */
    public Http setUrl(String url);
    
    /**
     * Returns the URL as set, with placeholders unexpanded.
     */
    public String getUrl();

    /**
     * 设置编码
     * @param encoding - 编码
     * @return - Http
     */
    public Http setEncoding(String encoding);
    
    public String getEncoding();

    /**
     * 设置参数【字段的参数发送】
     * @param key - 参数名称
     * @param value - 参数值（保留日期格式转换 yyyy-MM-dd HH:mm:ss）
     * @return - Http
     */
    public Http setParam(String key, Object value);
    
    /**
     * 字符参数直接发送
     * @param key - 参数名称
     * @param value - 参数值
     * @return - Http
     */
    public Http setParamStr(String key, String value);

    /**
     * 设置参数【字段的参数发送】
     * 注：如果多次发送在两次或者多次以上，会最后一次发送
     * @param params - 参数集
     * @return - Http
     */
    public Http setParam(Map<String, String> params);

    /**
     * 设置Json参数
     * @param jsonParams - 参数集
     * @return - Http
     */
    public Http setJsonParams(JsonNode jsonParams);
    /**
     * Returns a re-parsed copy with @#key# placeholders expanded, or null if none is set or
     * parsing fails.
     */
    public JsonNode getJsonParams();
    
    public Http setJsonStrParams(String jsonParams);
    public String getJsonStrParams();
    
    /**
     * 占位符
     * @param key - KEY
     * @param value - 值 如 @#time# 为时间
     */
    public Http setVarible(String key, String value);

    /**
     * 获取所有设置的参数
     * @return - map
     */
    public Map<String, String> getParam();
    /**
     * Returns the raw stored value, without placeholder expansion.
     */
    public Object getParam(String key);
    
    /**
     * 设置提交的header头信息
     * @param key - 名称
     * @param value - 对应的值
     * @return - Http
     */
    public Http setHeader(String key, String value);
    /**
     * Adds to the current headers. Existing keys are overwritten and other headers are kept.
     */
    public Http setHeaders(Map<String, String> headers) ;
    /**
     * 设置提交的请求配置
     * @param config - 请求配置
     * @return - Http
     */
    public Http setRequestConfig(RequestConfig config);
    
    /**
     * File part for multipart uploads.
     */
    public Http setMultipart(Multipart multipart);
    public Multipart getMultipart();
    
    /**
     * 清理掉之前设置的参数、header和请求配置，url 不会清理
     */
    public Http clearParams();

    /**
     * 执行 http 请求
     * @return - 请求返回结果对象
     */
    public Response execute();

    /**
     * 请求返回对象，主要拿到返回的信息
     */
    public interface Response {
        
        public JsonNode toJson();
        /**
         * The body is read once and cached. Later calls return the cache unless the body was
         * empty.
         */
        public String toString();
        
        public String toBase64();
        /**
         * 返回请求返回后内容的输入流
         * @return - InputStream (需要手动关闭)
         */
        public InputStream getInputStream();

        /**
         * 返回请求的返回内容
         * @return - CloseableHttpResponse (需要手动关闭)
         */
        public CloseableHttpResponse getHttpResponse();
        
        /**
         * 取得返回Header 元素值
         * @param name - Header 元素名称
         * @return - Header 元素值，不存在就为null
         */
        public String getHeader(String name);

        /**
         * 取得 cookie
         * @return - map
         */
        public Map<String, String> getCookie();
    
        public Set<String> getHeaderNames();
        public Map<String, String> getHeaders();

        /**
         * 逐行读取返回内容，每读到一行交给 stream 处理
         * @param stream - 行处理器
         */
        public void stream(Stream stream);

        /**
         * 返回内容（JSON 或 XML）转为请求参数
         * @return - RequestParam
         */
        public RequestParam toRequestParam();
    }

    /**
     * 返回内容的行处理器，用于 Response.stream
     */
    public interface Stream {
        public void ask(String line);
    }
    
    /**
     * Content kinds a response may be treated as.
     */
    public static enum Type {JSON, TEXT, XML, HTML};
    
    @Getter
    @Setter
    public static class Multipart {
        private String comment;
        private String title;
        private File file;
        
        public Multipart() {};
        
        /**
         * Opens a new stream on each call, and the caller must close it. Returns null if the file
         * is missing. Throws if no file is set.
         */
        public InputStream getInstream() {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                return null;
            }
        }
        
        public String getFileName() {
            return file.getName();
        }
        
        /**
         * Returns 0 when the file does not exist.
         */
        public long getLength() {
            return file.length();
        }
    };
}
