/*
 * Thrown by the step methods of ProxyCallbackProgressListener once the CallbackObject reports a
 * cancel; it always carries the same fixed message.
 */
package obvatia.util;

/** The user cancelled the process (it runs through any method, checked exceptions or not). */
public class ProcessCancelledException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ProcessCancelledException() {
		super("Process cancelled");
	}
}
