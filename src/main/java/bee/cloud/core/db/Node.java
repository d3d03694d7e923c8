/*
 * Wraps a Jackson JsonNode and exposes its scalar conversions, each delegating to Jackson's
 * coercing accessor, which yields a default rather than throwing on mismatched types.
 */
package bee.cloud.core.db;

import com.fasterxml.jackson.databind.JsonNode;

class Node {
    private JsonNode jn;

    protected Node(JsonNode jn) {
        this.jn = jn;
    }

    public String asText() {
        return jn.asText();
    }

    public long asLong() {
        return jn.asLong();
    }

    public int asInt() {
        return jn.asInt();
    }

    public boolean asBoolean() {
        return jn.asBoolean();
    }

    public double asDouble() {
        return jn.asDouble();
    }

    /**
     * Returns the wrapped instance itself, not a copy.
     */
    public JsonNode asJsonNode() {
        return jn;
    }
}
