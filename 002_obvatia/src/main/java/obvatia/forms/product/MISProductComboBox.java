/*
 * Combo box listing every MIS product by code and description, loaded from the product manager.
 * The constructor is private, so boxes only come from createComboBox, which loads the rows once,
 * and refresh can be called again to reload them.
 */
package obvatia.forms.product;

import obvatia.bl.product.MISProduct;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

/**
 * Combo box of the MIS products: code and description.
 */
public class MISProductComboBox extends JABSComboBox {

	private MISProductComboModel cmbModel;

	private MISProductComboBox(MISProductComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** A box holding every row. */
	public static MISProductComboBox createComboBox() {
		MISProductComboBox cmb = new MISProductComboBox(new MISProductComboModel());
		// Filled right away, so the box is never handed out unloaded.
		cmb.refresh();
		return cmb;
	}

	/** Loads every MIS product. */
	public void refresh() {
		try {
			// A null criteria object is passed, so every row is requested.
			cmbModel.setDataArray(ProxyAppServer.getInstance().getProductMgr().genericGetAll(null, MISProduct.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// After a failure the box is emptied rather than left holding stale rows.
			cmbModel.removeAllRows();
		}
	}

	/** Rows of the box: code and description. */
	static class MISProductComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			MISProduct obj = (MISProduct) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			// The cast makes the conditional's type Object, so column 0 shows the code and any
			// other column the description.
			return column == 0 ? (Object) obj.getCode() : obj.getDescription();
		}
	}
}
