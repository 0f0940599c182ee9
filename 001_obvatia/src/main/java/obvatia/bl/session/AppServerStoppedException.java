/*
 * Unchecked exception with a fixed message, so methods can throw it without declaring it.
 */
package obvatia.bl.session;

/**
 * Thrown when work is asked of the application server after it was stopped.
 */
public class AppServerStoppedException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public AppServerStoppedException()
	{
		super("The application server is stopped");
	}
}
