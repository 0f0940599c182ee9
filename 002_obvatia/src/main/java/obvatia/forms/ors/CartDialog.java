/*
 * Data entry dialog for a single cart, presenting a JCart, that can refresh the table panel it was
 * opened from.
 */
package obvatia.forms.ors;

import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Window of a cart (JCart), opened from the list of the carts.
 */
public class CartDialog extends JDataEntryDialog {

	private static final long serialVersionUID = 1L;

	public CartDialog(int accessLevel, IABSTableModel tableModel) {
		super(accessLevel, tableModel);
		setTitleForm(ABSResourceBundle.getBundle("Cart_Res").getString("titleCart"));
	}

	protected JABSPresentationObjectGeneric createPresentationObject() {
		return new JCart();
	}

	/** Reads the rows of the list of the carts again (after the status of the cart changed). */
	public void populateTheParentTable() {
		// Does nothing when the dialog has no table panel.
		if (tablePanel != null) {
			tablePanel.actionRefreshGrid();
		}
	}
}
