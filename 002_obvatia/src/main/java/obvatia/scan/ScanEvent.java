/*
 * Carries one read code to scan listeners, together with its validity, error message, matched
 * unique ID configuration, reader status message and container flag. The constructors chain down
 * to the three-argument one, which sets the event source; the longer ones only add fields on top.
 * getUDMessageType and getUDAdditionalMessage parse the status message on demand, splitting it at
 * its first ':'. scanOk and errorMessage stay settable after construction, so a listener can mark
 * a scan invalid.
 */
package obvatia.scan;

import obvatia.bl.applicationaccess.UniqueIdConfiguration;

import java.util.EventObject;

/**
 * A code was scanned: the ID code, whether it is valid (else the error message), the unique ID
 * configuration it matched, the status message of the reader and whether it is the tag of a container.
 * A status message of a UID reader ("TYPE:message", for example "INFO:CONNECTING") has a type and an
 * additional message.
 */
public class ScanEvent extends EventObject {

	protected String IDCode;

	protected boolean scanOk;

	protected String errorMessage;

	protected UniqueIdConfiguration uidConfiguration;

	protected String statusMessage;

	protected boolean containerTag;

	protected String side;

	public ScanEvent(String IDCode) {
		// A code given alone counts as a valid scan with no error message.
		this(IDCode, true, null);
	}

	public ScanEvent(String IDCode, boolean scanOk, String errorMessage) {
		// EventObject rejects a null source, so a null code becomes "" as the source while the
		// IDCode field keeps the null.
		super(IDCode == null ? "" : IDCode);
		this.IDCode = IDCode;
		this.scanOk = scanOk;
		this.errorMessage = errorMessage;
	}

	public ScanEvent(String IDCode, boolean scanOk, String errorMessage, boolean containerTag) {
		this(IDCode, scanOk, errorMessage);
		this.containerTag = containerTag;
	}

	public ScanEvent(String IDCode, boolean scanOk, String errorMessage, UniqueIdConfiguration uidConfiguration, String statusMessage) {
		this(IDCode, scanOk, errorMessage);
		this.uidConfiguration = uidConfiguration;
		this.statusMessage = statusMessage;
	}

	public String getIDCode() {
		return this.IDCode;
	}

	public boolean isScanOk() {
		return this.scanOk;
	}

	public void setScanOk(boolean scanOk) {
		this.scanOk = scanOk;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public UniqueIdConfiguration getUidConfiguration() {
		return this.uidConfiguration;
	}

	public String getStatusMessage() {
		return this.statusMessage;
	}

	/**
	 * Type of the reader's status message (the part before ':'), "" if none.
	 */
	public String getUDMessageType() {
		if (this.statusMessage == null) {
			return "";
		}
		// Only the first ':' splits: "INFO:CONNECTING" gives type "INFO", "ERR:a:b" gives type
		// "ERR", and "READY" without ':' is a type as a whole.
		int i = this.statusMessage.indexOf(':');
		return (i < 0 ? this.statusMessage : this.statusMessage.substring(0, i)).trim();
	}

	/**
	 * The reader's status message after its type, "" if none.
	 */
	public String getUDAdditionalMessage() {
		if (this.statusMessage == null) {
			return "";
		}
		int i = this.statusMessage.indexOf(':');
		// Text after the first ':', so "ERR:a:b" gives "a:b"; without a ':' there is no additional
		// message and "READY" gives "".
		return i < 0 ? "" : this.statusMessage.substring(i + 1).trim();
	}

	public boolean isContainerTag() {
		return this.containerTag;
	}

	/**
	 * The side (resource key) of the reader that read the code, null if not known.
	 */
	public String getSide() {
		return this.side;
	}
}
