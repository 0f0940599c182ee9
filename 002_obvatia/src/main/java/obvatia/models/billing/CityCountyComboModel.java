/*
 * Single-column combo model: every row shows the name of its CityCounty, and a missing row shows
 * nothing. The column argument is ignored.
 */
package obvatia.models.billing;

import obvatia.bl.billing.CityCounty;
import obvatia.swing.table.ABSPOTableModel;

/**
 * Combo box model of the cities and counties of the sales tax: the name.
 */
public class CityCountyComboModel extends ABSPOTableModel {

	public int getColumnCount() {
		return 1;
	}

	public Class getColumnClass(int column) {
		return String.class;
	}

	public Object getValueAt(int row, int column) {
		CityCounty cc = (CityCounty) getObjectAt(row);
		return cc == null ? null : cc.getName();
	}
}
