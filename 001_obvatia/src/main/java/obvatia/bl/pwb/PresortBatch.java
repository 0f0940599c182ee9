package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class PresortBatch extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public PresortBatch() {
		super();
	}

	public PresortBatch(long id) {
		this();
		setID(id);
	}

	private int rdnCreated;

	public int getRdnCreated() {
		return rdnCreated;
	}

	public void setRdnCreated(int rdnCreated) {
		this.rdnCreated = rdnCreated;
	}

}
