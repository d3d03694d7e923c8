/*
 * Sends an HTTP DELETE whose expanded parameters travel in the query string, together with a _t
 * parameter holding the current time in milliseconds. Any failure, including url syntax or
 * placeholder errors, is rethrown as a RuntimeException.
 */
package bee.cloud.ri.http;

import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.utils.URIBuilder;

public class Delete extends HttpMethod {

    public Delete(HttpClient client) {
        super(client);
    }

    @Override
    public Response execute() {
        try {
            // The timestamp parameter varies the url on every call; parameters are filled and
            // encoded as Get does.
            URIBuilder uriBuilder = new URIBuilder(this.toUrl()).addParameter("_t", String.valueOf(System.currentTimeMillis()));
            for(Map.Entry<String,String> entry:getParams().entrySet()) uriBuilder.addParameter(entry.getKey(), entry.getValue());
            HttpDelete delete = new HttpDelete(uriBuilder.build());
            initHttp(delete);
            // Headers and request config are applied first, and the response is wrapped with the
            // configured encoding.
            CloseableHttpResponse chr = client.execute(delete);
            Response response = new ResponseImpl(chr,getEncoding());
            return response;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
