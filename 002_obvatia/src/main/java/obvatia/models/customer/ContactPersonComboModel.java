/*
 * Presents contact persons as two text columns for a combo box: column 0 is the contact person
 * number turned into text, and every other column is the name.
 */
package obvatia.models.customer;

import obvatia.bl.customer.ContactPerson;
import obvatia.swing.table.ABSPOTableModel;

/**
 * Combo box model of the contact persons of a customer: number and name.
 */
public class ContactPersonComboModel extends ABSPOTableModel {

	public int getColumnCount() {
		return 2;
	}

	public Class getColumnClass(int column) {
		return String.class;
	}

	public Object getValueAt(int row, int column) {
		ContactPerson cp = (ContactPerson) getObjectAt(row);
		if (cp == null) {
			return null;
		}
		return column == 0 ? String.valueOf(cp.getContactPersonNumber()) : cp.getName();
	}
}
