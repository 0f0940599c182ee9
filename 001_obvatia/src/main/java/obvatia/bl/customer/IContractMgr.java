/*
 * Declares the contract manager operations: adding and updating contract objects, finding prices
 * and discounts by price type, confirming or deleting prices awaiting ratification, and working
 * out delivery dates and route stops. Almost every method declares ServerArchipelException, so
 * callers must handle it; the three methods without a throws clause cannot raise that checked
 * exception. Many methods still use raw ArrayList and Hashtable, so callers cast the elements
 * themselves. Parameters named as dates are passed as plain long values rather than Date objects.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import obvatia.bl.IGenericManager;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.ReferenceWeighingDetails;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.product.ProductSize;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.dto.DTODeliveryDateWithRouteStop;
import obvatia.dto.customer.DTOContractForContractProduct;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.dto.util.DTORemoteDataContainerInfo;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * What the client calls on the contract manager through ProxyAppServer.getContractMgr().
 */
public interface IContractMgr extends IGenericManager
{
	/**
	 * Like the other add methods, it returns a long rather than the stored object.
	 */
	public long addContractPurchaseOrder(ContractPurchaseOrder obj) throws ServerArchipelException;

	/**
	 * Takes the entry together with the raw list sdlLines, a MatOrderingInfo and a route assistant
	 * transaction id in one call.
	 */
	public long addProductListPerCustomerAndSDL(ProductListPerCustomer plpc, ArrayList sdlLines, MatOrderingInfo matInfo, long routeAssistantTransaction_ID) throws ServerArchipelException;

	public long addReferenceWeighingDetails(ReferenceWeighingDetails obj) throws ServerArchipelException;

	public long addStandardDelivery(StandardDelivery obj) throws ServerArchipelException;

	public long addStandardDeliveryLine(StandardDeliveryLine obj) throws ServerArchipelException;

	/**
	 * Works on two ids only and returns nothing.
	 */
	public void applyCompliancyTemplateToContract(long contractID, long compliancyTemplateID) throws ServerArchipelException;

	/**
	 * Takes both the entry and the fixed item information and returns a plain double.
	 */
	public double calculateActualReplacementPrice(ProductListPerCustomer plpc, UniqueItemFixedInfo uif) throws ServerArchipelException;

	/**
	 * The four confirm methods and the four delete methods below take the same
	 * DTOPriceRatification lists. They are split by customer or general, and by price or discount.
	 */
	public void confirmRatificationForCustomerDiscounts(List<DTOPriceRatification> prices) throws ServerArchipelException;

	public void confirmRatificationForCustomerPrices(List<DTOPriceRatification> prices) throws ServerArchipelException;

	public void confirmRatificationForGeneralDiscounts(List<DTOPriceRatification> prices) throws ServerArchipelException;

	public void confirmRatificationForGeneralPrices(List<DTOPriceRatification> prices) throws ServerArchipelException;

	public void deleteCustomerDiscountsForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException;

	public void deleteCustomerPricesForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException;

	public void deleteGeneralDiscountsForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException;

	public void deleteGeneralPricesForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException;

	public void deleteProductListPerCustomer(long id) throws ServerArchipelException;

	public void deleteReferenceWeighingDetails(long id) throws ServerArchipelException;

	/**
	 * Has no throws clause, so unlike its neighbours it cannot raise ServerArchipelException.
	 */
	public void destroyProductListPerCustDataContainer();

	/**
	 * All four values are longs, and the weighing date is passed as lWeighingDate beside the id
	 * referenceWeighingID.
	 */
	public boolean existAnotherReferenceWeighingWithHigherDate(long customerID, long weighingCategoryID, long lWeighingDate, long referenceWeighingID) throws ServerArchipelException;

	public boolean existDifferentDefBUForCustLinkedToPO(long contractPurchaseOrderID) throws ServerArchipelException;

	/**
	 * Returns a ProductListPerCustomer rather than a boolean, despite the exists prefix.
	 */
	public ProductListPerCustomer existsConvertedPlpc(long plpcId) throws ServerArchipelException;

	/**
	 * priceType is an int here, as it is everywhere in this interface.
	 */
	public boolean existsCustAndPriceType(long customerID, int priceType) throws ServerArchipelException;

	/**
	 * Takes a raw list and, like the other two methods without a throws clause, cannot raise
	 * ServerArchipelException.
	 */
	public boolean existsNotCompletedWorkOrders(ArrayList wearerInvetories);

