/*
 * Records, for each HTTP method, URIs or regular expressions that isPub treats as public. setUri
 * files a URI under each method in a comma list. POST, PUT and DELETE, in any case, have their own
 * sets, and any other method falls into the GET set.
 */
package bee.cloud.engine.config;

import java.util.HashSet;
import java.util.Set;

public class Puburi {

    private static final Set<String> PUB_GET_URIS = new HashSet(),
            PUB_POST_URIS = new HashSet(),
            PUB_PUT_URIS = new HashSet(),
            PUB_DELETE_URIS = new HashSet();

    public static void setUri(String method, String uri) {
        String methods[] = method.split(",");
        for (String m : methods) {
            Set<String> uris = getUris(m.trim());
            uris.add(uri);
        }
    }

    private static final Set<String> getUris(String method) {
        if ("POST".equalsIgnoreCase(method)) return PUB_POST_URIS;
        if ("PUT".equalsIgnoreCase(method)) return PUB_PUT_URIS;
        if ("DELETE".equalsIgnoreCase(method)) return PUB_DELETE_URIS;
        return PUB_GET_URIS;
    }

    /**
     * Tries an exact match first, then uses each stored entry as a regex that must match the whole
     * uri, so "/pub/.*" matches "/pub/a".
     */
    public static final boolean isPub(String method, String uri) {
        Set<String> uris = getUris(method);
        if (uris.contains(uri)) {
            return true;
        }
        for (String str : uris) {
            if (uri.matches(str)) {
                return true;
            }
        }
        return false;
    }

}
