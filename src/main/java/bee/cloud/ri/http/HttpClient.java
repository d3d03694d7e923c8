package bee.cloud.ri.http;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * HTTP 客户端：生成各请求方式的 Http 并发送请求
 */
public interface HttpClient {

    /**
     * 新建一个客户端
     * @return - HttpClient
     */
    public static HttpClient createClient() {
        // Every call builds a new client with its own connection pool. Responses from execute must
        // be closed by the caller, because a connection goes back to the pool only then.
        return HttpClientImpl.createClient();
    }

    /**
     * 按请求方式生成 Http
     * @param url - 请求地址
     * @param method - 请求方式（GET、POST、PUT、DELETE）
     * @return - Http
     */
    public Http createHttp(String url, Http.Method method);

    /**
     * 发送请求
     * @param request - 请求
     * @return - 返回内容 (需要手动关闭)
     */
    public CloseableHttpResponse execute(HttpUriRequest request) throws IOException;

    /**
     * 释放空闲和过期的连接
     */
    public void flush();
}
