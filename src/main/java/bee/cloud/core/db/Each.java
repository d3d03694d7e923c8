/*
 * Callback interface that receives one Node per call to on.
 */
package bee.cloud.core.db;

interface Each {
    void on(Node node);
}
