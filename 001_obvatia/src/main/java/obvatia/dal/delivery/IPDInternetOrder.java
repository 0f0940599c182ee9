/*
 * Declares the persistence operations for InternetOrder headers and their InternetOrderLine
 * children. Lines are written against a header id through createLine or createOrStoreLine, and
 * headers are read by distribution point, customer or stock count schedule. Batch calls generate
 * orders over a list of dates or delete data per customer. Every call takes the caller's
 * Transaction, so a header and its lines can be written as one unit, and failures surface as
 * ServerArchipelException.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.LALogFile;

import obvatia.bl.delivery.InternetOrder;
import obvatia.dal.IPersistenceDelegate;
import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.InternetOrderLine;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for InternetOrder.
 */
public interface IPDInternetOrder extends IPersistenceDelegate<InternetOrder> {

	/**
	 * Returns a raw ArrayList whose element type is not declared. It takes both a source and a
	 * destination finishing method id, along with the distribution point, product and size ids.
	 */
	ArrayList changeFinishingMethod(Transaction trans, long dipID, long productID, long sizeID, long sourceFinMethID, long destinationFinMethID, long sizeStarID) throws ServerArchipelException;

	void createLine(Transaction trans, long headerID, InternetOrderLine ioline) throws ServerArchipelException;

	/**
	 * The createOperation flag chooses between creating and storing the line through one entry
	 * point. Unlike createLine, which returns nothing, this method hands a long back to the
	 * caller.
	 */
	long createOrStoreLine(Transaction trans, long headerID, InternetOrderLine line, boolean createOperation) throws ServerArchipelException;

	void deleteNotProcessedForDistrPoint(Transaction trans, long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	void deleteObsoleteData(Transaction trans,long customerID) throws ServerArchipelException;

	void emailFutureDeliveryQty(Transaction trans, long distributionPointID) throws ServerArchipelException;

	/**
	 * Takes a list of dates, so one call covers several dates for the customer. The language, web
	 * user, department range and report run ids are all passed in the same call.
	 */
	void generateInternetOrders(Transaction trans, ArrayList<Date> dates, long customerID, long stockCountScheduleID, long languageID1, long languageID2, long webUserID, long fromDepartmentNo, long toDepartmentNo, long reportRunID) throws ServerArchipelException;

	ArrayList<InternetOrder> getCollectionForSCS(final Transaction trans, Date date, long stockCountScheduleID, long webUserID) throws ServerArchipelException;

	InternetOrder getInternetOrder(Transaction trans, long distributionPoint, long orderdate) throws ServerArchipelException;

	InternetOrderLine getInternetOrderLine(Transaction trans, long internetOrderID, long productID, long sizeID, long finMethodID) throws ServerArchipelException;

	ArrayList<InternetOrder> getNotProcessedForCustomer(Transaction trans, long customerID, long webUserID, boolean newWeb, Date date) throws ServerArchipelException;

	ArrayList<InternetOrder> getNotProcessedForDistrPoint(Transaction trans, long dipID) throws ServerArchipelException;

	void processImportStockCountTransaction(Transaction trans, UniqueItem uniqueItem, DistributionPoint dp, Date countDate, String productCode, String sizeCode) throws ServerArchipelException;

	/**
	 * Takes an int amount together with the ids and a delivery date, and returns an int.
	 */
	int returnStdAmount(Transaction trans, long sdlID, java.sql.Date delDate, long custID, long depID, int amount) throws ServerArchipelException;

	/**
	 * Returns nothing, so besides the Transaction, the LALogFile argument is the only parameter
	 * through which this call can pass results back.
	 */
	void getProcessedOrdersForCustomer(Transaction trans, long customerID, LALogFile logFile) throws ServerArchipelException;

	/**
	 * Untyped counterpart of getCollectionForSCS. It selects by customer id instead of stock count
	 * schedule and returns a raw ArrayList.
	 */
	ArrayList getCollection(final Transaction trans, Date date, long customer_ID, long webUserID) throws ServerArchipelException;
}
