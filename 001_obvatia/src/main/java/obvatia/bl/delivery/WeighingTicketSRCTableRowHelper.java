/*
 * Turns a weighing ticket into one table row for the search screen, in a fixed column order. The
 * status column is translated through DeliveryNoteSRCTableRowHelper.statusText with the language
 * given at construction.
 */
package obvatia.bl.delivery;

import java.util.ArrayList;

import obvatia.bl.customer.Language;
import obvatia.util.ITableRowHelper;

/**
 * The rows of the weighing ticket search: ID, ticket number, customer number, customer name,
 * weighing date, delivery date, status (in the session's language), origin, soil ticket.
 */
public class WeighingTicketSRCTableRowHelper implements ITableRowHelper {

	/**
	 * Fixed at construction, so one helper renders all rows in one language.
	 */
	private final Language language;

	public WeighingTicketSRCTableRowHelper(Language language) {
		this.language = language;
	}

	/**
	 * Casts without a check, so anything other than a WeighingTicket throws ClassCastException,
	 * and null fails at getID; primitives are boxed so every cell is an object, and a ticket
	 * without a customer yields null in both customer columns.
	 */
	public ArrayList mapObjectToRow(Object object) {
		WeighingTicket wt = (WeighingTicket) object;
		ArrayList row = new ArrayList();
		row.add(Long.valueOf(wt.getID()));
		row.add(Integer.valueOf(wt.getTicketNumber()));
		row.add(wt.getCustomer() != null ? Long.valueOf(wt.getCustomer().getNumber()) : null);
		row.add(wt.getCustomer() != null ? wt.getCustomer().getName() : null);
		row.add(wt.getWeighingDate());
		row.add(wt.getDeliveryDate());
		row.add(DeliveryNoteSRCTableRowHelper.statusText(wt.getStatus(), language));
		row.add(Integer.valueOf(wt.getOrigin()));
		row.add(Boolean.valueOf(wt.isSoilTicket()));
		return row;
	}
}
