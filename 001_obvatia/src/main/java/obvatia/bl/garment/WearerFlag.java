package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Wearer Flag, a persistent object of the garment area.
 */
public class WearerFlag extends PersistentObject {

	private static final long serialVersionUID = 1L;


	public WearerFlag(long id) {
		super(id);
	}

	public WearerFlag() {
		super();
	}

}
