/*
 * Declares WeighingHistory data access. It offers a unique lookup keyed by customer, two further
 * keys, weighing category, date and process business unit, and a report query over four keys, two
 * strings, a date span and a flag. Two updates, one for private persons and one for residents,
 * each take a client, customer and category with an old and a new date.
 */
package obvatia.dal.delivery;

import java.util.ArrayList;
import obvatia.bl.delivery.WeighingHistory;
import obvatia.dal.IPersistenceDelegate;
import java.sql.Date;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for WeighingHistory.
 */
public interface IPDWeighingHistory extends IPersistenceDelegate<WeighingHistory> {

	WeighingHistory getUnique(Transaction trans, long customerID, long id, long iD, long weighingCategoryID, Date newDate, long processBussinesUnitID) throws ServerArchipelException;

	ArrayList getWeightsForReport(Transaction trans, long id, long id2, long id3, long id4, String str, String str2, Date date, Date date2, boolean flag) throws ServerArchipelException;

	void updateWeighingHistoryForClientPrivatePerson(Transaction trans, long clientID, long iD, long customerID, long weighingCategoryID, Date dhDate, Date newDate) throws ServerArchipelException;

	void updateWeighingHistoryForClientResident(Transaction trans, long clientID, long iD, long customerID, long weighingCategoryID, Date dhDate, Date newDate) throws ServerArchipelException;
}
