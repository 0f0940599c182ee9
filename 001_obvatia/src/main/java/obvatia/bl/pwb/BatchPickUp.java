package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class BatchPickUp extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public BatchPickUp() {
		super();
	}

	public BatchPickUp(long id) {
		this();
		setID(id);
	}

}
