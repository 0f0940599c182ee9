/*
 * Builds a combo box over every registration unit, loaded from the product manager when the box is
 * created and again on each refresh. A failed load is reported and empties the box. Each row shows
 * code and then description.
 */
package obvatia.forms.product;

import obvatia.bl.product.RegistrationUnit;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

/**
 * Combo box of the registration units: code and description.
 */
public class RegistrationUnitComboBox extends JABSComboBox {

	private RegistrationUnitComboModel cmbModel;

	private RegistrationUnitComboBox(RegistrationUnitComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** A box holding every row. */
	public static RegistrationUnitComboBox createComboBox() {
		RegistrationUnitComboBox cmb = new RegistrationUnitComboBox(new RegistrationUnitComboModel());
		// The box is filled at once, so callers get a loaded box.
		cmb.refresh();
		return cmb;
	}

	/** Loads every registration unit. */
	public void refresh() {
		try {
			cmbModel.setDataArray(ProxyAppServer.getInstance().getProductMgr().genericGetAll(null, RegistrationUnit.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// Clearing on failure means no rows from an earlier load remain.
			cmbModel.removeAllRows();
		}
	}

	/** Rows of the box: code and description. */
	static class RegistrationUnitComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			RegistrationUnit obj = (RegistrationUnit) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			// The cast makes the conditional typed as Object for both columns.
			return column == 0 ? (Object) obj.getCode() : obj.getDescription();
		}
	}
}
