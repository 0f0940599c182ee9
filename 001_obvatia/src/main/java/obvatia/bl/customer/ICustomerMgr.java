/*
 * Declares the remote operations of the customer manager. These include creating, updating and
 * deleting customers and their linked records, plus many lookups that return a Customer, a
 * PersistentObject, a raw ArrayList, a count or a yes/no answer. Most calls take plain long IDs
 * and long dates rather than objects. Searches take a SelectionCriteria, and some calls also take
 * a CallbackObject. No call order or shared state is declared here. Every method can throw
 * ServerArchipelException, which callers must catch or pass on.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import obvatia.bl.IGenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.garment.Wearer;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.callback.CallbackObject;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * What the client calls on the customer manager through ProxyAppServer.getCustomerMgr().
 */
public interface ICustomerMgr extends IGenericManager
{
	/**
	 * Returns a long. Apart from the Customer, cover page and EDI objects, the related records
	 * come as raw ArrayLists, so the compiler does not check what they hold and a wrong element
	 * type can only fail at run time. serviceStartDate is a long like the other dates in this
	 * interface, not a java.sql.Date.
	 */
	public long addCustomer(CallbackObject callback, Customer customer, ArrayList deliveryPoints, ArrayList contactPersons, ArrayList contracts, ArrayList invoiceAppendixes, CustomerCoverPageInfo coverPageInfo, ArrayList surveyTypes, ArrayList clientDelNoteRemarks, CustomerEDIInfo customerEDIInfo, long serviceStartDate, ArrayList specialCharges) throws ServerArchipelException;

	public long addDeliveryPoint(DeliveryPoint deliveryPoint) throws ServerArchipelException;

	public void deleteCustomer(long customerID) throws ServerArchipelException;

	/**
	 * The five IDs are all long and told apart only by position, so passing them in the wrong
	 * order still compiles.
	 */
	public boolean existCOGItemsInCirculation(long customerID, long debtorID, long masterAccountID, long commonCustomerID, long otherCustomerID) throws ServerArchipelException;

	public boolean existsCustomersForDebtor(long debtorID, boolean onlyActiveDeliveryCust) throws ServerArchipelException;

	/**
	 * Same as the two-argument overload plus a long dateInactive; a call with two arguments always
	 * binds to the other one.
	 */
	public boolean existsCustomersForDebtor(long debtorID, boolean onlyActiveDeliveryCust, long dateInactive) throws ServerArchipelException;

	public boolean existsCustomersForLockerMainCustomer(long customerID) throws ServerArchipelException;

	/**
	 * Unlike the boolean exists methods around it, the result is a raw ArrayList whose element
	 * type this signature does not fix.
	 */
	public ArrayList existsCustomersForMasterAccount(long cID) throws ServerArchipelException;

	public boolean existsInvBUForCustButNotDebtor(long customerID, long debtorID) throws ServerArchipelException;

	public boolean existsPLPCForAllowPreWashCustomer(long customerId, boolean useForDate, boolean useProductRFL) throws ServerArchipelException;

	public boolean existsPLPCForCustWithAutomaticSalesON(long id) throws ServerArchipelException;

	public ArrayList existsRoutesForLockerMainCustomer(long mainCustomerID) throws ServerArchipelException;

	public ArrayList existsRoutesForLockerSubCustomer(long subCustomerID) throws ServerArchipelException;

	/**
	 * The second argument is a String named str; which values it accepts is not stated by the
	 * signature.
	 */
	public Address getAddressForCustomer(long customerID, String str) throws ServerArchipelException;

	public ArrayList getAllActivitiesInvoicedByBU(long customerID, long invBusinessUnitID) throws ServerArchipelException;

	public ArrayList getAllContactPersonsPerCustomer(long customerID, boolean onlyActive) throws ServerArchipelException;

	public ArrayList getAllCustomerDeliverySchemes(long customerID) throws ServerArchipelException;

