/*
 * Gateway check that accepts or rejects an incoming request through a boolean.
 */
package bee.cloud.gateway.filter;

import bee.cloud.core.Bee;

public interface GWFilter {
    boolean check(Bee.Resreq request);
}
