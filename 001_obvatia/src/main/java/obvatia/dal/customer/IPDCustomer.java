/*
 * Declares the persistence contract for Customer objects on top of IPersistenceDelegate. It covers
 * lookups by customer ID, customer number or a related record, existence checks, and minimum and
 * maximum customer searches over business units and ranges. It also covers selections for
 * invoicing and printing, loaders, and narrow column updates. Nearly every method takes the
 * caller's Transaction as its first argument and reports failure as ServerArchipelException.
 * Results come back as single objects, primitive values, typed lists, or raw ArrayLists whose
 * elements callers must cast.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDetailsTableRowHelper;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.callback.CallbackObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.dto.delivery.DTORoute;
import obvatia.dto.la.LACustomerDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

public interface IPDCustomer extends IPersistenceDelegate<Customer>
{
	// generated members
	public void addCustomerSpecialPriceList(Transaction trans, long customerID) throws ServerArchipelException;

	public boolean areLockersLinkedToSubCustomer(Transaction trans, long subCustomerID) throws ServerArchipelException;

	/**
	 * Returns nothing, so a caller learns of a failed copy only through ServerArchipelException.
	 * The two day IDs are plain longs, so swapping fromDayID and toDayID still compiles.
	 */
	public void copyDeliveryDay(Transaction trans, long customerID, long fromDayID, long toDayID) throws ServerArchipelException;

	public int countMoveToCostCentersForCustomerWebUserCount(Transaction trans, long customerID, long webUserID) throws ServerArchipelException;

	public void createCogPriceListPerCustomer(Transaction trans, long customerID) throws ServerArchipelException;

	/**
	 * Takes just one day ID, matching the fromDayID side of copyDeliveryDay.
	 */
	public void deleteDeliveryDay(Transaction trans, long customerID, long fromDayID) throws ServerArchipelException;

	/**
	 * Answers one boolean for five customer-related IDs, all of type long. The compiler cannot
	 * catch arguments passed in the wrong order, so callers must follow the parameter order
	 * exactly.
	 */
	public boolean existCOGItemsInCirculation(Transaction trans, long customerID, long debtorID, long masterAccountID, long commonCustomerID, long otherCustomerID) throws ServerArchipelException;

	/**
	 * Despite the exists prefix, returns ArrayList<DTOCodeDesc> rather than a boolean, so callers
	 * examine a list instead of testing a flag.
	 */
	public ArrayList<DTOCodeDesc> existsConnectedDeliveryPointsForSubCustomer(Transaction trans, long subCustomerID) throws ServerArchipelException;

	/**
	 * Keyed by an address ID named prevAddressID rather than by a customer ID.
	 */
	public boolean existsCustomerWithAddress(Transaction trans, long prevAddressID) throws ServerArchipelException;

	public boolean existsCustomersForBUPerUserGroup(Transaction trans, long customer_id) throws ServerArchipelException;

	/**
	 * Besides the debtor ID, takes an onlyActiveDeliveryCust flag and a java.sql.Date named
	 * dateInactive.
	 */
	public boolean existsCustomersForDebtor(Transaction trans, long debtor_id, boolean onlyActiveDeliveryCust, Date dateInactive) throws ServerArchipelException;

	public boolean existsCustomersForLockerMainCustomer(Transaction trans, long customerID) throws ServerArchipelException;

	public boolean existsCustomersForLockerSubCustomer(Transaction trans, long mainCustomerID, long subCustomerID) throws ServerArchipelException;

	/**
	 * Another exists method that returns a raw ArrayList rather than a boolean, so its elements
	 * need casting.
	 */
	public ArrayList existsCustomersForMasterAccount(Transaction trans, long masterAccountID) throws ServerArchipelException;

	public boolean existsInvBUForCustButNotDebtor(Transaction trans, long customerID, long debtorID) throws ServerArchipelException;

	public boolean existsPLPCForCustWithAutomaticSalesON(Transaction trans, long customerID) throws ServerArchipelException;

	public ArrayList existsRoutesForLockerMainCustomer(Transaction trans, long mainCustomerID) throws ServerArchipelException;

	/**
	 * Overloads the method above with a routeID; both forms return a raw ArrayList.
	 */
	public ArrayList existsRoutesForLockerMainCustomer(Transaction trans, long mainCustomerID, long routeID) throws ServerArchipelException;

	public ArrayList existsRoutesForLockerSubCustomer(Transaction trans, long subCustomerID) throws ServerArchipelException;

	/**
	 * Mirrors the main-customer pair above: an overload that adds a routeID, with both forms
	 * returning raw lists.
	 */
	public ArrayList existsRoutesForLockerSubCustomer(Transaction trans, long subCustomerID, long routeID) throws ServerArchipelException;

	/**
	 * The lookup at the main customer is keyed by a subCustomerID. It also takes a
	 * deliveryPointID, which findRouteAtSubCustomer lacks.
	 */
	public DTORoute findRouteAtMainCustomer(Transaction trans, long subCustomerID, long routeID, long deliveryPointID) throws ServerArchipelException;

	/**
	 * Keyed by a mainCustomerID and a routeID, the mirror of findRouteAtMainCustomer without a
	 * delivery point.
	 */
	public DTORoute findRouteAtSubCustomer(Transaction trans, long mainCustomerID, long routeID) throws ServerArchipelException;

	/**
	 * The address type is chosen by a free String, which the compiler does not check.
	 */
	public Address getAddressForCustomer(Transaction trans, long customerID, String addressType) throws ServerArchipelException;

	/**
	 * Selects by a java.sql.Date, a businessUnitID, a minCustomerNumber to maxCustomerNumber
	 * range, a plantID and an alsoIncidentalStops flag, and returns a raw ArrayList.
	 */
	public ArrayList getAllActiveCustomersProcessedByBU(Transaction trans, Date deliveryDate, long businessUnitID, long minCustomerNumber, long maxCustomerNumber, long plantID, boolean alsoIncidentalStops) throws ServerArchipelException;

	/**
	 * Unlike the method above, returns ArrayList<Customer>, and bounds depot codes as Strings and
	 * route numbers as ints.
	 */
	public ArrayList<Customer> getAllActiveCustomersProcessedByBUHavingDVAndNotHavingRSID(Transaction trans, Date deliveryDate, long plantID, long businessUnitID, String minDepotCode, String maxDepotCode, int minRouteNumber, int maxRouteNumber) throws ServerArchipelException;

	public ArrayList getAllCustomersForAverageCalcDelStd(Transaction trans, long plantID) throws ServerArchipelException;

	/**
	 * Takes a java.sql.Date and a Language object and returns a raw ArrayList;
	 * updateCustomerForPosExport further down works on a single custID.
	 */
	public ArrayList getAllCustomersForPosExport(Transaction trans, Date cDate, Language lang) throws ServerArchipelException;

	/**
	 * Takes two business-unit IDs, processBUID and invoiceBUID. Both are plain longs, so the
	 * compiler will not keep them apart.
	 */
	public ArrayList getAllCustomersProcessedAndInvoicedByBU(Transaction trans, long processBUID, long invoiceBUID) throws ServerArchipelException;

	/**
	 * Takes only the Transaction and returns a raw ArrayList.
	 */
	public ArrayList getAllDebtors(Transaction trans) throws ServerArchipelException;

	/**
	 * Takes the same arguments as loadDeliveryDays further down: a customerID and an int
	 * typeOfMerchandise.
	 */
	public ArrayList getAllDeliveryDays(Transaction trans, long customerID, int typeOfMerchandise) throws ServerArchipelException;

	/**
	 * Returns ArrayList<Customer>, filtered by plantID, an int documentType and two booleans.
	 */
	public ArrayList<Customer> getAllPayByCustomers(Transaction trans, long plantID, int documentType, boolean directInvoice, boolean sendEmail) throws ServerArchipelException;

	/**
	 * Takes a CallbackObject ahead of the Transaction, as the getCollectionForSearchField
	 * overloads do.
	 */
	public ArrayList getAllPayByCustomersForSearchField(CallbackObject pl, Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	public long getBillToCustomerID(Transaction trans, long delToCustomerID) throws ServerArchipelException;

	public long getBulkDeliveryDepartment(Transaction trans, long customerID) throws ServerArchipelException;

	public boolean getCleanReturnFreeOfCharge(Transaction trans, long customerID) throws ServerArchipelException;

	/**
	 * Returns ArrayList<Customer> for a long minNumber to maxNumber range.
	 */
	public ArrayList<Customer> getCollectionByCustomerNumberRange(Transaction trans, long minNumber, long maxNumber) throws ServerArchipelException;

	public ArrayList getCollectionForCombo(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Three overloads share the first five parameters; this one ends with a String visibleColumns.
	 */
	public ArrayList getCollectionForSearchField(CallbackObject pl, Transaction trans, SelectionCriteria sc, boolean onlyDebtors, boolean alsoNotExisting, String visibleColumns) throws ServerArchipelException;

	/**
	 * Same as the overload above, plus a raw ArrayList allowedGarmentInsurances.
	 */
	public ArrayList getCollectionForSearchField(CallbackObject pl, Transaction trans, SelectionCriteria sc, boolean onlyDebtors, boolean alsoNotExisting, String visibleColumns, ArrayList allowedGarmentInsurances) throws ServerArchipelException;

	/**
	 * Replaces visibleColumns with two booleans. A seven-argument call with four trailing booleans
	 * resolves here, while one whose sixth argument is a String goes to one of the overloads
	 * above.
	 */
	public ArrayList getCollectionForSearchField(CallbackObject pl, Transaction trans, SelectionCriteria sc, boolean onlyDebtors, boolean alsoNotExisting, boolean haveSoilWCateg, boolean haveCleanWCateg) throws ServerArchipelException;

	public int getCountCustomerCostSpecificationForActive(Transaction trans, long customerID, long customerCostSpecificationID) throws ServerArchipelException;

	/**
	 * Takes the same customerID and customerCostSpecificationID as the ForActive count above and
	 * likewise returns an int.
	 */
	public int getCountCustomerCostSpecificationForPLPC(Transaction trans, long customerID, long customerCostSpecificationID) throws ServerArchipelException;

	/**
	 * The only method here with the Transaction after another argument. A call written by analogy
	 * with its neighbours, Transaction first, will not compile.
	 */
	public long getCountryIDForCustomerID(long customerID, Transaction trans) throws ServerArchipelException;

	/**
	 * Takes no Transaction and is keyed by a customer number, not an ID.
	 */
	public String getCsvFileSeparatorByCustomerNo(long customernumber) throws ServerArchipelException;

	/**
	 * Takes an int type next to the id and returns an int.
	 */
	public int getCustForEDIFAKTOIO(Transaction trans, long id, int type) throws ServerArchipelException;

	public int getCustomerContractType(Transaction trans, long id) throws ServerArchipelException;

	public Currency getCustomerCurrency(Transaction trans, long customer_id) throws ServerArchipelException;

	/**
	 * Returns a whole BusinessUnit object for custID; getCustomerDefaultBusinessUnitID below takes
	 * the same arguments and returns a long.
	 */
	public BusinessUnit getCustomerDefalutBU(Transaction trans, long custID) throws ServerArchipelException;

	public long getCustomerDefaultBusinessUnitID(Transaction trans, long custID) throws ServerArchipelException;

	public InvoiceFrequency getCustomerDefaultFrequency(Transaction trans, long custID) throws ServerArchipelException;

	public Customer getCustomerDetailsForUniqueItem(Transaction trans, long id) throws ServerArchipelException;

	/**
	 * Takes an exceptThisID alongside the crmNo String and returns a DTONumber rather than a
	 * Customer.
	 */
	public DTONumber getCustomerForCrmNumber(Transaction trans, long exceptThisID, String crmNo) throws ServerArchipelException;

	public Customer getCustomerForDeliveryPoint(Transaction trans, long deliveryPointID) throws ServerArchipelException;

	/**
	 * Returns a PersistentObject, not a Customer, so callers cast to the concrete type they
	 * expect.
	 */
	public PersistentObject getCustomerForDistributionPoint(Transaction trans, long id) throws ServerArchipelException;

	/**
	 * The only lookup keyed by a customer name String. It also takes an ABSResourceBundle and a
	 * forIssueBagContents flag.
	 */
	public Customer getCustomerForLCTTransaction(Transaction trans, String customerName, ABSResourceBundle res, boolean forIssueBagContents) throws ServerArchipelException;

	public Customer getCustomerInfo(Transaction trans, long id) throws ServerArchipelException;

	/**
	 * Keyed by customer number, whereas getCustomerInfo above is keyed by ID. Both are plain
	 * longs, so passing one for the other compiles.
	 */
	public Customer getCustomerInfoByNumber(Transaction trans, long customerNumber) throws ServerArchipelException;

	public Customer getCustomerInfoForActive(Transaction trans, long customerID) throws ServerArchipelException;

	/**
	 * Both this and getCustomerInfoForCFD below return a raw ArrayList for one customer rather
	 * than a Customer.
	 */
	public ArrayList getCustomerInfoForAspect4(Transaction trans, long customerID) throws ServerArchipelException;

	public ArrayList getCustomerInfoForCFD(Transaction trans, long id) throws ServerArchipelException;

	public PersistentObject getCustomerInfoForCostCenter(Transaction trans, long id) throws ServerArchipelException;

	public Customer getCustomerInfoMasterAcc(Transaction trans, long custID) throws ServerArchipelException;

	/**
	 * Its parameter is named customerNumber, whereas getCustomerLanguageCode below takes a
	 * customerID and returns a String instead of a Language.
	 */
	public Language getCustomerLanguage(Transaction trans, long customerNumber) throws ServerArchipelException;

	public String getCustomerLanguageCode(Transaction trans, long customerID) throws ServerArchipelException;

	/**
	 * One of three minimal-info lookups, alongside the PDA and WO variants below, all with the
	 * same (trans, id) signature.
	 */
	public Customer getCustomerMinimalInfo(Transaction trans, long id) throws ServerArchipelException;

	public Customer getCustomerMinimalInfoForPDA(Transaction trans, long id) throws ServerArchipelException;

	public Customer getCustomerMinimalInfoForWO(Transaction trans, long id) throws ServerArchipelException;

	public long getCustomerNumberById(Transaction trans, long customerID) throws ServerArchipelException;

	public long getCustomerPlantID(Transaction trans, long custID) throws ServerArchipelException;

	public Customer getCustomerRelatedInfo(Transaction trans, long id) throws ServerArchipelException;

	/**
	 * Overloads the method above with a loadMinimalInfo flag.
	 */
	public Customer getCustomerRelatedInfo(Transaction trans, long id, boolean loadMinimalInfo) throws ServerArchipelException;

	public int getCustomerRelatedValue(Transaction trans, long id) throws ServerArchipelException;

	public boolean getCustomerReturnCleanPerPLPC(Transaction trans, long plpcID) throws ServerArchipelException;

	public int getCustomerSortingPriority(Transaction trans, long customerID) throws ServerArchipelException;

	public int getCustomerSplitInvoices(Transaction trans, long customerID) throws ServerArchipelException;

	/**
	 * Takes the candidate customers as a raw ArrayList and returns another raw ArrayList, so
	 * element types are checked only at run time through casts.
	 */
	public ArrayList getCustomersForClientExcessAmountInvoice(Transaction trans, ArrayList customers) throws ServerArchipelException;

	public ArrayList getCustomersForNewSortSession(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	public ArrayList getCustomersPerSicCode(Transaction trans, long sicCodeID) throws ServerArchipelException;

	/**
	 * Cluster-based selection with 11 parameters, seven of them booleans. It has no frequency, no
	 * customer number range and no excludeCustomersInCluster flag. The booleans are positional, so
	 * swapping two compiles silently.
	 */
	public ArrayList getCustomersToInvoice(Transaction trans, long clusterID, boolean onlyConsolidated, ArrayList allowedCustomerRentPeriods, BusinessUnit invoicedBU, boolean onlyGenerateCorectionInv, boolean filterOnDefaultOrProcessedBU, boolean onlyPWBCustomers, boolean corectionsOnly, boolean fromConsolidatedInvoice, boolean finalizeRevenueInvoices) throws ServerArchipelException;

	/**
	 * Frequency-based selection with nine parameters: a customer number range, three booleans, the
	 * rent-period list and an invoiced BusinessUnit.
	 */
	public ArrayList getCustomersToInvoice(Transaction trans, long invoiceFrequencyID, long minCustomerNo, long maxCustomerNo, boolean onlyConsolidated, boolean excludeCustomersInCluster, ArrayList allowedCustomerRentPeriods, BusinessUnit invoicedBU, boolean onlyGenerateCorectionInv) throws ServerArchipelException;

	/**
	 * Extends the nine-parameter overload with five more trailing booleans, for 14 parameters of
	 * which 8 are boolean. These five match the last five of the cluster overload.
	 */
	public ArrayList getCustomersToInvoice(Transaction trans, long invoiceFrequencyID, long minCustomerNo, long maxCustomerNo, boolean onlyConsolidated, boolean excludeCustomersInCluster, ArrayList allowedCustomerRentPeriods, BusinessUnit invoicedBU, boolean onlyGenerateCorectionInv, boolean filterOnDefaultOrProcessedBU, boolean onlyPWBCustomers, boolean corectionsOnly, boolean fromConsolidatedInvoice, boolean finalizeRevenueInvoices) throws ServerArchipelException;

	/**
	 * Thirteen parameters in all. They give min-max ranges for depot codes (String), route numbers
	 * (long), customer numbers (long) and minCommMeth to maxCommMeth (String), plus a delivery
	 * date, an int selection type, a languageID and a plantID.
	 */
	public ArrayList getCustomersToPrintOrderForm(Transaction trans, Date deliveryDate, int selectionType, String minDepotCode, String maxDepotCode, long minRouteNr, long maxRouteNr, long minCustomerNr, long maxCustomerNr, String minCommMeth, String maxCommMeth, long languageID, long plantID) throws ServerArchipelException;

	/**
	 * Overload taking a RouteControl in place of the twelve arguments that follow the Transaction
	 * in the form above.
	 */
	public ArrayList getCustomersToPrintOrderForm(Transaction trans, RouteControl rc) throws ServerArchipelException;

	/** True when the bill-to customer of the invoice uses a cover page on its invoices. */
	public boolean existsInvoiceCoverPageInfo(Transaction trans, long invoiceHeaderID) throws ServerArchipelException;

	public ArrayList getCustomersWithSpecialScan(Transaction trans, long batchID) throws ServerArchipelException;

	public ArrayList getCustomersWithSpecialScanInfo(Transaction trans, long batchID) throws ServerArchipelException;

	/**
	 * Overloads the method above with a clientID and an int presortNumber.
	 */
	public ArrayList getCustomersWithSpecialScanInfo(Transaction trans, long batchID, long clientID, int presortNumber) throws ServerArchipelException;

	public Customer getDebtorForCustomer(Transaction trans, long custID) throws ServerArchipelException;

	/**
	 * Takes a searchForMasterAccount flag and an allBu flag; getDeltoCustomersForDebtorOrPayBy
	 * below keeps only allBu.
	 */
	public ArrayList getDeltoCustomersForDebtorMasterAccount(Transaction trans, long customerID, boolean searchForMasterAccount, boolean allBu) throws ServerArchipelException;

	public ArrayList getDeltoCustomersForDebtorOrPayBy(Transaction trans, long customerID, boolean allBu) throws ServerArchipelException;

	/**
	 * Takes no Transaction and nothing besides the SelectionCriteria.
	 */
	public ArrayList getDetailsCollection(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Takes no Transaction. A CustomerDetailsTableRowHelper and a SelectionCriteria are followed
	 * by eleven booleans in a fixed order, which the compiler cannot check against their meaning.
	 */
	public ArrayList getDetailsCollectionForTable(CustomerDetailsTableRowHelper customerDetailsTableRowHelper, SelectionCriteria sc, boolean hasInvoicePerActivity, boolean isMAL, boolean hasMinInvoiceAmntToBeReached, boolean hasZipSalesEmpl, boolean hasExportDelNoteInfo, boolean hasPrintTransportLabelsInAdv, boolean hasInternalCalc, boolean hasTRADE, boolean isAMM, boolean hasEDIFaktUS, boolean hasContractPO) throws ServerArchipelException;

	public String getExtraname1ByCustomerId(Transaction trans, long customerId) throws ServerArchipelException;

	/**
	 * Returns a long customer number for a debtorID.
	 */
	public long getFirstDeliverToCustomerNumber(Transaction trans, long debtorID) throws ServerArchipelException;

	public long getFirstFreeCustomerNumber(Transaction trans) throws ServerArchipelException;

	/**
	 * Overloads the method above with a custMin and custMax range.
	 */
	public long getFirstFreeCustomerNumber(Transaction trans, long custMin, long custMax) throws ServerArchipelException;

	/**
	 * A third free-number lookup that, like the first overload, takes only the Transaction.
	 */
	public long getFirstFreeCustomerNumberCRM(Transaction trans) throws ServerArchipelException;

	public long getHighstCustNoForInternalBU(Transaction trans, long internalBUID, long exceptCustNo) throws ServerArchipelException;

	public PersistentObject getInfoCustomerForWorkOrder(Transaction trans, Customer customer) throws ServerArchipelException;

	/**
	 * Receives Cluster and InvoiceFrequency objects rather than IDs. It then repeats the customer
	 * number range and the flags of the getCustomersToInvoice overloads up to onlyPWBCustomers, 12
	 * parameters in all, and returns a java.sql.Date.
	 */
	public Date getLastCustomerCutOffDate(Transaction trans, Cluster cluster, InvoiceFrequency invoiceFrequency, long minCustomerNo, long maxCustomerNo, boolean onlyConsolidated, boolean excludeCustomersInCluster, ArrayList allowedCustomerRentPeriods, BusinessUnit invoicedBU, boolean onlyGenerateCorectionInv, boolean filterOnDefaultOrProcessedBU, boolean onlyPWBCustomers) throws ServerArchipelException;

	public long getLastDistibutionOfLastDepartment(Transaction trans, long customerID) throws ServerArchipelException;

	public Date getLastInvoiceDate(Transaction trans, long customerID) throws ServerArchipelException;

	/**
	 * Takes no Transaction, and three overloads follow. This one ends with SelectionCriteria, the
	 * next adds allowedGarmentInsurances, and the third ends with an onlyActive boolean. A null
	 * fifth argument therefore resolves here, because a boolean cannot be null.
	 */
	public PersistentObject getMaxCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id, boolean defaultBU, SelectionCriteria sc) throws ServerArchipelException;

	public PersistentObject getMaxCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id, boolean defaultBU, SelectionCriteria sc, ArrayList allowedGarmentInsurances) throws ServerArchipelException;

	public PersistentObject getMaxCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id, boolean defaultBU, boolean onlyActive) throws ServerArchipelException;

	public long getMaxCustomerNumber(Transaction trans) throws ServerArchipelException;

	/**
	 * Like getMaxCustomer, takes no Transaction, but only the two business-unit flags and a
	 * businessunit_id.
	 */
	public PersistentObject getMaxDebtor(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id) throws ServerArchipelException;

	public Customer getMaxInvConsolidatedCustomer(Transaction trans, long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException;

	/**
	 * Overloads the method above with filterForNullCluster and filterInvBUOrNotCA flags.
	 */
	public Customer getMaxInvConsolidatedCustomer(Transaction trans, long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster, boolean filterInvBUOrNotCA) throws ServerArchipelException;

	public Customer getMaxInvCustomer(Transaction trans, long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException;

	/**
	 * Adds only filterForNullCluster to the three-argument form.
	 */
	public Customer getMaxInvCustomer(Transaction trans, long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster) throws ServerArchipelException;

	/**
	 * A separate maximum from getMaxCustomerNumber above, taking the same single Transaction.
	 */
	public long getMaxLegacyCustomerNumber(Transaction trans) throws ServerArchipelException;

	/**
	 * Mirrors getMaxCustomer: three overloads without a Transaction, where a null fifth argument
	 * selects this SelectionCriteria form.
	 */
	public PersistentObject getMinCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id, boolean defaultBU, SelectionCriteria sc) throws ServerArchipelException;

	public PersistentObject getMinCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id, boolean defaultBU, SelectionCriteria sc, ArrayList allowedGarmentInsurances) throws ServerArchipelException;

	public PersistentObject getMinCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id, boolean defaultBU, boolean onlyActive) throws ServerArchipelException;

	public PersistentObject getMinDebtor(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id) throws ServerArchipelException;

	public Customer getMinInvConsolidatedCustomer(Transaction trans, long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException;

	public Customer getMinInvConsolidatedCustomer(Transaction trans, long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster, boolean filterInvBUOrNotCA) throws ServerArchipelException;

	public Customer getMinInvCustomer(Transaction trans, long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException;

	public Customer getMinInvCustomer(Transaction trans, long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster) throws ServerArchipelException;

	/**
	 * Returns a Customer and takes a Transaction, unlike the getMin and getMax PersistentObject
	 * overloads. Its 14 parameters include ten booleans, starting with one named min, and a
	 * SelectionCriteria near the end.
	 */
	public Customer getMinMaxCustomer(Transaction trans, boolean min, boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id, boolean onlyDebtors, boolean defaultBU, boolean onlyActive, long invoiceFrequencyID, boolean onlyConsolidatedInvoice, boolean filterForNullCluster, boolean defaultOrInvoicedBU, SelectionCriteria sc, boolean filterInvBUOrNotCA) throws ServerArchipelException;

	/**
	 * Takes no arguments at all, not even a Transaction, and returns a long.
	 */
	public long getNoCustomersUsingGarmentDispenser() throws ServerArchipelException;

	public int getNumberOfCustomersConnectedToPayBy(Transaction trans, long customerID) throws ServerArchipelException;

	public int getOutstandingWOTypePerCustomer(Transaction trans, long customerId) throws ServerArchipelException;

	public String getPathToOpenFile(Transaction trans, long customerID) throws ServerArchipelException;

	public int getScansOnDeliveryNoteForCustomer(Transaction trans, long customerID) throws ServerArchipelException;

	public ArrayList getSchemeDeliveryDaysOnCustomer(Transaction trans, long customerID) throws ServerArchipelException;

	public long getTimeZoneHrsDiff(Transaction trans, long customerID) throws ServerArchipelException;

	public int getVariableServicesForCustomer(Transaction trans, long customerID) throws ServerArchipelException;

	/**
	 * Returns an Address, as getAddressForCustomer does, but without an addressType argument.
	 */
	public Address getVisitAddress(Transaction trans, long customerID) throws ServerArchipelException;

	/**
	 * Adds a departmentID to the customerID and typeOfMerchandise that the delivery-day lists
	 * take.
	 */
	public ArrayList getVisitDaysOfCustomer(Transaction trans, long customerID, long departmentID, int typeOfMerchandise) throws ServerArchipelException;

	/**
	 * Takes no Transaction; the login name, password and customerID come as separate arguments.
	 */
	public boolean isAnotherCustomerWithSameLoginName(String loginName, String password, long customerID) throws ServerArchipelException;

	public boolean isCurrentBUAnInternalProcessingBUForCustomer(Transaction trans, long customer_id, long bu_id) throws ServerArchipelException;

	public boolean isCustDebtor(Transaction trans, long cust_id) throws ServerArchipelException;

	public boolean isCustomerAcceptAllProducts(Transaction trans, long customerID) throws ServerArchipelException;

	/**
	 * Two flags, checkInvoiced and checkProcessed, accompany the customer and user-group IDs.
	 */
	public boolean isCustomerAccesibleForUserGroup(Transaction trans, long customerID, long userGroupID, boolean checkInvoiced, boolean checkProcessed) throws ServerArchipelException;

	public boolean isCustomerChargeRestockingFee(Transaction trans, long customerID) throws ServerArchipelException;

	/**
	 * Answers one boolean for a whole raw ArrayList of customer IDs.
	 */
	public boolean isCustomerCommMethodOrder(Transaction trans, ArrayList customerIDs) throws ServerArchipelException;

	/**
	 * The fully written java.sql.Date is the same type as the imported Date used elsewhere here.
	 */
	public boolean isCustomerDeliveredOnDate(Transaction trans, long customerID, java.sql.Date date) throws ServerArchipelException;

	public boolean isCustomerInscanBasedForecast(Transaction trans, long customerID) throws ServerArchipelException;

	public boolean isCustomerProcessedByBusinessUnit(Transaction trans, long customerID, long businessUnitID) throws ServerArchipelException;

	/**
	 * The processed and invoiced choices are separate booleans here, whereas the PerUserGroup
	 * variant below takes only the two IDs.
	 */
	public boolean isCustomerProcessedOrInvoicedByBU(Transaction trans, long customerID, long businessUnitID, boolean processed, boolean invoiced) throws ServerArchipelException;

	public boolean isCustomerProcessedOrInvoicedByBUPerUserGroup(Transaction trans, long customerID, long businessUnitID) throws ServerArchipelException;

	public boolean isCustomerRelatedSetUpForWorkorder(Transaction trans, long workorderID) throws ServerArchipelException;

	public boolean isCustomerSuppressPrintDelNote(Transaction trans, long customerID) throws ServerArchipelException;

	public boolean isCustomerSuppressPrintDelNoteBatch(Transaction trans, long customerID) throws ServerArchipelException;

	public boolean isExportDeliveryNotesToCSV(Transaction trans, long ID) throws ServerArchipelException;

	public boolean isGarmentCust(Transaction trans, long customerID) throws ServerArchipelException;

	public boolean isMasterAccountInheritPriceList(Transaction trans, long customerID) throws ServerArchipelException;

	public boolean isPayByCustomerForOthers(Transaction trans, long customerID) throws ServerArchipelException;

	public boolean isRelatedCommonCustomer(Transaction trans, long commonCustomerID) throws ServerArchipelException;

	public boolean isRestrictOnMAProducts(Transaction trans, long customerID) throws ServerArchipelException;

	public boolean isReturnSameContainer(Transaction trans, long customerID) throws ServerArchipelException;

	public boolean isWearerGarmentBudget(Transaction trans, long customerID) throws ServerArchipelException;

	/**
	 * Keyed by a customer number; the searchForNotExisting flag is the only other input.
	 */
	public Customer loadCustForSearchField(Transaction trans, long customerNumber, boolean searchForNotExisting) throws ServerArchipelException;

	/**
	 * Returns void, so what it loads reaches the caller only through the Customer passed in. The
	 * same holds for the other void load methods below.
	 */
	public void loadCustReturnGarmentAndLinen(Transaction trans, Customer c) throws ServerArchipelException;

	/**
	 * Both receives and returns a Customer. The signature does not promise the returned object is
	 * the one passed in, so callers keep the returned reference.
	 */
	public Customer loadCustomerGarmentDispenserAndLockerManagement(Transaction trans, Customer cu) throws ServerArchipelException;

	public void loadCustomerGrades(Transaction trans, Customer customer) throws ServerArchipelException;

	/**
	 * Paired with loadCustomerInfoForInvoiceHeader, which takes an InvoiceHeader instead, and with
	 * loadDebtorInfoForInvoice, which takes a Debtor.
	 */
	public void loadCustomerInfoForInvoice(Transaction trans, Customer cust) throws ServerArchipelException;

	public void loadCustomerInfoForInvoiceHeader(Transaction trans, InvoiceHeader invoiceheader) throws ServerArchipelException;

	public void loadCustomerInfoForPackingNote(Transaction trans, Customer cust) throws ServerArchipelException;

	public void loadCustomerResidentialSettings(Transaction trans, Customer customer) throws ServerArchipelException;

	/**
	 * Takes a PersistentObject rather than a Customer, as do loadDetails and loadInfoLink.
	 */
	public void loadCustomerShortInfo(Transaction trans, PersistentObject po) throws ServerArchipelException;

	/**
	 * Returns ArrayList<Customer> for a customerID and a webUserID, the same pair that
	 * countMoveToCostCentersForCustomerWebUserCount takes.
	 */
	public ArrayList<Customer> loadCustomersForMoveWearerEmployment(Transaction trans, long customerID, long webUserID) throws ServerArchipelException;

	public void loadDebtorInfoForInvoice(Transaction trans, Debtor debtor) throws ServerArchipelException;

	/**
	 * Takes the same arguments as getAllDeliveryDays above; both return raw ArrayLists.
	 */
	public ArrayList loadDeliveryDays(Transaction trans, long customerID, int typeOfMerchandise) throws ServerArchipelException;

	public void loadDeliveryNoteLayout(Transaction trans, Customer customer) throws ServerArchipelException;

	public void loadDetails(Transaction trans, PersistentObject obj, boolean withDeliverySchemes) throws ServerArchipelException;

	public void loadInfoForPrintQueue(Transaction trans, Customer customer) throws ServerArchipelException;

	public void loadInfoLink(Transaction trans, PersistentObject po) throws ServerArchipelException;

	/**
	 * Receives and returns an LACustomerDTO; the signature does not fix whether the two are the
	 * same instance.
	 */
	public LACustomerDTO loadLACustomer(Transaction trans, LACustomerDTO customer) throws ServerArchipelException;

	/**
	 * Returns a raw ArrayList for one customerID rather than setting fields on a Customer.
	 */
	public ArrayList loadTimestampAndSysuser(Transaction trans, long customerID) throws ServerArchipelException;

	/**
	 * Takes no Transaction and throws SQLException instead of ServerArchipelException, so callers
	 * reading a ResultSet must handle SQLException themselves. It receives the target Customer, an
	 * int index and a loadAll flag, and returns an int.
	 */
	public int readDataIntoObject(ResultSet rs, Customer object, int index, boolean loadAll) throws SQLException;

	/**
	 * Returns nothing and, like readDataIntoObject, throws SQLException rather than
	 * ServerArchipelException, so its callers handle a different checked exception from the rest
	 * of this interface.
	 */
	public void setCustomerInactive(Transaction trans, Customer customer, Date inactiveDate) throws SQLException;

	/**
	 * Takes an int customerType besides the subCustomerID.
	 */
	public void unlinkLockersForSubCustomer(Transaction trans, long subCustomerID, int customerType) throws ServerArchipelException;

	/**
	 * Keyed by plantID alone rather than by a customer ID, with a customerExcludeScrutiny flag.
	 */
	public void updateAllCustomersForCurrentPlant(Transaction trans, long plantID, boolean customerExcludeScrutiny) throws ServerArchipelException;

	/**
	 * The table and column are passed as Strings, and the value as an untyped Object with an int
	 * sqlType, so nothing here is checked against the schema at compile time.
	 */
	public void updateColumn(Transaction trans, String tableName, String columnName, long id, Object value, int sqlType) throws ServerArchipelException;


	/**
	 * This and updateCustomerRelated share the (trans, customer_id, int value) shape, so only the
	 * method name tells the two calls apart at a call site.
	 */
	public void updateCustomerEdiMethod(Transaction trans, long customer_id, int value) throws ServerArchipelException;

	/**
	 * Keyed by an ediinfo_id rather than a customer ID, with four positional booleans, ident1 to
	 * ident4.
	 */
	public void updateCustomerEdiValues(Transaction trans, long ediinfo_id, boolean ident1, boolean ident2, boolean ident3, boolean ident4) throws ServerArchipelException;

	public void updateCustomerForPosExport(Transaction trans, long custID) throws ServerArchipelException;

	/**
	 * IPDContract, IPDContractsPerCustomer and IPDCostCenter declare matching replaced-person
	 * updates, each taking the old contactPersonID and a replacement ID.
	 */
	public void updateCustomerForReplacedPerson(Transaction trans, long contactPersonID, long replaceContactPersonID) throws ServerArchipelException;

	public void updateCustomerRelated(Transaction trans, long customer_id, int value) throws ServerArchipelException;

	public void updateLastSurveyDate(Transaction trans, long customerID, java.sql.Date date) throws ServerArchipelException;

	/**
	 * Returns a GACustomerDTO for the one it receives; as with loadLACustomer, the signature does
	 * not fix whether it is the same instance.
	 */
	public obvatia.dto.ga.GACustomerDTO loadGACustomer(Transaction trans, obvatia.dto.ga.GACustomerDTO customer) throws ServerArchipelException;

	/**
	 * Takes only the Transaction and returns a raw ArrayList; getCustomersPerSicCode above takes a
	 * sicCodeID.
	 */
	public ArrayList getAllSicCodes(Transaction trans) throws ServerArchipelException;
}
