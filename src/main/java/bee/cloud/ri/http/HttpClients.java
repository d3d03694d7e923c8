/*
 * Keeps one shared HttpClient per host key, created lazily under a global lock, while the
 * no-argument getHttpClient returns a new uncached client on every call. The single instance is a
 * Task started with VALID_TIME, and its go method drops clients created more than an hour earlier,
 * so the next request for that host creates a fresh one.
 */
package bee.cloud.ri.http;

import bee.tool.timer.Task;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 存储HTTP 客户端
 */
public class HttpClients extends Task {
    private final int VALID_TIME = 60 * 60; //有效时间一小时
    private final Map<String,HttpClient> clients;
    private final Map<String,Long> times;
    private static final HttpClients httpClients = new HttpClients();
    private static final Object lock = new Object();

    private HttpClients() {
        clients = new HashMap<>();
        times = new HashMap<>();
        start(VALID_TIME);
    }

    public final static HttpClient getHttpClient() {
        return HttpClientImpl.createClient();
    }

    public final static HttpClient getHttpClient(String host) {
        synchronized (lock) {
            // The check and the insert happen under one lock, so concurrent callers for a new host
            // share a single client.
            if (!httpClients.clients.containsKey(host)) {
                httpClients.clients.put(host, HttpClientImpl.createClient());
                httpClients.times.put(host, System.currentTimeMillis());
            }
            return httpClients.clients.get(host);
        }
    }

    @Override
    protected void go() {
        long curTime = System.currentTimeMillis();
        synchronized (lock) {
            Iterator<Map.Entry<String,Long>> iterator = times.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry<String,Long> next = iterator.next();
                // Age is measured from creation, not from last use. VALID_TIME is in seconds, so
                // it is multiplied by 1000 (3,600,000) to compare with millisecond timestamps.
                if ((curTime - next.getValue()) > VALID_TIME * 1000) {
                    clients.remove(next.getKey());
                    iterator.remove();
                }
            }
        }
    }
}
