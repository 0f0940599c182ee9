/*
 * Shows the subcontractors of the current plant in a two-column combo box, number first and name
 * second. The factory builds an empty box, and refresh fills the row model from the product
 * manager's result. On failure, refresh reports the error and empties the box. The model boxes the
 * int number as an Integer, so the first column matches the Integer class it declares.
 */
package obvatia.forms.product;

import obvatia.bl.product.Subcontractor;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Combo box of the subcontractors of the current plant: number and name.
 */
public class SubcontractorComboBox extends JABSComboBox {

	private SubcontractorComboModel cmbModel;

	private SubcontractorComboBox(SubcontractorComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** An empty box; refresh fills it. */
	public static SubcontractorComboBox createEmptyComboBox() {
		return new SubcontractorComboBox(new SubcontractorComboModel());
	}

	/** Loads the subcontractors of the current plant. */
	public void refresh() {
		try {
			cmbModel.setDataArray(new ArrayList(ProxyAppServer.getInstance().getProductMgr().getAllSubcontractorsForCurrentPlant()));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// Clearing the rows leaves no subcontractors from an earlier plant or load behind
			// after a failed refresh.
			cmbModel.removeAllRows();
		}
	}

	/** Rows of the box: number and name. */
	static class SubcontractorComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			return column == 0 ? Integer.class : String.class;
		}

		public Object getValueAt(int row, int column) {
			Subcontractor obj = (Subcontractor) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			return column == 0 ? (Object) Integer.valueOf(obj.getNumber()) : obj.getName();
		}
	}
}
