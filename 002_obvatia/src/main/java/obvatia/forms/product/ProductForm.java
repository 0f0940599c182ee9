/*
 * Maintains one product through a JProduct presentation that createPresentationObject builds and
 * wires to this form. Choosing a code in the presentation's code field fires actionEnterPressed,
 * which either loads that product by ID or shows an empty product with the modifying buttons off.
 * The base data-entry panel runs the modes, saving and buttons. This class supplies focus
 * handling, the enter action, and the cancel and delete follow-up, so that a record without a
 * stored ID ends with no product shown. presentation stays null until createPresentationObject has
 * run, which is why the key-field methods check it.
 */
package obvatia.forms.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTable;
import obvatia.swing.JDataEntryPanel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.Frame;

/**
 * The product maintenance screen of the menu: a product is chosen by its code and shown, added,
 * changed, duplicated or deleted in the product screen (JProduct).
 */
public class ProductForm extends JDataEntryPanel {

	/**
	 * Read at field initialisation; the constructor reads it again if that gave null, because
	 * setTitle needs a bundle.
	 */
	ABSResourceBundle res = ABSResourceBundle.getBundle("Product_Res");

	/**
	 * Set only by createPresentationObject; it is null before the base panel calls that.
	 */
	JProduct presentation;

	public ProductForm(Frame f) {
		this(0, f);
	}

	public ProductForm(int accessType, Frame f) {
		super(accessType, f, "", 15, "Product");
		if (res == null) {
			res = ABSResourceBundle.getBundle("Product_Res");
		}
		setTitle(res.getString("titleProduct"));
	}

	/**
	 * The screen maintains products (not models). Asked by the product screen while this form is
	 * still being built, so it depends on no field.
	 */
	public boolean isProduct() {
		return true;
	}

	public PersistentObject getParentObject() {
		return null;
	}

	public void firstKeyFieldGetFocus() {
		// The code field gets focus only when it exists and is enabled.
		if (presentation != null && presentation.srfProduct != null && presentation.srfProduct.isEnabled()) {
			presentation.srfProduct.requestFocusInWindow();
		}
	}

	public void firstModifiableFieldGetFocus() {
		presentation.setFocusOnFirstField();
	}

	public void enableKeyFields() {
		if (presentation != null && presentation.srfProduct != null) {
			presentation.srfProduct.setEnabled(true);
		}
	}

	public boolean actionOpen(int accessType, JABSTable table, PersistentObject po) {
		// Always false: this form opens nothing from a table row.
		return false;
	}

	/**
	 * Loads the product chosen in the code field; without one an empty product is shown. While a
	 * product is added or duplicated the code field holds the new code: nothing is loaded.
	 */
	protected void actionEnterPressed() {
		if (getMode() == 1 || getMode() == 4) {
			return;
		}
		try {
			Product chosen = presentation.srfProduct.getSelectedProduct();
			if (chosen == null) {
				presentation.setCurrentObject(new Product());
				// Default values fill the empty product, as for a new record.
				presentation.fillDefaultValues();
				// the emptied fields are no change of a record (as after a new record's defaults)
				presentation.setSomethingChanged(false);
				// An empty product has nothing stored to change or delete.
				disableModifyingButtons();
				return;
			}
			// The product is loaded again by its ID; the entry picked in the code field is not
			// shown itself.
			PersistentObject po = presentation.load(chosen.getID());
			presentation.displayObject(po);
			actionAfterLoad();
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			// After a failed load, the fields go back to defaults so no partly shown product
			// remains.
			presentation.fillDefaultValues();
		}
	}

	/**
	 * Drops the changes; for a product never stored the fields are emptied as for an empty product (JProduct, told
	 * only that no product is shown, empties the code and keeps the other fields' texts), then no product is shown.
	 */
	public void actionCancel() {
		super.actionCancel();
		// An ID of 0 or below means the product was never stored.
		if (presentation.getID() <= 0) {
			presentation.displayObject(new Product());
			presentation.displayObject(null);
		}
	}

	/**
	 * After Delete no product is shown: the fields are emptied as for an empty product first, so that the foreign
	 * descriptions (which emptying the fields leaves) go with the other texts.
	 */
	public void actionDelete() {
		super.actionDelete();
		if (presentation.getID() <= 0) {
			presentation.displayObject(new Product());
			presentation.displayObject(null);
		}
	}

	protected JABSPresentationObject createPresentationObject() {
		presentation = new JProduct(this);
		presentation.setParentPresentationObject(this);
		// Every action of the code field, such as picking a product, runs the enter action.
		presentation.srfProduct.addActionListener(e -> actionEnterPressed());
		return presentation;
	}
}
