/*
 * Turns one ClientDeliveryNote into a flat list of table cells with a fixed column count, adding
 * null wherever a batch, customer, client or business unit is missing.
 */
package obvatia.bl.pwb;

import java.util.ArrayList;

import obvatia.util.ITableRowHelper;

/**
 * The rows of the client delivery note search, in the order the search query reads them: ID, note
 * number, batch (year/week/number), customer name, client number, client name, name on the note,
 * creation date, closing date, delivery date, presort number, processing business unit code.
 */
public class ClientDelNoteSRCTableRowHelper implements ITableRowHelper {

	/**
	 * The argument must be a ClientDeliveryNote, or the cast throws ClassCastException; a null
	 * argument passes the cast but fails on the first getter.
	 */
	public ArrayList mapObjectToRow(Object object) {
		ClientDeliveryNote cdn = (ClientDeliveryNote) object;
		ArrayList row = new ArrayList();
		row.add(Long.valueOf(cdn.getID()));
		row.add(Long.valueOf(cdn.getNoteNumber()));
		Batch batch = cdn.getBatch();
		// Joins year, week and batch number with slashes, so week 7 and batch 3 give "Y/7/3" for
		// year Y; a missing batch yields a null cell, not an empty text.
		row.add(batch != null ? batch.getYear() + "/" + batch.getWeek() + "/" + batch.getBatchNumber() : null);
		row.add(cdn.getCustomer() != null ? cdn.getCustomer().getName() : null);
		// The number is boxed to Long, and both client cells are null when there is no client, so
		// the columns after them keep their places.
		row.add(cdn.getClient() != null ? Long.valueOf(cdn.getClient().getClientNumber()) : null);
		row.add(cdn.getClient() != null ? cdn.getClient().getName() : null);
		row.add(cdn.getName());
		row.add(cdn.getCreationDate());
		row.add(cdn.getClosingDate());
		row.add(cdn.getDeliveryDate());
		row.add(cdn.getPresortNumber());
		row.add(cdn.getProcessBU() != null ? cdn.getProcessBU().getCode() : null);
		return row;
	}
}