	/**
	 * Takes the same first four arguments as getCustomerSRCData, which adds a Customer; both
	 * return raw lists.
	 */
	public ArrayList getAllCustomersForSearchField(CallbackObject pl, SelectionCriteria sc, boolean onlyDebtors, boolean alsoNotExisting) throws ServerArchipelException;

	public ArrayList getAllDistributionPointsPerCustomer(long customerID) throws ServerArchipelException;
	/**
	 * The one-argument overload above takes no onlyActive flag; which filter it applies is not
	 * fixed by this interface.
	 */
	public ArrayList getAllDistributionPointsPerCustomer(long customerID, boolean onlyActive) throws ServerArchipelException;

	public long getBulkDeliveryDepartment(long initialCustomerID) throws ServerArchipelException;

	public long getCountryIDForCustomerID(long customerID) throws ServerArchipelException;

	public int getCustForEDIFAKTOIO(long id, int type) throws ServerArchipelException;

	public Currency getCustomerCurrency(long custID) throws ServerArchipelException;

	public long getCustomerDefaultBusinessUnitID(long billToID) throws ServerArchipelException;

	public InvoiceFrequency getCustomerDefaultFrequency(long customerID) throws ServerArchipelException;

	public ArrayList getCustomerDeliverySchemes(long customerID) throws ServerArchipelException;

