/*
 * Offers the UHF antenna models in a combo box. createEmptyComboBox builds the box with its own
 * UhfAntennaModelComboModel, and refresh fills that model from the application server; each row
 * shows the model's name and gain.
 */
package obvatia.forms.uhf;

import obvatia.bl.uhf.UhfAntennaModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

/**
 * Combo box of the UHF antenna models: name and gain.
 */
public class UhfAntennaModelComboBox extends JABSComboBox {

	private UhfAntennaModelComboModel cmbModel;

	/**
	 * Private, so boxes are built through createEmptyComboBox, which keeps cmbModel and the model
	 * shown the same object.
	 */
	private UhfAntennaModelComboBox(UhfAntennaModelComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** An empty box; refresh fills it. */
	public static UhfAntennaModelComboBox createEmptyComboBox() {
		return new UhfAntennaModelComboBox(new UhfAntennaModelComboModel());
	}

	/** Loads the rows the criteria select (all with null). */
	public void refresh(SelectionCriteria sc) {
		try {
			cmbModel.setDataArray(ProxyAppServer.getInstance().getApplicationAccessMgr().genericGetAll(sc, UhfAntennaModel.class));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// On failure the error is reported and the box emptied, so no rows from an earlier
			// load remain.
			cmbModel.removeAllRows();
		}
	}

	/** Rows of the box: name and gain. */
	static class UhfAntennaModelComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			return column == 0 ? String.class : Double.class;
		}

		public Object getValueAt(int row, int column) {
			UhfAntennaModel obj = (UhfAntennaModel) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			return column == 0 ? (Object) obj.getName() : Double.valueOf(obj.getGain());
		}
	}
}
