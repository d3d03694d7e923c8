/*
 * Wraps one Apache CloseableHttpClient built over its own pooling connection manager, so each
 * createClient call has a separate pool. createHttp picks the Http subclass for the method and
 * binds it to this client. execute passes requests straight to the pooled client, and flush prunes
 * the pool.
 */
package bee.cloud.ri.http;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * HttpClient 的实现，基于 Apache HttpClient 4.5，连接由连接池管理
 */
class HttpClientImpl implements HttpClient {

    private final PoolingHttpClientConnectionManager manager;
    private final CloseableHttpClient client;

    private HttpClientImpl() {
        manager = new PoolingHttpClientConnectionManager();
        client = org.apache.http.impl.client.HttpClients.custom().setConnectionManager(manager).build();
    }

    public static HttpClient createClient() {
        return new HttpClientImpl();
    }

    @Override
    public Http createHttp(String url, Http.Method method) {
        final Http http;
        // Only these four methods are handled; any other constant raises IllegalArgumentException,
        // and a null method fails in the switch itself with NullPointerException.
        switch (method) {
        case GET:
            http = new Get(this);
            break;
        case POST:
            http = new Post(this);
            break;
        case PUT:
            http = new Put(this);
            break;
        case DELETE:
            http = new Delete(this);
            break;
        default:
            throw new IllegalArgumentException("不支持的请求方式：" + method);
        }
        return http.setUrl(url);
    }

    @Override
    public CloseableHttpResponse execute(HttpUriRequest request) throws IOException {
        return client.execute(request);
    }

    @Override
    public void flush() {
        // Expired connections go first; an idle time of zero then closes every connection
        // currently idle in the pool.
        manager.closeExpiredConnections();
        manager.closeIdleConnections(0, TimeUnit.MILLISECONDS);
    }
}
