/*
 * Sends an HTTP POST to the expanded url with the body chosen by toEntity, so parameters go into
 * the body rather than the query. Failures are rethrown as RuntimeException.
 */
package bee.cloud.ri.http;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;

public class Post extends HttpMethod {
    public Post(HttpClient client) {
        super(client);
    }

    @Override
    public Response execute() {
        try {
            HttpPost post = new HttpPost(this.toUrl());
            post.setEntity(toEntity());
            initHttp(post);
            CloseableHttpResponse chr = client.execute(post);
            Response response = new ResponseImpl(chr,getEncoding());
            return response;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
