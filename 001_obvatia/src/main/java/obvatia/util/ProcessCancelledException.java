package obvatia.util;

import obvatia.exceptions.ServerArchipelException;

/** The user cancelled the process. */
public class ProcessCancelledException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public ProcessCancelledException() {
		super("Process cancelled");
	}
}
