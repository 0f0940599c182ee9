/*
 * Feeds a two-column combo box from the rows of the base table model, each row read as a
 * DeliveryPoint.
 */
package obvatia.models.customer;

import obvatia.bl.customer.DeliveryPoint;
import obvatia.swing.table.ABSPOTableModel;

/**
 * Combo box model of the delivery points of a customer: code and description.
 */
public class DeliveryPointComboModel extends ABSPOTableModel {

	public int getColumnCount() {
		return 2;
	}

	public Class getColumnClass(int column) {
		return String.class;
	}

	public Object getValueAt(int row, int column) {
		DeliveryPoint dp = (DeliveryPoint) getObjectAt(row);
		if (dp == null) {
			return null;
		}
		// Column 0 gives the code; every other index, not only 1, gives the description.
		return column == 0 ? dp.getCode() : dp.getDescription();
	}
}
