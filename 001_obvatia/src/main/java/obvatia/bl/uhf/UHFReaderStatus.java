package obvatia.bl.uhf;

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

	private int status;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

}
