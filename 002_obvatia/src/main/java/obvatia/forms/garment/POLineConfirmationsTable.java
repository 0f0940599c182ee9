/*
 * Shows the confirmations of every line of the purchase order of the parent screen, reusing the
 * line confirmation table; only populate differs, filtering by the ID of the parent's current
 * purchase order instead of one line.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.util.SelectionCriteria;

/**
 * The confirmations of all lines of the purchase order of the parent screen (read only there).
 */
public class POLineConfirmationsTable extends POLineConfirmationForPOLTable {

	public POLineConfirmationsTable(JABSPresentationObjectGeneric parent) {
		super(parent);
	}

	/** Reads the confirmations of the purchase order the parent screen shows. */
	public void populate() {
		SelectionCriteria sc = new SelectionCriteria();
		PersistentObject po = getParentPresentationObjectGeneric() == null ? null
				: getParentPresentationObjectGeneric().getCurrentObject();
		// Without a parent or a current object, -1 is passed in place of an ID.
		sc.addCondition("PURCHASEORDERHEADER", 1, po != null ? po.getID() : -1, 9);
		populate(sc);
	}
}
