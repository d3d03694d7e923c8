/*
 * Contract for looking up a visitor, generically typed, and reading its string fields.
 */
package bee.cloud.core;

import java.util.Map;

public interface Visitor {

    public <T> T getVisitorByOpenid(String openid);

    public <T> T getVisitor();

    public String getFieldValue(String key);

    public Map<String, String> getMap();
}
