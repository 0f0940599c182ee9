/*
 * Extends the generic DeliveryHistory delegate with lookups, overloaded allocation queries, bulk
 * and per-route updates, and two methods taking a PlantProcess. Most parameters are bare long IDs
 * named id to id8, so the overloads differ only by the count and order of arguments, and calls
 * must follow each signature exactly.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.DeliveryHistory;
import obvatia.dal.IPersistenceDelegate;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for DeliveryHistory.
 */
public interface IPDDeliveryHistory extends IPersistenceDelegate<DeliveryHistory> {

	boolean existsDHForFinMethod(Transaction trans, long finMethodID) throws ServerArchipelException;

	/**
	 * Takes six long IDs with nothing else to tell them apart; their meaning is set only by
	 * position.
	 */
	DeliveryHistory findLastDelivery(Transaction trans, long id, long id2, long id3, long id4, long id5, long id6) throws ServerArchipelException;

	int getAverageAmount(Transaction trans, long distributionPointID, long id, long id2, long id3, int value) throws ServerArchipelException;

	/**
	 * Four overloads: (customerID, Date, languageID); four IDs then a Date; five IDs then a Date;
	 * and two IDs, a Date, three IDs and a boolean. A wrong count of longs may select a different
	 * overload.
	 */
	ArrayList getDeliveriesToAllocate(Transaction trans, long customerID, Date date, long languageID) throws ServerArchipelException;

	ArrayList getDeliveriesToAllocate(Transaction trans, long id, long id2, long id3, long id4, Date date) throws ServerArchipelException;

	ArrayList getDeliveriesToAllocate(Transaction trans, long id, long id2, long id3, long id4, long id5, Date date) throws ServerArchipelException;

	ArrayList getDeliveriesToAllocate(Transaction trans, long id, long id2, Date date, long id3, long id4, long id5, boolean flag) throws ServerArchipelException;

	/**
	 * Ten arguments ending in a short; the overload at the end of the interface adds a leading
	 * boolean.
	 */
	DeliveryHistory getUnique(Transaction trans, long id, long id2, long id3, long id4, long id5, long id6, Date date, long id7, long id8, short value) throws ServerArchipelException;

	/**
	 * The only method here declaring SQLException instead of ServerArchipelException, so callers
	 * must handle it differently.
	 */
	void processDeliveredQuantitiesPlannedData(Transaction trans, long plantId, long plantProcessId, long systemUserId) throws SQLException;

	void processRecalculateNormStockLevels(Transaction trans, PlantProcess plantprocess) throws ServerArchipelException;

	void processRecalculateStandardDeliveries(Transaction trans, PlantProcess plantprocess) throws ServerArchipelException;

	long updateBulkDeliveries(Transaction trans, long id, Date date, long id2, long id3, long id4, long id5) throws ServerArchipelException;

	/**
	 * Returns a list of Long values, the only typed list in this interface.
	 */
	ArrayList<Long> updateDeliveryHistoryForRouteStop(Transaction trans, long iD, Date destDate) throws ServerArchipelException;

	void updateForClientDeliveryNotesClientPrivatePerson(Transaction trans, long clientID, long iD, long customerID, Date dhDate, Date newDate) throws ServerArchipelException;

	void updateForClientDeliveryNotesClientResident(Transaction trans, long clientID, long iD, long customerID, Date dhDate, Date newDate) throws ServerArchipelException;

	void updateRellocatedDelivery(Transaction trans, DeliveryHistory dh) throws ServerArchipelException;

	void updateRellocatedDeliveryDepartment(Transaction trans, DeliveryHistory dh, boolean flag) throws ServerArchipelException;

	DeliveryHistory getUnique(Transaction trans, boolean flag, long id, long id2, long id3, long id4, long id5, long id6, Date date, long id7, long id8, short value) throws ServerArchipelException;
}
