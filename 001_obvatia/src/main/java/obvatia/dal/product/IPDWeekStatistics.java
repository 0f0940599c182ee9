/*
 * Persistence delegate for WeekStatistics that fills statistics from a list of invoice headers. It
 * returns export data for a set of BU IDs and a bill-to range, either for one week or across a
 * range of weeks.
 */
package obvatia.dal.product;

import java.util.ArrayList;
import obvatia.bl.billing.DTOExportData;
import obvatia.bl.billing.WeekStatistics;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDWeekStatistics extends IPersistenceDelegate<WeekStatistics>
{
	DTOExportData getRecordsForExportWeekStatistics(Transaction trans, ArrayList allBuIDs, long minBillTo, long maxBillTo, int rWeek, int year) throws ServerArchipelException;

	void fillWeekStatistics(Transaction trans, ArrayList invoiceHeaders, boolean revenueInvoices) throws ServerArchipelException;

	/**
	 * The range is given as week and year pairs, so a span that crosses a year boundary passes two
	 * different years.
	 */
	DTOExportData getRecordsForExportWeekStatisticsPerWeek(Transaction trans, ArrayList allBuIDs, long minBillTo, long maxBillTo, int fromWeek, int fromYear, int toWeek, int toYear) throws ServerArchipelException;
}
