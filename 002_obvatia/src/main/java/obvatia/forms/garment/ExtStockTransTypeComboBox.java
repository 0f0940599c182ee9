/*
 * A combo box of every external stock transaction type. createComboBox makes it empty, and
 * refreshLocations fills it with all ExtStockTransType records read through the garment manager
 * with no selection criteria. A plain code/description model shows them.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.ExtStockTransType;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSCodeDescriptionTableModel;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Combo box of the transaction types of the external stock system: code and description.
 */
public class ExtStockTransTypeComboBox extends JABSComboBox {

	private ABSCodeDescriptionTableModel cmbModel;

	private ExtStockTransTypeComboBox(ABSCodeDescriptionTableModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** A box without rows; refreshLocations fills it. */
	public static ExtStockTransTypeComboBox createComboBox() {
		return new ExtStockTransTypeComboBox(new ABSCodeDescriptionTableModel());
	}

	/** Loads every external stock transaction type. A failed load clears the rows. */
	public void refreshLocations() {
		try {
			ArrayList types = ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(null, ExtStockTransType.class);
			// A null answer becomes an empty list.
			cmbModel.setDataArray(types == null ? new ArrayList() : types);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// On failure the rows are emptied rather than left as they were.
			cmbModel.setDataArray(new ArrayList());
		}
	}
}
