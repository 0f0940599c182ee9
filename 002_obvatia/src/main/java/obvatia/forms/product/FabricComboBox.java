/*
 * Shows fabrics in a two-column combo box. Every fabric is loaded from the product manager when
 * the box is created and on each refresh, and each load replaces all rows.
 */
package obvatia.forms.product;

import obvatia.bl.product.Fabric;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

/**
 * Combo box of fabrics: code and description.
 */
public class FabricComboBox extends JABSComboBox {

	private FabricComboModel cmbModel;

	private FabricComboBox(FabricComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** A box holding every row. */
	public static FabricComboBox createComboBox() {
		FabricComboBox cmb = new FabricComboBox(new FabricComboModel());
		cmb.refresh();
		return cmb;
	}

	/** Loads every fabric. */
	public void refresh() {
		try {
			cmbModel.setDataArray(ProxyAppServer.getInstance().getProductMgr().genericGetAll(null, Fabric.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// A failed load is reported and leaves the box empty.
			cmbModel.removeAllRows();
		}
	}

	/** Loads the fabrics an emblem can be made of. */
	public void refreshForEmblem() {
		// Delegates to refresh, so the emblem box offers every fabric, the same rows as refresh.
		refresh();
	}

	/** Rows of the box: code and description. */
	static class FabricComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			Fabric obj = (Fabric) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			return column == 0 ? (Object) obj.getCode() : obj.getDescription();
		}
	}
}
