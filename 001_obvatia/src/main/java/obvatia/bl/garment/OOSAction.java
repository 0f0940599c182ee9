package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * OOSAction, a persistent object of the garment area.
 */
public class OOSAction extends PersistentObject {

	private static final long serialVersionUID = 1L;
	private String description;


	public OOSAction() {
		super();
	}

	public OOSAction(long id) {
		super(id);
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
