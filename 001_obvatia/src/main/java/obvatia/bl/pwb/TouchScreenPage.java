package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class TouchScreenPage extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public TouchScreenPage() {
		super();
	}

	public TouchScreenPage(long id) {
		this();
		setID(id);
	}

}
