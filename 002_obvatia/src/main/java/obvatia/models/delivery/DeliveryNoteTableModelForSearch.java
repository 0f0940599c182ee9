/*
 * Supplies a table for delivery note search results, where each row is either a PackingNote or an
 * ArrayList row from a search container. getValueAt reads a list row by position and a note
 * through its getters, so both kinds fill the same eight columns in COLUMN_KEYS order.
 */
package obvatia.models.delivery;

import java.util.ArrayList;

import obvatia.bl.delivery.PackingNote;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Delivery notes found by the delivery note search field (the notes, or the rows of the server's search
 * container): number, customer number and name, department,
 * distribution point, delivery date, status and origin (the columns of DeliveryNoteSRCTableRowHelper).
 */
public class DeliveryNoteTableModelForSearch extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("ABSDeliveryNoteSearchField_Res");

	private static final String[] COLUMN_KEYS = {"colNoteNumber", "colCustomerNumber", "colCustomerName", "colDepartment", "colDistributionPoint", "colDeliveryDate", "colStatus", "colOrigin"};

	private static final Class[] COLUMN_CLASSES = {Long.class, Long.class, String.class, Long.class, Long.class, java.sql.Date.class, String.class, Integer.class};

	public int getColumnCount() {
		return COLUMN_KEYS.length;
	}

	public String getColumnName(int column) {
		return res.getString(COLUMN_KEYS[column]);
	}

	public Class getColumnClass(int column) {
		return COLUMN_CLASSES[column];
	}

	public Object getValueAt(int row, int column) {
		// Rows of both kinds can sit in the same model, so each row is checked for its kind on
		// every read.
		if (getObjectAt(row) instanceof ArrayList) {
			// a row of DeliveryMgr.getDeliveryNoteSRCDataContainer: element 0 the ID, column n in element n + 1
			ArrayList r = (ArrayList) getObjectAt(row);
			// Element 0 is skipped, so column 2 reads element 3. A list too short for the column
			// gives null; for example, a 3-element row gives null for column 2.
			return r.size() <= column + 1 ? null : r.get(column + 1);
		}
		// Any row that is not a list is cast to PackingNote.
		PackingNote o = (PackingNote) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			return Long.valueOf(o.getNoteNumber());
		case 1:
			// Customer, department, distribution point and status each give null when missing,
			// instead of failing.
			return o.getCustomer() == null ? null : Long.valueOf(o.getCustomer().getNumber());
		case 2:
			return o.getCustomer() == null ? null : o.getCustomer().getName();
		case 3:
			return o.getDepartment() == null ? null : Long.valueOf(o.getDepartment().getNumber());
		case 4:
			return o.getDistributionPoint() == null ? null : Long.valueOf(o.getDistributionPoint().getDistributionPointNumber());
		case 5:
			return o.getDeliveryDate();
		case 6:
			return o.getStatus() == null ? null : o.getStatus().getDescription();
		case 7:
			return Integer.valueOf(o.getOrigin());
		default:
			return null;
		}
	}
}
