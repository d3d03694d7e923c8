/*
 * Wraps any Throwable as a BeeException by passing it to the superclass constructor.
 */
package bee.cloud.core.err;

import bee.tool.err.BeeException;

import org.postgresql.util.PSQLException;

public class DBException extends BeeException
{
	
	private static final long serialVersionUID = -5758062412809030019L;

	public DBException(Throwable e) {
		super(e);
		if (e instanceof PSQLException) {
			PSQLException pe = (PSQLException) e;
			pe.getSQLState();
		}
	}
}
