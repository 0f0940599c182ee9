/*
 * Declares the persistence operations for customer activities on top of the generic delegate
 * contract. They cover business-unit lookups that answer which processing, invoicing or internal
 * business unit applies to a customer, product, weighing category or other key, and cut-off date
 * reads and updates. They also include checks on invoicing state. Every method takes the caller's
 * Transaction first, so its reads and writes run inside that transaction. Every failure surfaces
 * as ServerArchipelException.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Binds the delegate's type parameter to CustomerActivities; the members below add
 * customer-specific queries to whatever that generic contract declares.
 */
public interface IPDCustomerActivities extends IPersistenceDelegate<CustomerActivities>
{
	// generated members
	public boolean areThereCustomerActivitiesNotInvoced(Transaction trans, long buId, Date date) throws ServerArchipelException;

	/**
	 * Returns a raw ArrayList, so the compiler checks no element type and callers must cast each
	 * element themselves.
	 */
	public ArrayList getAllActivitiesInvoicedByBU(Transaction trans, long customerID, long invBusinessUnitID) throws ServerArchipelException;
	/**
	 * Boolean is the boxed type, so a caller may pass null here; the signature alone does not say
	 * how null is treated.
	 */
	public ArrayList getAllActivitiesInvoicedByBU(Transaction trans, long customerID, long invBusinessUnitID, Boolean separateInvoice, long invoiceHeaderID) throws ServerArchipelException;

	/**
	 * The widest overload, adding activity and invoice-frequency filters plus a flag that selects
	 * ordering by cut-off date.
	 */
	public ArrayList getAllActivitiesInvoicedByBU(Transaction trans, long customerID, long invBusinessUnitID, Boolean separateInvoice, long activityID, long invoiceFrequencyID, boolean orderByCutOffDate) throws ServerArchipelException;

	public ArrayList getAllBUForGeneralPoolItem(Transaction trans, long customerID, long id, long businessUnitID) throws ServerArchipelException;

	public ArrayList<BusinessUnit> getAllInternalRelatedBU(Transaction trans, long id, long customerID) throws ServerArchipelException;

	public ArrayList<BusinessUnit> getAllProcessingBUForCustomerSoiledPLPC(Transaction trans, Date date, long customerID) throws ServerArchipelException;

	public PlantDepartment getCustProductPlantDepartForInternal(Transaction trans, long id, long customerID) throws ServerArchipelException;

	/**
	 * Unlike most list queries here, this one is typed, so elements come back as
	 * CustomerActivities without casts.
	 */
	public ArrayList<CustomerActivities> getCustomerActivitiesNotInvoced(Transaction trans, long buId, Date invoicePeriodCloseDate) throws ServerArchipelException;

	public CustomerActivities getCustomerActivityIncludeNotRelated(Transaction trans, long id) throws ServerArchipelException;

	/**
	 * Raw list whose element layout the signature does not fix; callers depend on the
	 * implementation for what each entry holds.
	 */
	public ArrayList getCutOffDateAndInvoicingBU(Transaction trans, long customerID) throws ServerArchipelException;

	public Date getCutOffDateForProduct(Transaction trans, long customerID, long productID) throws ServerArchipelException;

	public ArrayList getInternalAndInvBUForProduct(Transaction trans, long id, long productID, long processBusinessUnitID) throws ServerArchipelException;

	public BusinessUnit getInternalBUForProduct(Transaction trans, long customerID, long productID) throws ServerArchipelException;

	/**
	 * Same lookup as the two-key overload above, with the processing business unit added as a
	 * third key.
	 */
	public BusinessUnit getInternalBUForProduct(Transaction trans, long customerID, long productID, long processBusinessUnitID) throws ServerArchipelException;

	public BusinessUnit getInternalProcessBUForPWBProduct(Transaction trans, long customerID) throws ServerArchipelException;

