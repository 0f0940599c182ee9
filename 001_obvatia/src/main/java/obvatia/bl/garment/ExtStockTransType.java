/*
 * A persistent object with no fields of its own; both constructors only hand on to
 * PersistentObject, one of them with an id.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Ext Stock Trans Type, a persistent object of the garment area.
 */
public class ExtStockTransType extends PersistentObject {

	private static final long serialVersionUID = 1L;


	public ExtStockTransType() {
		super();
	}

	public ExtStockTransType(long id) {
		super(id);
	}

}
