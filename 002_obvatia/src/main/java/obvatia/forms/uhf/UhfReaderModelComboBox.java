/*
 * Offers the UHF reader models in a combo box, each with its model number and name. refresh
 * reloads the box's own UhfReaderModelComboModel from the application server, and
 * removeAllItemsInCombo empties it without a server call.
 */
package obvatia.forms.uhf;

import obvatia.bl.uhf.UhfReaderModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

/**
 * Combo box of the UHF reader models: number and name.
 */
public class UhfReaderModelComboBox extends JABSComboBox {

	private UhfReaderModelComboModel cmbModel;

	/**
	 * Private; boxes come from createEmptyComboBox.
	 */
	private UhfReaderModelComboBox(UhfReaderModelComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** An empty box; refresh fills it. */
	public static UhfReaderModelComboBox createEmptyComboBox() {
		return new UhfReaderModelComboBox(new UhfReaderModelComboModel());
	}

	/** Loads the rows the criteria select (all with null). */
	public void refresh(SelectionCriteria sc) {
		try {
			cmbModel.setDataArray(ProxyAppServer.getInstance().getApplicationAccessMgr().genericGetAll(sc, UhfReaderModel.class));
		} catch (Exception ex) {
			// A failed load is reported and leaves the box empty rather than holding the previous
			// rows.
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/** Empties the box. */
	public void removeAllItemsInCombo() {
		cmbModel.removeAllRows();
	}

	/** Rows of the box: number and name. */
	static class UhfReaderModelComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			return column == 0 ? Integer.class : String.class;
		}

		public Object getValueAt(int row, int column) {
			UhfReaderModel obj = (UhfReaderModel) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			// The model number is boxed as an Integer, matching the class given for column 0.
			return column == 0 ? (Object) Integer.valueOf(obj.getModelNumber()) : obj.getName();
		}
	}
}
