/*
 * Persistence contract for OutOfStockHistory, adding one query that returns a java.sql.Date for a
 * StockReservationPerGrade, shaped like getMaxAssignDate of IPDIssueHistory.
 */
package obvatia.dal.scan;

import java.sql.Date;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.scan.OutOfStockHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDOutOfStockHistory extends IPersistenceDelegate<OutOfStockHistory>
{
	Date getMaxOutOfStockDate(Transaction tr, StockReservationPerGrade stockReservationPerGrade) throws ServerArchipelException;
}
