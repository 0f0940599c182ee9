/*
 * Declares StatusQuoHeader persistence. It checks whether a status quo exists for a plant, date,
 * frequency, type and business units, and fetches the last header of a type within a date range.
 */
package obvatia.dal.garment;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.plant.Plant;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of status quo header.
 */
public interface IPDStatusQuoHeader extends IPersistenceDelegate<StatusQuoHeader> {

	long existsStatusQuoForDate(Transaction trans, Plant plant, Date date, int frequency, int sqType, long invoiceBUID, long processBUID) throws ServerArchipelException;

	/**
	 * Adds sqSubType and an alternative sub-type to the seven-argument check; both overloads
	 * return a long rather than a boolean.
	 */
	long existsStatusQuoForDate(Transaction trans, Plant plant, Date date, int frequency, int sqType, long invoiceBUID, long processBUID, long sqSubType, long sqSubTypeAlternative) throws ServerArchipelException;

	/**
	 * Sub-types come as a raw ArrayList together with startDate and endDate.
	 */
	StatusQuoHeader getLastSQForSQType(Transaction trans, int sqType, long invoiceBUID, Date startDate, Date endDate, ArrayList sqSubTypes) throws ServerArchipelException;
}
