/*
 * Garment-area persistent object with no fields of its own, only the ID PersistentObject handles.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Mail Code, a persistent object of the garment area.
 */
public class MailCode extends PersistentObject {

	private static final long serialVersionUID = 1L;


	public MailCode() {
		super();
	}

	public MailCode(long id) {
		super(id);
	}

}