	/**
	 * Returns an int rather than a boolean; the sizeStar flag is passed along with the entry.
	 */
	public int existsPLPC(ProductListPerCustomer plpc, boolean sizeStar) throws ServerArchipelException;

	/**
	 * Returns a raw list rather than a boolean.
	 */
	public ArrayList existsProductListPerCustomer(ProductListPerCustomer plpc) throws ServerArchipelException;

	public boolean existsWOsForPurchaseOrderHeaders(java.util.ArrayList purchaseOrderHeaders) throws ServerArchipelException;

	/**
	 * Returns the concrete CustomerRentPrice type, where most other find methods return
	 * GenericPrice or GenericDiscount.
	 */
	public CustomerRentPrice findCustomerChangesPerWeekFrequency(ProductListPerCustomer plpc, long date) throws ServerArchipelException;

	/**
	 * The find methods select by an int priceType and a long date. The general-contract variants
	 * also take the price or discount list and the object to price.
	 */
	public GenericDiscount findDiscount(int priceType, PersistentObject parentObj, long ldate) throws ServerArchipelException;

	public GenericDiscount findGeneralContractDiscount(int priceType, GeneralDiscountList priceList, PersistentObject po, long ldate) throws ServerArchipelException;

	public GenericPrice findGeneralContractPrice(int priceType, GeneralPriceList priceList, PersistentObject po, long ldate) throws ServerArchipelException;

	/**
	 * Returns a typed list of GenericDiscount, while findGeneralPrice below returns a raw list.
	 */
	public ArrayList<GenericDiscount> findGeneralDiscount(int priceType, PersistentObject priceList, ProductListPerCustomer parentPO, long ldate) throws ServerArchipelException;

	public ArrayList findGeneralPrice(int priceType, GeneralPriceList priceList, PersistentObject parentPO, long ldate) throws ServerArchipelException;

	/**
	 * Takes each key separately plus the hasImageCare flag and returns the base GenericPrice type.
	 */
	public GenericPrice findInsurancePrice(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long date, boolean hasImageCare) throws ServerArchipelException;

	public GenericPrice findPrice(int priceType, PersistentObject parentObj, long ldate) throws ServerArchipelException;

	/**
	 * The last argument is a Boolean object rather than a primitive, so a caller may also pass
	 * null.
	 */
	public GenericRentPrice findPricePerPLPCAndFrequency(ProductListPerCustomer plpc, long date, int changesPerWeek, Boolean findBestFitPriceForGivenNoOfChanges) throws ServerArchipelException;

	public PersistentObject getActiveContract(long customerID, long lDate) throws ServerArchipelException;

	/**
	 * Returns the IPOPrice interface, which GenericPrice implements, instead of a concrete price
	 * class.
	 */
	public IPOPrice getActualPriceForPLPC(long plpc_ID, long date) throws ServerArchipelException;

	public ArrayList<ContractCompliancy> getAllContractCompliancyForContract(long contractID) throws ServerArchipelException;

	public DTOContractForContractProduct getAllContractInfoForContractProduct(long contractID) throws ServerArchipelException;

	/**
	 * Returns a raw list for one price type of the given parent object.
	 */
	public ArrayList getAllCustomerPrices(int priceType, PersistentObject parentObj) throws ServerArchipelException;

	public ArrayList getAllFinMethodsWithCOGPrice(long productID, long sizeDefID) throws ServerArchipelException;

