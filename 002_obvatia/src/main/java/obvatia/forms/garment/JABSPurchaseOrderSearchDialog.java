/*
 * Opens the exclusive column search for a JABSPurchaseOrderSearchField; all of its behaviour comes
 * from JABSExclusiveSearchDialog.
 */
package obvatia.forms.garment;

import obvatia.swing.JABSExclusiveSearchDialog;

import javax.swing.JFrame;

/**
 * The search dialog of the purchase order search field (the search on a column of
 * JABSExclusiveSearchDialog, on the purchase orders of JABSPurchaseOrderSearchField).
 */
public class JABSPurchaseOrderSearchDialog extends JABSExclusiveSearchDialog {

	public JABSPurchaseOrderSearchDialog(JABSPurchaseOrderSearchField sf, JFrame mainFrame) {
		super(sf, mainFrame);
	}
}
