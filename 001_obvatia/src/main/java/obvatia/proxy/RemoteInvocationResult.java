/*
 * Holds either the return value or the thrown exception of a server call. Each constructor sets
 * one and leaves the other null, and recreate hands the result back to the caller the way a local
 * call would.
 */
package obvatia.proxy;

import java.io.Serializable;

/** The answer of the server to an invocation: the value the method returned, or the exception it threw. */
public class RemoteInvocationResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Object value;
	private final Throwable exception;

	public RemoteInvocationResult(Object value) {
		this.value = value;
		this.exception = null;
	}

	public RemoteInvocationResult(Throwable exception) {
		this.value = null;
		this.exception = exception;
	}

	public Object getValue() {
		return value;
	}

	public Throwable getException() {
		return exception;
	}

	public boolean hasException() {
		return exception != null;
	}

	/** The value, or the exception of the server thrown here. */
	public Object recreate() throws Throwable {
		// A null value is a valid result; only a non-null exception counts as a failure.
		if (exception != null)
			throw exception;
		return value;
	}
}
