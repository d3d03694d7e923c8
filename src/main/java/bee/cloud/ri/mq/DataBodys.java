/*
 * Accumulates byte-array payloads into a list that is created lazily on the first add.
 */
package bee.cloud.ri.mq;

import java.util.ArrayList;
import java.util.List;

public class DataBodys extends Body {

    private List<byte[]> body;

    public void addBody(byte[] bt){
        if(body ==null){
            body = new ArrayList<>();
        }
        body.add(bt);
    }

    public List<byte[]> getBody() {
        // Returns null until addBody has been called at least once.
        return body;
    }
}
