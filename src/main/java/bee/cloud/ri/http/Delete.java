package bee.cloud.ri.http;

import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;

public class Delete extends HttpMethod {

    public Delete(HttpClient client) {
        super(client);
    }

    @Override
    public Response execute() {
        try {
            // The timestamp parameter varies the url on every call; parameters are appended
            // without URL encoding, unlike Get.
            StringBuilder sb = new StringBuilder("?_t=" + System.currentTimeMillis());
            for(Map.Entry<String,String> entry:getParam().entrySet()) sb.append("&").append(entry.getKey()).append("=").append(entry.getValue());
            HttpDelete delete = new HttpDelete(this.toUrl() + sb);
            initHttp(delete);
            CloseableHttpResponse chr = client.execute(delete);
            Response response = new ResponseImpl(chr,getEncoding());
            return response;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
