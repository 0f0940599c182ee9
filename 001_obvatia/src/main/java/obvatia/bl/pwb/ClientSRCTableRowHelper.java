/*
 * Turns one Client into the cell values of a client search row, reading plain getters and leaving
 * a cell null where the room, its department or the customer is missing.
 */
package obvatia.bl.pwb;

import java.util.ArrayList;

import obvatia.util.ITableRowHelper;

/**
 * The rows of the client search: ID, then client number, search name, full name, admin number,
 * room number, department number of the room, customer number (the search field shows the
 * customer number first).
 */
public class ClientSRCTableRowHelper implements ITableRowHelper {

	public ArrayList mapObjectToRow(Object object) {
		// Any object that is not a Client fails here with ClassCastException.
		Client client = (Client) object;
		ArrayList row = new ArrayList();
		row.add(Long.valueOf(client.getID()));
		row.add(Long.valueOf(client.getClientNumber()));
		row.add(client.getSearchName());
		row.add(client.getName());
		row.add(client.getAdminNumber());
		DepartmentRoom room = (client instanceof ClientResident) ? ((ClientResident) client).getDepartmentRoom() : null;
		row.add(room != null ? room.getRoomNumber() : null);
		// Null unless both a room and its department exist, so a room with no department still
		// fills the room number cell.
		row.add(room != null && room.getDepartment() != null ? Long.valueOf(room.getDepartment().getNumber()) : null);
		row.add(client.getCustomer() != null ? Long.valueOf(client.getCustomer().getNumber()) : null);
		return row;
	}
}
