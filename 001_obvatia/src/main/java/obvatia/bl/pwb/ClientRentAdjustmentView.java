package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class ClientRentAdjustmentView extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public ClientRentAdjustmentView() {
		super();
	}

	public ClientRentAdjustmentView(long id) {
		this();
		setID(id);
	}

}
