package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class ClientRentAdjustment extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public ClientRentAdjustment() {
		super();
	}

	public ClientRentAdjustment(long id) {
		this();
		setID(id);
	}

}