	public ArrayList getCustomerDetailsDataContainer(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * exceptThisID is a long and crmNo a String, so the two cannot be swapped by mistake; the
	 * result is a DTONumber, not a Customer.
	 */
	public DTONumber getCustomerForCrmNumber(long exceptThisID, String crmNo) throws ServerArchipelException;

	public ArrayList getCostCenterSpecialCharges(long costCenterID) throws ServerArchipelException;

	public ArrayList getAllCostCentersPerCustomer(long customerID) throws ServerArchipelException;

	public ArrayList getMainCustomerDeliveryPoints(long deliveryPointID) throws ServerArchipelException;

	public ArrayList getDefaultPhoneFaxDefinition(long countryID) throws ServerArchipelException;

	public ArrayList getAllSicCodes() throws ServerArchipelException;

	public Wearer getWearerByAdminNumber(long customerNumber, String adminNumber) throws ServerArchipelException;

	public ArrayList getAllCostCenterGroupsPerCustomer(long customerID) throws ServerArchipelException;

	public CustomerEDIInfo getCustomerEDIInfo(long customerID) throws ServerArchipelException;

	public Customer getCustomerInfo(long firstCustomerID) throws ServerArchipelException;

	public ArrayList getCustomerInfoForCFD(long debtorID) throws ServerArchipelException;

	public Customer getCustomerInfoWithRestrict(long customerID) throws ServerArchipelException;

	public CustomerInternetOptions getCustomerInternetOptionsForCustomer(long customerID) throws ServerArchipelException;

	public CustomerEfficiencyCheck getCustomerEfficiencyCheck(long customerID) throws ServerArchipelException;

	public Contract getActiveBillingOrAllInclusiveContractIDForCustomer(long customerID) throws ServerArchipelException;

	/**
	 * One of the few generic results here: keys are Strings and values boxed Integers, so unboxing
	 * the null that HashMap.get returns for a missing key into an int throws NullPointerException.
	 */
	public HashMap<String, Integer> getComplianceRulesForContractAttribute(long contractID) throws ServerArchipelException;

	/**
	 * Takes seven arguments, including a String location, a checkUnique flag and a from/to date
	 * pair as longs; the long IDs and dates are positional and interchangeable to the compiler.
	 */
	public boolean existsPlpcOrCplLocation(long plpcID, long customerID, long productID, String location, boolean checkUnique, long fromDate, long toDate) throws ServerArchipelException;

	public Customer getCustomerMinimalInfo(long customerID) throws ServerArchipelException;

	public Customer getCustomerMinimalInfoForWO(long custID) throws ServerArchipelException;

	public Customer getCustomerOfDistributionPoint(long id) throws ServerArchipelException;

	public Customer getCustomerRelatedInfo(long customerID) throws ServerArchipelException;

	/**
	 * Its int result has the same type as the value taken by updateCustomerRelated(long, int),
	 * which uses the same debtor_id argument.
	 */
	public int getCustomerRelatedValue(long debtor_id) throws ServerArchipelException;

	public ArrayList getCustomerSRCData(CallbackObject pl, SelectionCriteria sc, boolean onlyDebtors, boolean alsoNotExisting, Customer customer) throws ServerArchipelException;

	public ArrayList getCustomersToPrintOrderForm(RouteControl orderRouteControl) throws ServerArchipelException;

	public void printASCIIOrderForm(ArrayList routeControls) throws ServerArchipelException;

	public void printXMLOrderForm(ArrayList routeControls, String printerLocation) throws ServerArchipelException;

	public boolean existsInvoiceCoverPageInfo(long invoiceHeaderID) throws ServerArchipelException;

	public Customer getDebtorForCustomer(long customerID) throws ServerArchipelException;

	public ArrayList getDeliveryDaysPerCustomer(long customerID, int typeOfMerchandise) throws ServerArchipelException;

	public DistributionPoint getDistributionPointForProofOfVisitBarcode(String idCode, boolean flag) throws ServerArchipelException;

	public ArrayList getFixedInfoForCombosInCustomerScreen() throws ServerArchipelException;

	public long getHighstCustNoForInternalBU(long internalBUID, long exceptCustNo) throws ServerArchipelException;

	/**
	 * The declared result is PersistentObject, so callers must cast to the concrete type they
	 * expect; a wrong cast throws ClassCastException.
	 */
	public PersistentObject getInfoCustomerForWorkOrder(Customer customer) throws ServerArchipelException;

	public ContactPerson getInvoiceContactPerson(long initialCustomerID) throws ServerArchipelException;

	public ArrayList getInvoiceLinesTypesForCustomerBudget(long poID) throws ServerArchipelException;

	public void createInvoiceLinesTypesForCustomerBudget(long customerBudgetDefinitionID, ArrayList customerBudgetLineTypes) throws ServerArchipelException;

	/**
	 * Deletes by a single line-type ID, whereas the create method above takes the budget
	 * definition ID plus a raw list.
	 */
	public void deleteInvoiceLinesTypesForCustomerBudget(long customerBudgetInvLineTypeID) throws ServerArchipelException;

	public void deleteCustomerInvoiceAppendix(long customerID, long invoiceAppendixID) throws ServerArchipelException;

	public boolean existsCustomerBudgetDefForCust(long customerID, long startDate, long endDate) throws ServerArchipelException;

	/**
	 * Takes the same customer and date range as existsCustomerBudgetDefForCust but returns a raw
	 * ArrayList instead of a boolean.
	 */
	public ArrayList getCustomerBudgetDefsForCust(long customerID, long startDate, long endDate) throws ServerArchipelException;

	public Language getLanguageForCustomer(long pnCustomerID) throws ServerArchipelException;

	public PersistentObject getMaxCustomer(boolean processedBusinessUnit, boolean invoicedBusinessUnit, long businessUnitID, boolean defaultBU, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * The two getMaxCustomer overloads differ only in the last argument, SelectionCriteria or
	 * boolean onlyActive; a null literal there can only bind to the SelectionCriteria version,
	 * since a primitive boolean cannot be null. The same holds for getMinCustomer below.
	 */
	public PersistentObject getMaxCustomer(boolean processedBusinessUnit, boolean invoicedBusinessUnit, long businessUnitID, boolean defaultBU, boolean onlyActive) throws ServerArchipelException;

	/**
	 * Returns a boxed Long, unlike the primitive long results elsewhere, so assigning a null
	 * result to a long throws NullPointerException.
	 */
	public Long getMaxCutOffDate(long id) throws ServerArchipelException;

	public Customer getMaxInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster, boolean filterInvBUOrNotCA) throws ServerArchipelException;

	public PersistentObject getMinCustomer(boolean processedBusinessUnit, boolean invoicedBusinessUnit, long businessUnitID, boolean defaultBU, SelectionCriteria sc) throws ServerArchipelException;

	public PersistentObject getMinCustomer(boolean processedBusinessUnit, boolean invoicedBusinessUnit, long businessUnitID, boolean defaultBU, boolean onlyActive) throws ServerArchipelException;

	/**
	 * Same four arguments and result type as getMaxInvConsolidatedCustomer above.
	 */
	public Customer getMinInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster, boolean filterInvBUOrNotCA) throws ServerArchipelException;

