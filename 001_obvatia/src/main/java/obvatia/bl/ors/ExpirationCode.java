package obvatia.bl.ors;

import obvatia.bl.PersistentObject;

public class ExpirationCode extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public ExpirationCode() {
		super();
	}

	public ExpirationCode(long id) {
		this();
		setID(id);
	}

}
