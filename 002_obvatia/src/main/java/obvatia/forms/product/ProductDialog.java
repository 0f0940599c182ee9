/*
 * Opens a product in a 1000 by 720 data entry dialog whose presentation object is a JProduct that
 * receives this dialog. The table model passed in holds the list rows the dialog steps through.
 * isProduct always answers true.
 */
package obvatia.forms.product;

import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Window of a product of a product list: adds, changes and shows it in the product screen
 * (JProduct), going through the rows of the list.
 */
public class ProductDialog extends JDataEntryDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Product_Res");

	public ProductDialog(int accessLevel, IABSTableModel tableModel) throws Exception {
		super(accessLevel, tableModel, true);
		// The bundle is fetched again if the initializer left res null, because the title needs
		// it.
		if (res == null) {
			res = ABSResourceBundle.getBundle("Product_Res");
		}
		setSize(1000, 720);
		setTitleForm(res.getString("titleProduct"));
	}

	/**
	 * The window shows products (not models). Asked by the product screen while this window is
	 * still being built, so it depends on no field.
	 */
	public boolean isProduct() {
		return true;
	}

	protected JABSPresentationObject createPresentationObject() {
		// Each call builds a new JProduct tied to this dialog.
		return new JProduct(this);
	}
}
