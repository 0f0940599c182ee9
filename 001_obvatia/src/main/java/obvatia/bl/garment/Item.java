/*
 * Garment-area persistent object with no fields of its own, only the ID PersistentObject handles.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Item, a persistent object of the garment area.
 */
public class Item extends PersistentObject {

	private static final long serialVersionUID = 1L;


	public Item() {
		super();
	}

	public Item(long id) {
		super(id);
	}

}
