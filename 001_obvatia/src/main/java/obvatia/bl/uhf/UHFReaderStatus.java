/*
 * Persistent status row of one UHF reader configuration: an int status code, the configuration it
 * belongs to, and the time the status was set. UhfService fills all three when it creates or
 * updates the row.
 */
package obvatia.bl.uhf;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;

public class UHFReaderStatus extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public UHFReaderStatus() {
		super();
	}

	public UHFReaderStatus(long id) {
		this();
		setID(id);
	}

	/**
	 * Stored as given; no range of codes is checked here.
	 */
	private int status;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	private UhfReaderConfiguration uhfReaderConfiguration;
	private Timestamp statusTimestamp;

	public UhfReaderConfiguration getUhfReaderConfiguration() {
		return uhfReaderConfiguration;
	}

	public void setUhfReaderConfiguration(UhfReaderConfiguration uhfReaderConfiguration) {
		this.uhfReaderConfiguration = uhfReaderConfiguration;
	}

	/**
	 * When the reader got this status.
	 */
	public Timestamp getStatusTimestamp() {
		return statusTimestamp;
	}

	public void setStatusTimestamp(Timestamp statusTimestamp) {
		this.statusTimestamp = statusTimestamp;
	}

}
