package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class NoBudgetClient extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public NoBudgetClient() {
		super();
	}

	public NoBudgetClient(long id) {
		this();
		setID(id);
	}

}
