/*
 * Builds a combo box over every product sort group, loaded from the product manager when the box
 * is created and again on each refresh. A failed load is reported and leaves the box empty. Each
 * row shows code and then description.
 */
package obvatia.forms.product;

import obvatia.bl.garment.ProductSortGroup;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

/**
 * Combo box of the product sort groups: code and description.
 */
public class ProductSortGroupComboBox extends JABSComboBox {

	private ProductSortGroupComboModel cmbModel;

	private ProductSortGroupComboBox(ProductSortGroupComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** A box holding every row. */
	public static ProductSortGroupComboBox createComboBox() {
		ProductSortGroupComboBox cmb = new ProductSortGroupComboBox(new ProductSortGroupComboModel());
		// The box is filled at once, so callers get a loaded box.
		cmb.refresh();
		return cmb;
	}

	/** Loads every product sort group. */
	public void refresh() {
		try {
			cmbModel.setDataArray(ProxyAppServer.getInstance().getProductMgr().genericGetAll(null, ProductSortGroup.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// Clearing on failure means no rows from an earlier load remain.
			cmbModel.removeAllRows();
		}
	}

	/** Rows of the box: code and description. */
	static class ProductSortGroupComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			ProductSortGroup obj = (ProductSortGroup) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			// The cast makes the conditional typed as Object for both columns.
			return column == 0 ? (Object) obj.getCode() : obj.getDescription();
		}
	}
}