	public long getNoCustomersUsingGarmentDispenser() throws ServerArchipelException;

	public int getNoDistrPointsPerCustomer(long custID, boolean flag) throws ServerArchipelException;

	/**
	 * The one-argument overload leaves out the boolean flag; a call with only a customer ID always
	 * binds here.
	 */
	public int getNoDistrPointsPerCustomer(long custID) throws ServerArchipelException;

	public int getNumberOfCustomersConnectedToPayBy(long debtorId) throws ServerArchipelException;

	/**
	 * The three IDs are named only id, id2 and id3 and all are long, so their order must match
	 * what the implementation expects; the result is a typed list of FinishingMethod.
	 */
	public ArrayList<obvatia.bl.product.FinishingMethod> getPLPCFinishingMethods(long id, long id2, long id3, boolean flag) throws ServerArchipelException;

	public long getProcessBUForProduct(long customerID, long id) throws ServerArchipelException;

	public boolean isCurrentBUAnInternalProcessingBUForCustomer(long customer_id, long bu_id) throws ServerArchipelException;

	/**
	 * Two booleans named flag and flag2 follow the two long IDs; both pairs are positional and
	 * swapping either still compiles.
	 */
	public boolean isCustomerAccesibleForUserGroup(long custID, long id, boolean flag, boolean flag2) throws ServerArchipelException;

	public boolean isCustomerCommMethodOrder(ArrayList customers) throws ServerArchipelException;

	public boolean isCustomerDeliveredOnDate(long customerID, java.sql.Date date) throws ServerArchipelException;

	/**
	 * Overload of the java.sql.Date version; a long or int argument binds here, an int being
	 * widened to long, while a java.sql.Date binds to the other.
	 */
	public boolean isCustomerDeliveredOnDate(long customerID, long date) throws ServerArchipelException;

	public boolean isCustomerProcessedByBusinessUnit(long customerID, long businessUnitID) throws ServerArchipelException;

	public boolean isCustomerProcessedOrInvoicedByBUPerUserGroup(long currentCustID, long buId) throws ServerArchipelException;

	public boolean isCustomerSuppressPrintDelNote(long customerID) throws ServerArchipelException;

	public boolean isGarmentCust(long custID) throws ServerArchipelException;

	public boolean isNANNumberUnique(ProductListPerCustomer originalPLPCfromDB, long nanId) throws ServerArchipelException;

	public boolean isPayByCustomerForOthers(long customerID) throws ServerArchipelException;

	public boolean isRelatedCommonCustomer(long id) throws ServerArchipelException;

	public boolean isRestrictOnMAProducts(long id) throws ServerArchipelException;

	public boolean isReturnSameContainer(long customerID) throws ServerArchipelException;

	public Customer loadCustForSearchField(long id, boolean flag) throws ServerArchipelException;

	public Customer loadCustomerGarmentDispenserAndLockerManagement(Customer customer) throws ServerArchipelException;

	public boolean overlapCustomerBudgetInvLineType(long customerBudgetDefinitionId, long newStartDate, long newEndDate) throws ServerArchipelException;

