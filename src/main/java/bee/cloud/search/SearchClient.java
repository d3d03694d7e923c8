/*
 * Contract for resolving a Search implementation by its given name.
 */
package bee.cloud.search;

public interface SearchClient {
	
	public Search getSearch( final String name );
}
