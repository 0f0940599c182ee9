/*
 * Turns one PackingNote into a list of nine cell values for a search table through
 * ITableRowHelper. The status column is resolved in the language given at construction, so every
 * row built by one instance uses the same language.
 */
package obvatia.bl.delivery;

import java.util.ArrayList;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.util.ITableRowHelper;

/**
 * The rows of the delivery note search: ID, note number, customer number, customer name,
 * department number, distribution point number, delivery date, status (in the session's
 * language), origin.
 */
public class DeliveryNoteSRCTableRowHelper implements ITableRowHelper {

	private final Language language;

	public DeliveryNoteSRCTableRowHelper(Language language) {
		this.language = language;
	}

	/**
	 * The object has to be a PackingNote, or the cast throws ClassCastException. A missing
	 * customer, department or distribution point gives a null cell rather than dropping the cell,
	 * so every row keeps nine entries in the fixed column order.
	 */
	public ArrayList mapObjectToRow(Object object) {
		PackingNote pn = (PackingNote) object;
		ArrayList row = new ArrayList();
		row.add(Long.valueOf(pn.getID()));
		row.add(Long.valueOf(pn.getNoteNumber()));
		row.add(pn.getCustomer() != null ? Long.valueOf(pn.getCustomer().getNumber()) : null);
		row.add(pn.getCustomer() != null ? pn.getCustomer().getName() : null);
		row.add(pn.getDepartment() != null ? Long.valueOf(pn.getDepartment().getNumber()) : null);
		row.add(pn.getDistributionPoint() != null ? Long.valueOf(pn.getDistributionPoint().getDistributionPointNumber()) : null);
		row.add(pn.getDeliveryDate());
		row.add(statusText(pn.getStatus(), language));
		row.add(Integer.valueOf(pn.getOrigin()));
		return row;
	}

	/**
	 * The status description in the language, else its default description.
	 */
	static String statusText(Status status, Language language) {
		// A null status gives a null cell instead of an exception.
		if (status == null) {
			return null;
		}
		// When the status has no description for the language, the status's own getDescription
		// text is used.
		DescriptionObject desc = status.getDescription(language);
		return desc != null ? desc.getDescription() : status.getDescription();
	}
}