	/**
	 * Six positional booleans surround the String dialogName, four before it and two after, so
	 * swapped flags compile without warning.
	 */
	public void updateCustomer(Customer customer, boolean invFreqChanged, boolean deleteGDTransactions, boolean updateARTransactions, boolean paymentTermChanged, String dialogName, boolean contactPersonChanged, boolean updatePLPDforPlannedData) throws ServerArchipelException;

	public void updateCustomerRelated(long debtor_id, int value) throws ServerArchipelException;

	/**
	 * The one-argument overload takes an ID named currentID and no int value.
	 */
	public void updateCustomerRelated(long currentID) throws ServerArchipelException;

	/**
	 * The coefficient is a double, the only floating-point argument in this interface.
	 */
	public void updateCustomerRentPriceCoefficient(long customerID, double coefficient) throws ServerArchipelException;

	public int getInvoiceFrequencyForPLPC(long customerID, long productID) throws ServerArchipelException;

	public Customer getCustomerAndDeliverySchemesForDateField(long customerID) throws ServerArchipelException;

	public ArrayList getAllCustomerActivitiesExtraInfo(long customerID) throws ServerArchipelException;

	/**
	 * The three-argument overload adds an activity ID and a loadBusinessUnits flag to the customer
	 * ID.
	 */
	public ArrayList getAllCustomerActivitiesExtraInfo(long customerID, long activityID, boolean loadBusinessUnits) throws ServerArchipelException;

	public long getInvoiceBUForWeighingCategory(long customerID, long weighingCategoryID) throws ServerArchipelException;

	public BusinessUnit getInvoiceBusinessUnitForWeighingCategory(long customerID) throws ServerArchipelException;

	public boolean isAnyWeighingCategoryDefinedForCustomer(long customerID, long processBusinessUnitID, long internalBusinessUnitID) throws ServerArchipelException;

	/**
	 * Takes the same three IDs in the same order as isAnyWeighingCategoryDefinedForCustomer above.
	 */
	public boolean hasCustomerActivitiesProcessedAndInternal(long customerID, long processBusinessUnitID, long internalBusinessUnitID) throws ServerArchipelException;

	public boolean existsCBIForCustomer(long customerID) throws ServerArchipelException;

	public int getSendInvoiceByFromCustomerID(long customerID) throws ServerArchipelException;

	public boolean isInvoicedByDifferentBU(long customerID, long invoiceBusinessUnitID) throws ServerArchipelException;

	public boolean existsWearerInventoryChanesForPhaseInProductsForProductConversion(long productConversionID) throws ServerArchipelException;

	public ArrayList getTransportArticlesForCustomer(long customerID) throws ServerArchipelException;

	public ArrayList getContractPurchaseOrdersForContractCustomerID(long contractCustomerID) throws ServerArchipelException;

	/**
	 * All seven arguments are long, IDs and dates alike, so any swap compiles.
	 */
	public ArrayList getContractPurchaseOrdersForCustomer(long customerID, long productID, long startDate, long endDate, long distributionPointID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	/**
	 * invoiceLineType is an int while the IDs and invoiceDate are long.
	 */
	public ArrayList getContractPurchaseOrdersForInvoice(long customerID, long productID, long invoiceDate, int invoiceLineType) throws ServerArchipelException;

	/**
	 * Load, update and delete below all take the contract purchase order ID first and the contract
	 * customer ID second; load returns PersistentObject, so the caller must cast it.
	 */
	public PersistentObject loadContractPOCustomer(long contractPurchaseOrderID, long contractCustomerID) throws ServerArchipelException;

	public void updateContractPOCustomer(long contractPurchaseOrderID, long contractCustomerID) throws ServerArchipelException;

	public void deleteContractPOCustomer(long contractPurchaseOrderID, long contractCustomerID) throws ServerArchipelException;

	/**
	 * Keyed by plpcID alone, with no customer ID, and returns a raw ArrayList.
	 */
	public ArrayList getAllResValSchemesPerPLPCReasonCode(long plpcID) throws ServerArchipelException;
}
