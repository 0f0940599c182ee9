/*
 * Declares the persistence operations for DeliverySchemesPerStop records that go beyond the
 * generic ones inherited from IPersistenceDelegate. Every method takes the caller's Transaction
 * and reports failures as ServerArchipelException.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.DeliverySchemesPerStop;
import obvatia.dal.IPersistenceDelegate;
import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for DeliverySchemesPerStop.
 */
public interface IPDDeliverySchemesPerStop extends IPersistenceDelegate<DeliverySchemesPerStop> {

	/**
	 * Answers a yes/no existence question over the five given ids instead of loading a record.
	 */
	boolean existsRouteStops(Transaction trans, long id, long dayID, long deliverySchemeID, long deliveryPointID, long iD) throws ServerArchipelException;

	ArrayList geAllDeliverySchemePerRouteStop(Transaction trans, long iD) throws ServerArchipelException;

	/**
	 * Returns a raw ArrayList, so callers must cast each element. The two boolean flags are passed
	 * in together with the customer id as selection options.
	 */
	ArrayList geAllDeliverySchemePerStop(Transaction trans, long customerID, boolean active, boolean activeTodayAndFuture) throws ServerArchipelException;

	DeliverySchemesPerStop getDeliverySchemeRouteStopForCustomerRouteStopNr(Transaction trans, long customerID, long routeID, long dayId, int stopNr) throws ServerArchipelException;

	/**
	 * Declared to return the base PersistentObject type, so callers must cast the result to the
	 * concrete class they expect.
	 */
	PersistentObject getMaxFreqDeliverySchemePerStopForDay(Transaction trans, long id, int dayID, long routeStopID) throws ServerArchipelException;

	ArrayList getRouteStopsForCustomer(Transaction trans, long customerID, long iD, int dayOfWeek, long deliveryPointID, Date date) throws ServerArchipelException;

	/**
	 * Takes the whole DeliverySchemesPerStop object rather than an id.
	 */
	void removeOldStop(Transaction trans, DeliverySchemesPerStop dsps) throws ServerArchipelException;
}
