/*
 * Serializable wrapper that takes one exception in its constructor and only hands it back through
 * getException.
 */
package obvatia.bl.scan;

import java.io.Serializable;

public class UniqueItemScanInfoMultiReadWithException implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Exception exception;

	public UniqueItemScanInfoMultiReadWithException(Exception exception)
	{
		this.exception = exception;
	}

	public Exception getException()
	{
		return exception;
	}
}
