/*
 * Builds a combo box over the product groups, fetched once from the product manager when the box
 * is created. The private constructor keeps a reference to the model so that the factory can fill
 * it. Each row shows the group's code and then its description.
 */
package obvatia.forms.product;

import obvatia.bl.product.ProductGroup;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

/**
 * Combo box of the product groups: code and description.
 */
public class ProductGroupComboBox extends JABSComboBox {

	private ProductGroupComboModel cmbModel;

	private ProductGroupComboBox(ProductGroupComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** A box holding the product groups the criteria select (all with null). */
	public static ProductGroupComboBox createComboBox(SelectionCriteria sc) {
		ProductGroupComboBox cmb = new ProductGroupComboBox(new ProductGroupComboModel());
		try {
			// The criteria go to the manager unchanged; a null value selects every group.
			cmb.cmbModel.setDataArray(ProxyAppServer.getInstance().getProductMgr().genericGetAll(sc, ProductGroup.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// A failed fetch is reported and leaves the box empty instead of keeping old rows.
			cmb.cmbModel.removeAllRows();
		}
		return cmb;
	}

	/** Rows of the box: code and description. */
	static class ProductGroupComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			ProductGroup obj = (ProductGroup) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			// The cast makes the conditional typed as Object for both columns.
			return column == 0 ? (Object) obj.getCode() : obj.getDescription();
		}
	}
}