	public ArrayList getAllOtherPLPCs(long plpcID, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * The onlyActive flag travels with the selection criteria.
	 */
	public ArrayList getAllPriceListPerCustomers(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException;

	/**
	 * This method and the one below return a raw Hashtable whose keys and values the caller must
	 * cast.
	 */
	public Hashtable getAllProductListPerCustomerDiscounts(ProductListPerCustomer plpc) throws ServerArchipelException;

	public Hashtable getAllProductListPerCustomerPrices(ProductListPerCustomer plpc) throws ServerArchipelException;

	public ArrayList getAllStandardDeliveryLinesForPLPC(long plpcID) throws ServerArchipelException;

	public ArrayList getAllStandardDeliveryLinesForPLPCEndDate(long plpcID, long customerID) throws ServerArchipelException;

	public ArrayList getAllStandardDeliveryLinesForSD(long sdID) throws ServerArchipelException;

	/**
	 * The boolean flags choose which extra data to load, and visibleColumn is a single String.
	 */
	public ArrayList getDetailsAllProductListsPerCustomer(SelectionCriteria sc, long customerID, boolean onlyActive, boolean loadPrices, boolean loadRentalQuantity, boolean loadFixedQuantity, String visibleColumn) throws ServerArchipelException;

	/**
	 * One of the few methods that return a typed List.
	 */
	public List<StandardDelivery> getAllStandardDeliverysPerCustomer(long customerID, boolean onlyActive) throws ServerArchipelException;

	/**
	 * Returns a typed list of Contract, while the method below returns a raw list for the same
	 * SelectionCriteria argument.
	 */
	public ArrayList<Contract> getCollectionForMasterAgreement(SelectionCriteria sc) throws ServerArchipelException;

	public ArrayList getCollectionForRelatedLoanBilling(SelectionCriteria sc) throws ServerArchipelException;

	public PersistentObject getContract(long id) throws ServerArchipelException;

	public ArrayList getContractInUseByCustomers(SelectionCriteria sc) throws ServerArchipelException;

	public PersistentObject getContractPurchaseOrder(long id) throws ServerArchipelException;

	public int getCountSequencePLPDP(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	public ArrayList getCurrentCWRentPrices(ProductListPerCustomer plpc, boolean matchExactCustomerFrequency) throws ServerArchipelException;

	public ArrayList getCurrentWashPrices(ProductListPerCustomer plpc) throws ServerArchipelException;

	public List<DTOPriceRatification> getCustomerDiscountsForRatificationDialog(long customerID, int priceType) throws ServerArchipelException;

	/**
	 * The two price ratification dialog variants take a currencyID that the discount variants
	 * lack.
	 */
	public List<DTOPriceRatification> getCustomerPricesForRatificationDialog(long customerID, int priceType, long currencyID) throws ServerArchipelException;

	public long getCutOffDateForProduct(long customerID, long productID) throws ServerArchipelException;

	public PersistentObject getDefaultTransportArticle() throws ServerArchipelException;

	public long getDeliveryPointOfEmployment(long wearerID, int seqNr) throws ServerArchipelException;

	public ArrayList getFixedInfoForCombosInPLPCScreen() throws ServerArchipelException;

	/**
	 * checkAlsoForDate is passed beside ldate and the four keys.
	 */
	public int getFixedRentQuantity(long ldate, long customerID, long productID, long sizeID, long finMethodID, boolean checkAlsoForDate) throws ServerArchipelException;

	public List<DTOPriceRatification> getGeneralDiscountsForRatificationDialog(int priceType, long generalPriceListID) throws ServerArchipelException;

	public List<DTOPriceRatification> getGeneralPricesForRatificationDialog(int priceType, long generalPriceListID, long currencyID) throws ServerArchipelException;

	public ProductListPerDistributionPoint getLastPLPDP(long customerID, long productID, long sizeDefID, long finMethID) throws ServerArchipelException;

	/**
	 * Takes a distribution point id and returns an int.
	 */
	public int getMaxSequenceForDistributionPoint(long distributionpoint_id) throws ServerArchipelException;

	public ArrayList getPLPDCollectionForInventoryTab(SelectionCriteria sc, long distribPointID) throws ServerArchipelException;

	/**
	 * Two overloads: this one adds lookForStopMovedin and addNrDays to the five arguments it
	 * shares with the one below.
	 */
	public long getNextDeliveryDate(long date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, boolean lookForStopMovedin, long addNrDays) throws ServerArchipelException;

	public long getNextDeliveryDate(long date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays) throws ServerArchipelException;

	/**
	 * Returns the date and the route stop together in one DTO, while
	 * getNextDeliveryDateWithRouteStop below returns only a long.
	 */
	public DTORouteDeliveryDateInfo getNextDeliveryDateAndRouteStop(long startDateL, long processingPlantID, long customerID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException;

	public long getNextDeliveryDateWithRouteStop(long ldate, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException;

	/**
	 * Takes a wearer and a plpcID beside the customer and department, plus the flag
	 * useCustomerPlantWhenNoPlpc.
	 */
	public DTODeliveryDateWithRouteStop getNextDeliveryDateWithRouteStopFromWearer(long ldate, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long wearerID, long plpcID, boolean useCustomerPlantWhenNoPlpc) throws ServerArchipelException;

	/**
	 * Takes the same six arguments as getNextDeliveryDateWithRouteStop but returns a RouteStop.
	 */
	public RouteStop getNextRouteStopForCustomer(long date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException;

	public long getPLPCFinishingMethod(long customerID, long productID, long sizeID) throws ServerArchipelException;

	public POUpdateInfo getPOUpdateInfo(long contractId) throws ServerArchipelException;

	public double getPieceWeight(long productID, long sizeID) throws ServerArchipelException;

	public PriceListPerCustomer getPriceListPerCustomer(long cust_id, int priceType, long gpl_id, long dateActive) throws ServerArchipelException;

	/**
	 * Returns a DTORemoteDataContainerInfo; visibleColumns is final in the signature, which binds
	 * only implementations.
	 */
	public DTORemoteDataContainerInfo getProductListPerCustDataContainer(SelectionCriteria sc, long customerID, boolean onlyActive, boolean loadPrices, final String visibleColumns) throws ServerArchipelException;

	/**
	 * The getProductListPerCustomer variants all take the same five values: customer, product,
	 * size definition, finishing method and a long date. Only this first one adds getDummy.
	 */
	public ProductListPerCustomer getProductListPerCustomerAndActivePrices(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate, boolean getDummy) throws ServerArchipelException;

	public ProductListPerCustomer getProductListPerCustomerAndProductSize(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException;

	public ProductListPerCustomer getProductListPerCustomerForIssue(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException;

	public ProductListPerCustomer getProductListPerCustomerForResValue(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException;

	public ProductListPerCustomer getProductListPerCustomerSmallInfo(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException;

	public ProductSize getProductSize(long productID, long sizeDefinitionID) throws ServerArchipelException;

	public PersistentObject getReferenceWeighingDetails(long id) throws ServerArchipelException;

	public int getRentAmountPerPLPCustomer(long customerID, long productID, long sizeDefID, long finMethID) throws ServerArchipelException;

	public ResidualValueScheme getResidualValSchemeForPLPCReasonCode(long plpcID, long reasonCodeID) throws ServerArchipelException;

	/**
	 * Returns a raw Hashtable, while getSpecificPriceListPriority below returns a single int for
	 * one price type.
	 */
	public Hashtable getSpecificDiscountListPriorities(long customerID, long ldate) throws ServerArchipelException;

	public Hashtable getSpecificPriceListPriorities(long customerID, long ldate) throws ServerArchipelException;

	public int getSpecificPriceListPriority(long customerID, int priceType, long ldate) throws ServerArchipelException;

	/**
	 * The sequence is a byte, so only values from -128 to 127 can be passed.
	 */
	public PersistentObject getStandardDelivery(long distributionpoint_id, byte sequence) throws ServerArchipelException;

	public PersistentObject getStandardDeliveryForConsumptionPoint(long id, long customerID) throws ServerArchipelException;

	/**
	 * Two overloads; the longer one adds isPercentageOption and a double percentage.
	 */
	public int getSumOfStandardDelAmountForAutoSoil(long customerID, long productID, long sizeID, long finishingMethodID, long dayID) throws ServerArchipelException;

	public int getSumOfStandardDelAmountForAutoSoil(long customerID, long productID, long sizeID, long finishingMethodID, long dayID, boolean isPercentageOption, double percentage) throws ServerArchipelException;

	/**
	 * Returns the concrete WeighingCategoryPerCustomer type for one customer, category and long
	 * date.
	 */
	public WeighingCategoryPerCustomer getWeighingCategoryPerCustomerAndActivePrice(long customerID, long weighingCategoryID, long ldate) throws ServerArchipelException;

	/**
	 * Two overloads; the longer one also takes invoice and internal processing unit ids and a
	 * checkInternalBU flag.
	 */
	public ArrayList getAllWeighingCategoryPerCustomersByBU(long customer_id, long processBU_id, boolean callFromWeighingTicketTS, boolean checkInvoiceBU) throws ServerArchipelException;

	public ArrayList getAllWeighingCategoryPerCustomersByBU(long customer_id, long processBU_id, long invoiceBU_id, long internalProcessingBU_ID, boolean callFromWeighingTicketTS, boolean checkInternalBU, boolean checkInvoiceBU) throws ServerArchipelException;

	/**
	 * Takes a language code and a raw list worders, and returns a raw list.
	 */
	public ArrayList getWorkOrderIDsForReport(long stockRoomID, String languageCode, ArrayList worders) throws ServerArchipelException;

	public boolean isCustomerVisitedOrHasMovedInStop(long lvisitDate, long customerID, boolean checkNonBusinessDays) throws ServerArchipelException;

	/**
	 * The EAN number is a long, so leading zeros cannot be carried in it.
	 */
	public boolean isEANPNumberUnique(long customerID, long plpcID, long eanNumber) throws ServerArchipelException;

	public boolean isProductDefinedInCustomerContract(long productID, long customerID) throws ServerArchipelException;

	public boolean isProductDefinedInPriceListPerCustomer(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	public boolean isProductInActiveSeasonChargedWashings(long ldate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int weekNo) throws ServerArchipelException;

	public boolean isSystemUserInMaintenanceGroup(long contractID, long systemUserID) throws ServerArchipelException;

	/**
	 * Returns an int count for a customer, an int combinedTransportationNr and a standard delivery
	 * id.
	 */
	public int noOfCPSameCombinedTransportationNr(long custID, int combinedTransportationNr, long standarddeliveryID) throws ServerArchipelException;

	/**
	 * This method and the next return the saved list object, while the prices or discounts arrive
	 * as a raw list.
	 */
	public ContractDiscountList saveAllGeneralContractDiscounts(int priceType, Contract contract, ArrayList discounts) throws ServerArchipelException;

	public ContractPriceList saveAllGeneralContractPrices(int priceType, Contract contract, ArrayList prices) throws ServerArchipelException;

	/**
	 * Takes the raw list conatctIDs and returns a raw list.
	 */
	public ArrayList sendEmail(ArrayList conatctIDs) throws ServerArchipelException;

	/**
	 * Takes one int chargeExcess and the raw list plpcIDs.
	 */
	public void updateChargeExcess(int chargeExcess, ArrayList plpcIDs) throws ServerArchipelException;

	public void updateContractPurchaseOrder(ContractPurchaseOrder obj) throws ServerArchipelException;

	/**
	 * Has no throws clause and takes the base PersistentObject type.
	 */
	public void updatePLPCContainer(PersistentObject obj);

	/**
	 * The two flags travel with the entry, and no value is returned.
	 */
	public void updateProductListPerCustomer(ProductListPerCustomer obj, boolean updateUnderlyingSDLEndDate, boolean quitMat) throws ServerArchipelException;

	public void updateReferenceWeighingDetails(ReferenceWeighingDetails obj) throws ServerArchipelException;

	/**
	 * Three flags travel with the standard delivery, and no value is returned.
	 */
	public void updateStandardDelivery(StandardDelivery obj, boolean updatePLPDforPlannedData, boolean updateSDLforRecalcMinStockQty, boolean updateSDLforRecalcStdDelQty) throws ServerArchipelException;

	/**
	 * Seven overloads share the customer and product keys. The longer ones add, in growing order,
	 * the size-star flag, the distribution point, excludeConvertedPlpc and fmID. Two variants take
	 * the distribution point without the flag.
	 */
	public ArrayList getAllProductContractSizes(long customerID, long productID) throws ServerArchipelException;

	public ArrayList getAllProductContractSizes(long customerID, long productID, boolean takeSizesFromProductWhenSizeStar) throws ServerArchipelException;

	public ArrayList getAllProductContractSizes(long customerID, long productID, boolean takeSizesFromProductWhenSizeStar, long distributionPointID) throws ServerArchipelException;

	public ArrayList getAllProductContractSizes(long customerID, long productID, boolean takeSizesFromProductWhenSizeStar, long distributionPointID, boolean excludeConvertedPlpc) throws ServerArchipelException;

	public ArrayList getAllProductContractSizes(long customerID, long productID, boolean takeSizesFromProductWhenSizeStar, long distributionPointID, boolean excludeConvertedPlpc, long fmID) throws ServerArchipelException;

	public ArrayList getAllProductContractSizes(long customerID, long productID, long distributionPointID) throws ServerArchipelException;

	public ArrayList getAllProductContractSizes(long customerID, long productID, long distributionPointID, boolean excludeConvertedPlpc) throws ServerArchipelException;

	/**
	 * Two filter ids follow the customer and product keys.
	 */
	public ArrayList getProdContractSizeDefInPriceListPerCustomer(long customerID, long productID, long filterForPriceListPerCustomer_CustomerID, long filterForPriceListPerCustomer_FinMethodID) throws ServerArchipelException;

	/**
	 * Two overloads; the longer one adds checkStopsWihtoutDistributionPoint before the business
	 * unit id.
	 */
	public java.util.ArrayList getStatusFromStopsForDateField(long distributionPointID, long customerIDOfDistribPoint, int year, long processingBusinessUnitID) throws ServerArchipelException;

	public java.util.ArrayList getStatusFromStopsForDateField(long distributionPointID, long customerIDOfDistribPoint, int year, boolean checkStopsWihtoutDistributionPoint, long processingBusinessUnitID) throws ServerArchipelException;
}
