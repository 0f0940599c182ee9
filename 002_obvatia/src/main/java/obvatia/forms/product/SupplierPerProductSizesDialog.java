/*
 * Shows the suppliers of one product size in a dialog of 900 by 500 pixels, titled from the
 * Supplier_Res bundle. The screen inside is a JSupplierPerProductSizes whose load always returns
 * null, so the dialog never fetches a record by the ID of a table row.
 */
package obvatia.forms.product;

import obvatia.bl.PersistentObject;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Window that shows the suppliers of the product size of the selected row (of a purchase
 * requisition or back order list); it only shows, the rows are kept in the supplier screens.
 */
public class SupplierPerProductSizesDialog extends JDataEntryDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Supplier_Res");

	public SupplierPerProductSizesDialog(int accessLevel, IABSTableModel tableModel) throws Exception {
		super(accessLevel, tableModel, true);
		if (res == null) {
			res = ABSResourceBundle.getBundle("Supplier_Res");
		}
		setSize(900, 500);
		setTitleForm(res.getString("titleSupplierPerProductSizes"));
	}

	protected JABSPresentationObject createPresentationObject() {
		// Anonymous subclass, so that only the load step differs from the regular
		// supplier-per-product-size screen.
		return new JSupplierPerProductSizes(this) {
			/** The row of the list is no supplier row: the product size set on the screen is shown. */
			public PersistentObject load(long oID) throws Exception {
				return null;
			}
		};
	}
}
