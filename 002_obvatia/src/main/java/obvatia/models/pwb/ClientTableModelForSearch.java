/*
 * Serves the client search list from two kinds of rows: Client objects, read field by field, or
 * prepared ArrayList rows whose values are taken as they stand. For a Client, the room number and
 * department depend on the subtype, resident or private person. getDepartment resolves the
 * department through the room for a resident or through the distribution point for a private
 * person.
 */
package obvatia.models.pwb;

import java.util.ArrayList;

import obvatia.bl.customer.Department;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Clients found by the client search field (as IPWBMgr.getAllClientsForSearchField loads them, or the
 * rows of PWBMgr.getClientSRCDataContainer): number, search name, name, admin number, room number,
 * department (of the room of a resident, of the distribution point of a private person) and customer
 * number.
 */
public class ClientTableModelForSearch extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("Client_Res");

	private static final String[] COLUMN_KEYS = {"Number", "Search_Name", "Full_Name", "Admin_Number", "Room_Number", "colDepartment", "Customer"};

	/**
	 * Index-aligned with COLUMN_KEYS: the room number is text, while the department and customer
	 * columns show their numbers as Long.
	 */
	private static final Class[] COLUMN_CLASSES = {Long.class, String.class, String.class, String.class, String.class, Long.class, Long.class};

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
		if (getObjectAt(row) instanceof ArrayList) {
			// a row of PWBMgr.getClientSRCDataContainer: element 0 the ID, column n in element n + 1
			ArrayList r = (ArrayList) getObjectAt(row);
			// Guards short rows: with four elements, column 3 would read element 4, and since 4 <=
			// 4 the code returns null instead of reading past the end.
			return r.size() <= column + 1 ? null : r.get(column + 1);
		}
		Client o = (Client) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			return Long.valueOf(o.getClientNumber());
		case 1:
			return o.getSearchName();
		case 2:
			return o.getName();
		case 3:
			return o.getAdminNumber();
		case 4:
			// Only residents have a room; other clients, and residents without a room, show no
			// room number.
			if (o instanceof ClientResident && ((ClientResident) o).getDepartmentRoom() != null) {
				return ((ClientResident) o).getDepartmentRoom().getRoomNumber();
			}
			return null;
		case 5:
			Department department = getDepartment(o);
			// Null when the client type has no department link or the link is empty.
			return department == null ? null : Long.valueOf(department.getNumber());
		case 6:
			return o.getCustomer() == null ? null : Long.valueOf(o.getCustomer().getNumber());
		default:
			return null;
		}
	}

	/**
	 * Returns the department through the room for a resident and through the distribution point
	 * for a private person; any other client type, or a missing link, gives null.
	 */
	private static Department getDepartment(Client o) {
		if (o instanceof ClientResident) {
			ClientResident cr = (ClientResident) o;
			return cr.getDepartmentRoom() == null ? null : cr.getDepartmentRoom().getDepartment();
		}
		if (o instanceof ClientPrivatePerson) {
			ClientPrivatePerson cpp = (ClientPrivatePerson) o;
			return cpp.getDistributionPoint() == null ? null : cpp.getDistributionPoint().getDepartment();
		}
		return null;
	}
}
