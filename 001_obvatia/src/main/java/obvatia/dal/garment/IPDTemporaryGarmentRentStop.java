package obvatia.dal.garment;

import java.sql.Date;
import obvatia.bl.garment.TemporaryGarmentRentStop;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of temporary garment rent stop.
 */
public interface IPDTemporaryGarmentRentStop extends IPersistenceDelegate<TemporaryGarmentRentStop> {

	/** Whether a rent stop of the customer covers the date. */
	boolean isDateInStopPeriod(Transaction trans, long customerID, Date date) throws ServerArchipelException;
}
