/*
 * Declares the data access contract for StockCountScheduleDist rows. Unlike the sibling interfaces
 * here, it builds on the sequenced IPDPOSequence rather than on IPersistenceDelegate. Every lookup
 * runs inside the caller's Transaction and reports failure as ServerArchipelException.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.StockCountScheduleDist;
import obvatia.dal.IPDPOSequence;
import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.InternetOrder;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for StockCountScheduleDist.
 */
public interface IPDStockCountScheduleDist extends IPDPOSequence<StockCountScheduleDist> {

	ArrayList<DistributionPoint> getConsumptionPointsForSpecificStockCountSchedule(Transaction trans, long stockCountSchedID) throws ServerArchipelException;

	ArrayList<Day> getCountingDaysForDistribuionPoint(Transaction trans, long distribPointID) throws ServerArchipelException;

	Date getDeliveryDateVarManualDetermination(Transaction trans, DistributionPoint dp, Date countDate) throws ServerArchipelException;

	/**
	 * Returns an int, not a Date like the other two delivery-date methods, and takes a customer, a
	 * day and a distribution point key.
	 */
	int getDeliveryDayDetermination(Transaction trans, long custID, long dayID, long distribuionPointID) throws ServerArchipelException;

	Date getDeliveryVarAutomaticalDetermination(Transaction trans, long customerID, InternetOrder iorder, int typeOfMerchandise) throws ServerArchipelException;

	/**
	 * The result is a raw ArrayList, so nothing in the signature fixes what each element is, and
	 * callers must cast.
	 */
	ArrayList isDepartmentPackedOnDay_IsStockCountFound(Transaction trans, long distribPoint_id, long day_id, java.sql.Date productionDate) throws ServerArchipelException;

	/**
	 * Returns the typed rows under one parent key.
	 */
	ArrayList<StockCountScheduleDist> loadAll(Transaction trans, long parentID) throws ServerArchipelException;

}
