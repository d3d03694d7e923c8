/*
 * Contract for remote calls that send RequestParam data and return a Result, with variants named
 * for the HTTP verbs plus a generic call, each offered with and without an explicit url. getTable
 * and getTables return the response as one or a list of the given CBase type, and upload sends an
 * RmiFile together with RmiData.
 */
package bee.cloud.ri;

import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.RmiData;
import bee.cloud.engine.db.core.CBase;
import bee.cloud.engine.util.Result;

import java.io.InputStream;
import java.util.List;

/**
 * 远程消息调用接口
 */
public interface Rmi {
    public Result call(RequestParam params);

    public Result get(RequestParam params);

    public Result post(RequestParam params);

    public Result put(RequestParam params);

    public Result delete(RequestParam params);

    public Result call(String url, RequestParam params);

    public Result get(String url, RequestParam params);

    public Result post(String url, RequestParam params);

    public Result put(String url, RequestParam params);

    public Result delete(String url, RequestParam params);

    public <T extends CBase> T getTable(Class<T> clazz, String url, RequestParam params);

    public <T extends CBase> List<T> getTables(Class<T> clazz, String url, RequestParam params);

    public Result upload(String url, RmiFile file, RmiData rmiData);

    /**
     * Plain holder for an upload: a name and two streams, one for the content and one for a cover;
     * it neither opens nor closes them.
     */
    public static class RmiFile {
        private String name;
        private InputStream inputStream;
        private InputStream coverInputStream;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public InputStream getInputStream() {
            return inputStream;
        }

        public void setInputStream(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        public InputStream getCoverInputStream() {
            return coverInputStream;
        }

        public void setCoverInputStream(InputStream coverInputStream) {
            this.coverInputStream = coverInputStream;
        }
    }
}
