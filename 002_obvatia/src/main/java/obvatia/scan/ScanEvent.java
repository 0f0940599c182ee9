package obvatia.scan;

import obvatia.bl.applicationaccess.UniqueIdConfiguration;

import java.util.EventObject;

/**
 * A code was scanned: the ID code, whether it is valid (else the error message), the unique ID
 * configuration it matched, the additional message of the reader (its status) and whether it is the tag
 * of a container.
 */
public class ScanEvent extends EventObject {

	protected String IDCode;

	protected boolean scanOk;

	protected String errorMessage;

	protected UniqueIdConfiguration uidConfiguration;

	protected String udAdditionalMessage = "";

	protected boolean containerTag;

	protected String side;

	public ScanEvent(String IDCode) {
		this(IDCode, true, null);
	}

	public ScanEvent(String IDCode, boolean scanOk, String errorMessage) {
		super(IDCode == null ? "" : IDCode);
		this.IDCode = IDCode;
		this.scanOk = scanOk;
		this.errorMessage = errorMessage;
	}

	public ScanEvent(String IDCode, boolean scanOk, String errorMessage, boolean containerTag) {
		this(IDCode, scanOk, errorMessage);
		this.containerTag = containerTag;
	}

	public ScanEvent(String IDCode, boolean scanOk, String errorMessage, UniqueIdConfiguration uidConfiguration, String udAdditionalMessage) {
		this(IDCode, scanOk, errorMessage);
		this.uidConfiguration = uidConfiguration;
		this.udAdditionalMessage = udAdditionalMessage == null ? "" : udAdditionalMessage;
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

	/**
	 * The status message of the reader that read the code ("" if none).
	 */
	public String getUDAdditionalMessage() {
		return this.udAdditionalMessage;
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
