/*
 * Holds the final POUpdateInfo given at construction. The one-argument constructor supplies a
 * fixed default message and chains to the two-argument one.
 */
package obvatia.exceptions;

import obvatia.bl.POUpdateInfo;

/**
 * The row was changed by someone else since it was read; holds who changed it and when.
 */
public class RecordChangedException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	private final POUpdateInfo poUpdateInfo;

	public RecordChangedException(POUpdateInfo poUpdateInfo) {
		this(poUpdateInfo, "Record changed by another user");
	}

	public RecordChangedException(POUpdateInfo poUpdateInfo, String message) {
		super(message);
		this.poUpdateInfo = poUpdateInfo;
	}

	public POUpdateInfo getPOUpdateInfo() {
		return poUpdateInfo;
	}
}
