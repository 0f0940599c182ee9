/*
 * Shows alternative supplier product details in a data entry dialog that offers no save button.
 * The title comes from the PurchaseRequisition_Res bundle, the window is sized to 1200 by 700, and
 * the content comes from createPresentationObject.
 */
package obvatia.forms.garment;

import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * This is the dialog which contains the title all form components necessary to
 * show the Alternative Supplier Product details.
 */
public class AlternativeSupplierProductDialog extends JDataEntryDialog {

	private transient ABSResourceBundle res = ABSResourceBundle
			.getBundle("PurchaseRequisition_Res");

	public AlternativeSupplierProductDialog(int accessLevel,
			IABSTableModel myModel) throws Exception {
		super(accessLevel, myModel, false, false);

		setTitleForm(res.getString("titleAlternativeSupplierProduct"));
		setSize(1200, 700);
		setLocationRelativeTo(getParent());

		// btnSave is hidden after the superclass constructor has run, so this dialog offers no
		// save action.
		btnSave.setVisible(false);
	}

	@Override
	protected JABSPresentationObject createPresentationObject() {
		return new JAlternativeSupplierProduct();
	}
}
