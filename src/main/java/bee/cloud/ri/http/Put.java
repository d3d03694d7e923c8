/*
 * Sends an HTTP PUT to the expanded url with the body chosen by toEntity, so parameters go into
 * the body rather than the query. Failures are rethrown as RuntimeException.
 */
package bee.cloud.ri.http;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;

public class Put extends HttpMethod {
    public Put(HttpClient client) {
        super(client);
    }

    @Override
    public Response execute() {
        try {
            HttpPut put = new HttpPut(this.toUrl());
            put.setEntity(this.toEntity());
            initHttp(put);
            CloseableHttpResponse chr = client.execute(put);
            Response response = new ResponseImpl(chr,getEncoding());
            return response;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