	/**
	 * The long-returning lookups hand back identifiers rather than BusinessUnit objects, so
	 * callers load the unit separately when they need more than its key.
	 */
	public long getInvoiceBUForCustProduct(Transaction trans, long id, long productID, long processBusinessUnitID) throws ServerArchipelException;

	public long getInvoiceBUForCustomer(Transaction trans, long id) throws ServerArchipelException;

	public long getInvoiceBUForProduct(Transaction trans, long customerID, long productID) throws ServerArchipelException;

	public long getInvoicedBUForPrintQueueResidentialLabels(Transaction trans, long id, long processBusinessUnitID) throws ServerArchipelException;

	public Date getMaxCutOffDate(Transaction trans, long id) throws ServerArchipelException;

	/**
	 * Takes a raw list of packing note lines, so nothing at compile time ensures the elements are
	 * of the expected type.
	 */
	public Date getMinCutOffDateForPackingNote(Transaction trans, ArrayList allPackingNoteLines, long id) throws ServerArchipelException;

	/**
	 * Declared to return long rather than Date, and takes no key beyond the transaction.
	 */
	public long getMinimumCutOffDateForCurrentBusinessUnit(Transaction trans) throws ServerArchipelException;

	public long getPlantIDForProcessingBUForCustomer(Transaction trans, long customerID) throws ServerArchipelException;

	public long getPlantIDForProcessingBUForPLPC(Transaction trans, long plpcID) throws ServerArchipelException;

	public long getProcessBUForPLPC(Transaction trans, long plpcID) throws ServerArchipelException;

	public long getProcessBUForPWBProduct(Transaction trans, long customerID) throws ServerArchipelException;

	public long getProcessBUForProduct(Transaction trans, long customerID, long productID) throws ServerArchipelException;

	public long getProcessBUForWeighingCategory(Transaction trans, long customerID, long id) throws ServerArchipelException;

	public BusinessUnit getProcessingBUFOrWebLabelPrinter(Transaction trans, long plantID, long customerID) throws ServerArchipelException;

	public BusinessUnit getProductProcessingBUforInternal(Transaction trans, long customerID, long id) throws ServerArchipelException;

	/**
	 * One of the two mutators in this interface; it writes the given date for the activities of
	 * business unit buId within the caller's transaction.
	 */
	public void updateCutOffDateForCustomerActivities(Transaction trans, Date date, long buId) throws ServerArchipelException;

	/**
	 * Writes a new invoice frequency for the given id; like the other update, it returns nothing.
	 */
	public void updateInvoiceFrequencyForCustomer(Transaction trans, long id, long invoiceFrequencyID) throws ServerArchipelException;

	/**
	 * loadBusinessUnits lets callers skip loading related business units when they only need the
	 * activity records.
	 */
	public ArrayList<CustomerActivities> getAllCustomerActivities(Transaction trans, long customerID, long activityID, boolean loadBusinessUnits) throws ServerArchipelException;

	public long getInvoiceBUForWeighingCategory(Transaction trans, long customerID, long weighingCategoryID) throws ServerArchipelException;

	public BusinessUnit getInvoiceBusinessUnitForWeighingCategory(Transaction trans, long customerID) throws ServerArchipelException;

	/**
	 * Boolean checks here take the customer and both business-unit keys, so callers can branch
	 * without fetching rows.
	 */
	public boolean isAnyWeighingCategoryDefinedForCustomer(Transaction trans, long customerID, long processBusinessUnitID, long internalBusinessUnitID) throws ServerArchipelException;

	public boolean hasCustomerActivitiesProcessedAndInternal(Transaction trans, long customerID, long processBusinessUnitID, long internalBusinessUnitID) throws ServerArchipelException;

	/**
	 * True or false answer for whether the customer's invoicing business unit differs from the one
	 * passed in.
	 */
	public boolean isInvoicedByDifferentBU(Transaction trans, long customerID, long invoiceBusinessUnitID) throws ServerArchipelException;
}
