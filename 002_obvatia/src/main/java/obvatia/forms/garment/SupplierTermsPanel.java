/*
 * Read-only grid panel shared by the supplier terms dialogs. It starts with four rows for the
 * supplier and the model, product and size the terms are for, and each dialog appends its own
 * labelled fields with addField. Every call takes the next grid row, so the order of the calls is
 * the order on screen. showSubject fills the four subject rows and, where an argument is missing,
 * falls back to the other arguments to find the supplier and the product.
 */
package obvatia.forms.garment;

import obvatia.bl.product.AggSupplierProduct;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.SupplierModel;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;

import javax.swing.JLabel;

/**
 * Shows (only) the terms of a supplier for a supplier model, product or product size: the
 * supplier and what the terms are for, and the values the dialogs put in with setValue.
 */
class SupplierTermsPanel extends JABSPresentationObject {

	/**
	 * The dialogs use this bundle for their own titles, labels and columns too.
	 */
	transient ABSResourceBundle res = ABSResourceBundle.getBundle("PurchaseRequisition_Res");

	private final ABSGridBagPanel grid = new ABSGridBagPanel();
	/**
	 * Next free grid row; addField uses it and then increments it.
	 */
	private int line = 1;

	JABSRedisplayField txtSupplier;
	JABSRedisplayField txtModel;
	JABSRedisplayField txtProduct;
	JABSRedisplayField txtSize;

	SupplierTermsPanel() {
		super();
		if (res == null) {
			res = ABSResourceBundle.getBundle("PurchaseRequisition_Res");
		}
		setLayout(new BorderLayout());
		add(grid, BorderLayout.NORTH);
		txtSupplier = addField("lblSupplier");
		txtModel = addField("lblSupplierModel");
		txtProduct = addField("lblSupplierProduct");
		txtSize = addField("lblSupplierProductSize");
	}

	/**
	 * Puts the label in column 1 and a long read-only field in column 2 of the current row, then
	 * moves to the next row and returns the field for the caller to fill.
	 */
	JABSRedisplayField addField(String key) {
		JLabel label = new JLabel(res.getString(key));
		JABSRedisplayField f = new JABSRedisplayField();
		f.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		label.setLabelFor(f);
		grid.addFilledComponent(label, line, 1, 1, 1, 2);
		grid.addFilledComponent(f, line++, 2, 2, 1, 2);
		return f;
	}

	/** The supplier and the model, product and size the terms are for. */
	void showSubject(SupplierModel model, AggSupplierProduct product, AggSupplierProductSize size) {
		// The supplier is taken from the model, otherwise from the product, otherwise from the
		// product of the size; when none has one, the field is empty.
		Supplier supplier = null;
		if (model != null) {
			supplier = model.getSupplier();
		}
		if (supplier == null && product != null) {
			supplier = product.getSupplier();
		}
		if (supplier == null && size != null && size.getAggSupplierProduct() != null) {
			supplier = size.getAggSupplierProduct().getSupplier();
		}
		// Without a product, the product of the size is shown.
		if (product == null && size != null) {
			product = size.getAggSupplierProduct();
		}
		txtSupplier.setText(supplier == null ? "" : supplier.getSupplierNumber() + " " + (supplier.getName() != null ? supplier.getName() : ""));
		txtModel.setText(model == null ? "" : text(model.getCode(), model.getDescription()));
		txtProduct.setText(product == null ? "" : text(product.getCode(), product.getDescription()));
		// The size shows only the code of its size.
		txtSize.setText(size == null || size.getSize() == null ? "" : text(size.getSize().getCode(), null));
	}

	/**
	 * Code and description separated by a space, with null parts left out: code M1 and null give
	 * "M1", a null code and description X give " X".
	 */
	private static String text(String code, String description) {
		return (code != null ? code : "") + (description != null ? " " + description : "");
	}
}
