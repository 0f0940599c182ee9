package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class GeneralAccessRightsList extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public GeneralAccessRightsList() {
		super();
	}

	public GeneralAccessRightsList(long id) {
		this();
		setID(id);
	}

}
