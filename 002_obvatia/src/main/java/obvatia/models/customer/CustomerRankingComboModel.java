/*
 * Shows customer rankings in a single-column combo box, returning each row's ranking as its text
 * and null for a row with no object.
 */
package obvatia.models.customer;

import obvatia.bl.customer.CustomerRanking;
import obvatia.swing.table.ABSPOTableModel;

/**
 * Combo box model of the customer rankings: the ranking.
 */
public class CustomerRankingComboModel extends ABSPOTableModel {

	public int getColumnCount() {
		return 1;
	}

	public Class getColumnClass(int column) {
		return String.class;
	}

	public Object getValueAt(int row, int column) {
		CustomerRanking cr = (CustomerRanking) getObjectAt(row);
		return cr == null ? null : cr.getRanking();
	}
}
