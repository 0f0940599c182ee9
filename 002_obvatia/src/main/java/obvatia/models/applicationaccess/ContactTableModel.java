/*
 * Shows rows that are plain lists of values. getRowValue picks the list element whose index is the
 * column, and getValueAt passes it on unchanged, except in column 7, where the contact person
 * object is shown by its name. Headers and classes come from two parallel arrays, which must stay
 * the same length and in the same order as the list elements.
 */
package obvatia.models.applicationaccess;

import obvatia.bl.customer.ContactPerson;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

/**
 * The contact manager grid. Each row is an ArrayList as IApplicationAccessMgr.getDetailsContacts gives
 * it: contact ID, call number, new date, business unit, customer, contact person name, category, the
 * contact person (shown by name), created by, status, priority, follow-up date, follow-up by, contact
 * notes, follow-up notes, department, in progress date, close date, shown on the route list, attachment,
 * cause, resolution, in progress by, closed by, customer number, department number, phone and e-mail of
 * the contact person, stop ID.
 */
public class ContactTableModel extends ABSPOTableModel {

	/**
	 * Not written when the model is serialized. Every header is looked up in this bundle.
	 */
	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("ContactManager_Res");

	/**
	 * The position of a key is the index of the list element it heads, so the order must follow
	 * the layout of the row lists.
	 */
	private static final String[] COLUMN_KEYS = {"colContactID", "lblCallNumber_Text", "colNewDate", "colBusinessUnit",
			"lblCustomer_Text", "colContactPersonName", "lblCategory_Text", "lblContactPerson_Text", "colCreatedBy", "titleStatus_Text",
			"lblPriority", "Follow_up_Needed_at", "colFollowUpBy", "titleContactNotes_Text", "titleFollowUpNotes_Text",
			"lblDepartment_Text", "In_Progress_at", "Closed_at", "lblShowOnRouteList", "lblAttachment_Text", "lblContactCause",
			"lblContactResolution", "colInProgressBy", "colClosedBy", "colCustomerNumber", "colDepartmentNumber", "lblPhone_Text",
			"colEMail", "colStopID"};

	/**
	 * One class per key, in the same order, so the JTable picks a renderer for each list element.
	 */
	private static final Class[] COLUMN_CLASSES = {Long.class, Long.class, Date.class, String.class, String.class, String.class,
			String.class, String.class, String.class, Integer.class, Integer.class, Timestamp.class, String.class, String.class,
			String.class, String.class, Date.class, Date.class, Boolean.class, String.class, String.class, String.class, String.class,
			String.class, Long.class, Long.class, String.class, String.class, Long.class};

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
		Object value = getRowValue(row, column);
		// Column 7 is declared String, so the ContactPerson stored there is turned into its name.
		// Anything else in that column, null included, is returned as stored.
		if (column == 7 && value instanceof ContactPerson) {
			return ((ContactPerson) value).getName();
		}
		return value;
	}

	private Object getRowValue(int row, int column) {
		ArrayList values = (ArrayList) getObjectAt(row);
		// A missing row, a negative column or a list shorter than the column count gives null
		// instead of an exception. For example, a row list of 20 values shows empty cells in
		// columns 20 to 28.
		if (values == null || column < 0 || column >= values.size()) {
			return null;
		}
		return values.get(column);
	}
}
