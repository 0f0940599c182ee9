/*
 * Turns one Batch into a row for the batch search table, for the ITableRowHelper contract. The
 * language and the batch-code setting are fixed at construction and used for every row. Passing
 * any object other than a Batch makes the cast throw ClassCastException.
 */
package obvatia.bl.pwb;

import java.util.ArrayList;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.util.ITableRowHelper;

/**
 * The rows of the batch search: ID, the batch code (BATCHCODEUSAGE 1) or year/week/number, batch
 * date, the day (its description in the session's language, else its number), customer number,
 * customer name, origin, status, number of client delivery notes, batch colour, closing date.
 */
public class BatchSRCTableRowHelper implements ITableRowHelper {

	private final Language language;
	private final int batchCodeUsage;

	public BatchSRCTableRowHelper(Language language, int batchCodeUsage) {
		this.language = language;
		this.batchCodeUsage = batchCodeUsage;
	}

	public ArrayList mapObjectToRow(Object object) {
		Batch batch = (Batch) object;
		ArrayList row = new ArrayList();
		row.add(Long.valueOf(batch.getID()));
		// One cell is added in both branches, which keeps every later column at the same index.
		// Under setting 1 the code goes in as stored, possibly null, without the number fallback
		// that getBatchProductionCode uses. Otherwise year 7, week 12 and number 301 give
		// "7/12/301".
		if (batchCodeUsage == 1) {
			row.add(batch.getBatchCode());
		} else {
			row.add(batch.getYear() + "/" + batch.getWeek() + "/" + batch.getBatchNumber());
		}
		row.add(batch.getBatchDate());
		if (batch.getDay() != null) {
			DescriptionObject dayDescription = batch.getDay().getDescription(language);
			row.add(dayDescription != null ? dayDescription.getDescription() : String.valueOf(batch.getDay().getDayNumber()));
		} else {
			row.add(null);
		}
		// A null customer still adds two null cells, so every row has the same length.
		row.add(batch.getCustomer() != null ? Long.valueOf(batch.getCustomer().getNumber()) : null);
		row.add(batch.getCustomer() != null ? batch.getCustomer().getName() : null);
		row.add(Integer.valueOf(batch.getOrigin()));
		row.add(Integer.valueOf(batch.getStatus()));
		row.add(Integer.valueOf(batch.getCountDelNote()));
		row.add(batch.getBatchColor() != null ? batch.getBatchColor().getDescription() : null);
		row.add(batch.getClosingDate());
		return row;
	}
}
