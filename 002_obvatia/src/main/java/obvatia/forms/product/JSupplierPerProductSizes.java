/*
 * Shows the suppliers of one product size read-only. The product size comes from setProductSize,
 * not from the object passed to mapObjectToScreen, so it must be set before the screen is mapped.
 * setProductSize also hands the size to the embedded table, and mapObjectToScreen fills the header
 * fields and then populates or clears that table.
 */
package obvatia.forms.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.ProductSize;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;

import javax.swing.JLabel;

/**
 * Shows the suppliers of one product size: the product and size on top, the supplier rows of that
 * product size below.
 */
public class JSupplierPerProductSizes extends JABSPresentationObject {

	private transient ABSResourceBundle res;
	private JABSRedisplayField txtProduct;
	private JABSRedisplayField txtSize;
	private SupplierPerProductSizesTable supplierPerProductSizesTable;

	/**
	 * Kept apart from the screen's current object; mapObjectToScreen reads only this field.
	 */
	private ProductSize productSize;

	public JSupplierPerProductSizes(DataEntryFormIC parentDataEntryForm) {
		super(parentDataEntryForm);
	}

	/** Runs from the base constructor, before the field initializers of this class. */
	protected void jbInit() {
		res = ABSResourceBundle.getBundle("Supplier_Res");
		ABSResourceBundle resProduct = ABSResourceBundle.getBundle("Product_Res");
		txtProduct = new JABSRedisplayField();
		txtProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		txtSize = new JABSRedisplayField();
		txtSize.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		supplierPerProductSizesTable = new SupplierPerProductSizesTable(this);

		ABSGridBagPanel panel = new ABSGridBagPanel();
		panel.addComponent(new JLabel(resProduct.getString("lblProduct_Text")), 1, 1);
		panel.addComponent(txtProduct, 1, 2);
		panel.addComponent(new JLabel(resProduct.getString("lblSize_Text")), 2, 1);
		panel.addComponent(txtSize, 2, 2);
		setLayout(new BorderLayout());
		add(panel, BorderLayout.NORTH);
		add(supplierPerProductSizesTable, BorderLayout.CENTER);
	}

	/** The product size whose suppliers are shown. */
	public void setProductSize(ProductSize productSize) {
		this.productSize = productSize;
		// The table gets the same size, so its rows and the header fields refer to one product
		// size.
		supplierPerProductSizesTable.setProductSize(productSize);
	}

	protected void mapObjectToScreen(PersistentObject po) {
		// With no product size, both fields and the table are emptied.
		if (productSize == null) {
			txtProduct.setText("");
			txtSize.setText("");
			supplierPerProductSizesTable.clearTable();
			return;
		}
		// If the size has no product, the product field keeps its previous text.
		if (productSize.getProduct() != null) {
			txtProduct.setText(productSize.getProduct().getCode(), productSize.getProduct().getDescription());
		}
		txtSize.setText(productSize.getCode(), productSize.getDescription());
		// Populated last, after the header fields show the size the rows belong to.
		supplierPerProductSizesTable.populate();
	}
}
