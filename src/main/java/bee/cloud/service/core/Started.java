/*
 * Single-method callback interface; implementors put their work in go.
 */
package bee.cloud.service.core;

public interface Started {
	void go();
}
