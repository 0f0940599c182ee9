/*
 * Combo box of shipment types backed by a code and description model. createComboBox sets the
 * empty-row option and, when asked, highlighting, then loads the active types.
 * refreshOnlyForActive can reload through the delivery manager, with or without the active filter.
 */
package obvatia.forms.garment;

import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSCodeMLDescriptionTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Combo box of the shipment types: code and description in the user's language.
 */
public class ShipmentTypeComboBox extends JABSComboBox {

	private ABSCodeMLDescriptionTableModel cmbModel;

	private ShipmentTypeComboBox(ABSCodeMLDescriptionTableModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/**
	 * A box filled with the active shipment types.
	 * @param nullAllowed the box offers an empty row
	 * @param highlightUnavailable a selected type that is not in the list is shown highlighted
	 */
	public static ShipmentTypeComboBox createComboBox(boolean nullAllowed, boolean highlightUnavailable) {
		ABSCodeMLDescriptionTableModel model = new ABSCodeMLDescriptionTableModel();
		model.setNullAllowed(nullAllowed);
		ShipmentTypeComboBox combo = new ShipmentTypeComboBox(model);
		if (highlightUnavailable) {
			// Highlighting is turned on only on request, and always with false as the second
			// argument.
			combo.setHighlightUnavailableObject(true, false);
		}
		combo.refreshOnlyForActive(true);
		return combo;
	}

	/**
	 * Loads the shipment types. A failed load clears the rows.
	 * @param onlyActive only the active shipment types are loaded
	 */
	public void refreshOnlyForActive(boolean onlyActive) {
		SelectionCriteria sc = new SelectionCriteria();
		if (onlyActive) {
			sc.addCondition("ACTIVE", 1, "Y", 9);
		}
		try {
			ArrayList types = ProxyAppServer.getInstance().getDeliveryMgr().getAllShipmentTypes(sc);
			// A null answer becomes an empty list; a failure below also empties the rows, so stale
			// types never remain.
			cmbModel.setDataArray(types == null ? new ArrayList() : types);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.setDataArray(new ArrayList());
		}
	}
}
