/*
 * Sends an HTTP GET with the expanded parameters appended to the expanded url as query parameters.
 * Unlike the other request types it does not throw: a failure is logged, and a response built from
 * null is returned.
 */
package bee.cloud.ri.http;

import bee.tool.Tool;

import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;

public class Get extends HttpMethod {

    public Get(HttpClient client) {
        super(client);
    }

    @Override
    public Response execute() {
        try {
            String url = this.toUrl();
            URIBuilder uriBuilder = new URIBuilder(url);
            for (Map.Entry<String,String> entry:this.getParams().entrySet()) {
                uriBuilder.addParameter(entry.getKey(), entry.getValue());
            }
            HttpGet get = new HttpGet(uriBuilder.build());
            initHttp(get);
            CloseableHttpResponse chr = client.execute(get);
            Response response = new ResponseImpl(chr,getEncoding());
            return response;
        } catch (Exception e) {
            // Only the exception message is logged, without the stack trace.
            Tool.Log.error(e.getMessage());
            return new ResponseImpl(null,getEncoding());
        }
    }
}
