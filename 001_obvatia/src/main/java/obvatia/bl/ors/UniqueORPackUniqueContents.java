package obvatia.bl.ors;

import obvatia.bl.PersistentObject;

public class UniqueORPackUniqueContents extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public UniqueORPackUniqueContents() {
		super();
	}

	public UniqueORPackUniqueContents(long id) {
		this();
		setID(id);
	}

}
