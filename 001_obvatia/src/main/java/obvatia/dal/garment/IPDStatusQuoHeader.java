package obvatia.dal.garment;

import java.sql.Date;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of status quo header.
 */
public interface IPDStatusQuoHeader extends IPersistenceDelegate<StatusQuoHeader> {

	void existsStatusQuoForDate(Transaction trans, Object plant, Date date2, Object frequency, int sqType, long invoiceBUID, long processBUID) throws ServerArchipelException;

	void existsStatusQuoForDate(Transaction trans, Object plant, Date date2, Object frequency, int sqType, long invoiceBUID, long processBUID, long long7, long long8) throws ServerArchipelException;

	void getLastSQForSQType(Transaction trans, int value, checkInvoi[...]: -1L ]: -1L, Date date, Date date4, Object object) throws ServerArchipelException;

	void getLastSQForSQType(Transaction trans, int value, checkInvoi[...]: -1L ]: -1L, Date date, Date date4, useReferen[...]bined ]bined) throws ServerArchipelException;
}
