/*
 * Declares the product services: lookups of products, sizes, finishing methods, modification
 * groups, product conversions, supplier products, transport articles, treatments and washing
 * processes, plus adding, updating and deleting a product. Every method can fail with the checked
 * ServerArchipelException, so callers must catch or declare it. Many results are raw ArrayList or
 * PersistentObject, which leaves the element type to the caller's cast, while the generic ones
 * name theirs. Most lookups are keyed by long ids, and overloads extend a base query with further
 * filter arguments.
 */
package obvatia.bl.product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import obvatia.bl.IGenericManager;
import obvatia.callback.CallbackObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductConvWrInventory;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dto.customer.DTOPlpcEmblemTemplateInfo;
import obvatia.dto.product.DTOProductConversion;
import obvatia.dto.product.DTOSupplierPerProductSizes;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Product management: the services of ProductMgr that the client and the other managers call.
 */
public interface IProductMgr extends IGenericManager
{
	/**
	 * Returns a raw list, so its element type is fixed by the implementation, not by this
	 * signature.
	 */
	public ArrayList getAllLinkWeighingCategorys(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Three overloads resolve the invoicing business unit from a customer and a product, each
	 * adding one argument to the previous one; the PersistentObject result must be cast by the
	 * caller.
	 */
	public PersistentObject getInvoiceBusinessUnitForProduct(long customerID, long productID) throws ServerArchipelException;

	public PersistentObject getInvoiceBusinessUnitForProduct(long customerID, long productID, boolean checkInternalBU) throws ServerArchipelException;

	/**
	 * The last argument is a Boolean wrapper, so null can be passed besides true and false.
	 */
	public PersistentObject getInvoiceBusinessUnitForProduct(long customerID, long productID, boolean checkInternalBU, Boolean excludeFilterForCurrentBUCustomerActivities) throws ServerArchipelException;

	/**
	 * The processing business unit id comes first, ahead of the customer and product ids.
	 */
	public PersistentObject getInternalProcessingBusinessUnitForProduct(long processBusinessUnitId, long customerID, long productID) throws ServerArchipelException;

	/**
	 * These overloads take a distribution point and a byte sequence number instead of a product
	 * id; a plain int literal must be cast to byte to reach them rather than an overload taking
	 * boolean.
	 */
	public PersistentObject getInvoiceBusinessUnitForProduct(long customerID, long distributionPointID, byte sequenceNumber) throws ServerArchipelException;

	public PersistentObject getInvoiceBusinessUnitForProduct(long customerID, long distributionPointID, byte sequenceNumber, Boolean excludeFilterForCurrentBUCustomerActivities) throws ServerArchipelException;

	public ArrayList getAllSubstituteProducts(long productGroupID, long sizeID, boolean onlyStock) throws ServerArchipelException;

	public ArrayList getAllSubstituteSizes(long productID, long sizeID, boolean onlyAvailableStock) throws ServerArchipelException;

	/**
	 * Here businessUnitID comes before customerID; the overloads further down that take a Boolean
	 * put customerID first, and since both are long a swapped call still compiles.
	 */
	public ArrayList getAllProductsPerCustomer(long businessUnitID, long customerID, boolean onlyActive, boolean checkInvoiceBU, ArrayList allowedTypesOfMerchandise) throws ServerArchipelException;

	/**
	 * Two Boolean wrappers and two raw ArrayList filters; the longer overload adds three booleans
	 * and a long delivery date.
	 */
	public ArrayList getAllProductsPerCustomerInvBU(long invoiceBusinessUnitID, long customerID, Boolean onlyActive, ArrayList allowedTypesOfMerchandise, ArrayList allowedBillingMethods, Boolean onlyActiveProducts) throws ServerArchipelException;

	public ArrayList getAllProductsPerCustomerInvBU(long invoiceBusinessUnitID, long customerID, Boolean onlyActive, ArrayList allowedTypesOfMerchandise, ArrayList allowedBillingMethods, Boolean onlyActiveProducts, boolean filterInternalProcessingCurrentBU, boolean checkInvoiceBU, boolean checkCleanCount, long deliveryDateL) throws ServerArchipelException;

	public ArrayList getAllProductsPerCustomer(long businessUnitID, long customerID, boolean onlyActive) throws ServerArchipelException;

	/**
	 * invoiceBusinessUnitID sits between businessUnitID and customerID.
	 */
	public ArrayList getAllProductsPerCustomer(long businessUnitID, long invoiceBusinessUnitID, long customerID, boolean onlyActive, boolean checkCleanCount, long deliveryDateL) throws ServerArchipelException;

	public ArrayList getAllProductsPerCustomerForStock(long businessUnitID, long customerID, boolean onlyActive) throws ServerArchipelException;

	/**
	 * customerID comes first in this overload and in the three after it.
	 */
	public ArrayList getAllProductsPerCustomer(long customerID, long businessUnitID, Boolean onlyActive, ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods) throws ServerArchipelException;

	/**
	 * Adds a String filter, uniquePoolProducts, after the two list filters.
	 */
	public ArrayList getAllProductsPerCustomer(long customerID, long businessUnitID, Boolean onlyActive, ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods, String uniquePoolProducts) throws ServerArchipelException;

	public ArrayList getAllProductsPerCustomer(long customerID, long businessUnitID, Boolean onlyActive, ArrayList allowedMerchandizeTypes, boolean activeProducts) throws ServerArchipelException;

	/**
	 * The longest form adds a boolean isCalledFromORS and two more business unit ids.
	 */
	public ArrayList getAllProductsPerCustomer(long customerID, long businessUnitID, Boolean onlyActive, ArrayList allowedMerchandizeTypes, boolean activeProducts, boolean isCalledFromORS, long processingBuID, long internalBuID) throws ServerArchipelException;

	public ArrayList getAllProducts(SelectionCriteria sc) throws ServerArchipelException;

	public ArrayList getAllProductsTurnoverGroups(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Returns an int code rather than an object.
	 */
	public int getTypeOfMerchandiseFromPLPC(long plpcID) throws ServerArchipelException;

	public ArrayList getMerchandiseGarmentsPerCustomer(long customerID) throws ServerArchipelException;

	/**
	 * Adds the excludeConvertedPlpc flag to the one-argument form.
	 */
	public ArrayList getMerchandiseGarmentsPerCustomer(long customerID, boolean excludeConvertedPlpc) throws ServerArchipelException;

	public ArrayList getMerchandiseGarmentsAndNonGarmentsPerCustomer(long customerID, boolean excludeConvertedPlpc, boolean onlyActive) throws ServerArchipelException;

	public ArrayList getMerchandiseNonGarmentsPerCustomer(long customerID, boolean excludeConvertedPlpc, boolean onlyActive) throws ServerArchipelException;

	public ArrayList getGarmentsAndNonGarmentsForWorkOrder(long customerID, long distributionPointID) throws ServerArchipelException;

	public ArrayList getNonGarmentsForWorkOrder(long customerID, long distributionPointID) throws ServerArchipelException;

	/**
	 * Dates in this interface, such as deliveryDate here, are passed as long values; the overload
	 * below adds isORPack.
	 */
	public ArrayList getAllProductsPerDistributionPoint(long customerID, long distributionPointID, long departmentID, long deliveryDate, boolean onlySER) throws ServerArchipelException;

	public ArrayList getAllProductsPerDistributionPoint(long customerID, long distributionPointID, long departmentID, long deliveryDate, boolean onlySER, boolean isORPack) throws ServerArchipelException;

	/**
	 * customerSelection and productCategory are int codes, and startDateL is a long date.
	 */
	public ArrayList refreshProductsForConversion(long customerID, int customerSelection, long startDateL, int productCategory) throws ServerArchipelException;

	public ArrayList getMerchandiseGarmentsPerCustomerMinimalInfo(long customerID) throws ServerArchipelException;

	public ArrayList getMerchandiseGarmentsPerCustomerMinimalInfo(long customerID, boolean excludeConvertedPlpc) throws ServerArchipelException;

	public ArrayList getAllProductsOrModels(SelectionCriteria sc, long buID) throws ServerArchipelException;

	/**
	 * getProduct, both getProductComplete overloads and getProductInfo all take the product id and
	 * return a PersistentObject; the second getProductComplete adds a flag for finishing method
	 * charges.
	 */
	public PersistentObject getProduct(long id) throws ServerArchipelException;

	public PersistentObject getProductComplete(long id) throws ServerArchipelException;

	public PersistentObject getProductComplete(long id, boolean loadProductFinishingMethodCharge) throws ServerArchipelException;

	public boolean hasModels(long productID) throws ServerArchipelException;

	public PersistentObject getProductInfo(long id) throws ServerArchipelException;

	/**
	 * addProduct returns a long, while updateProduct and deleteProduct return nothing, so a
	 * failure shows only as the exception.
	 */
	public long addProduct(PersistentObject obj) throws ServerArchipelException;

	public void updateProduct(PersistentObject obj) throws ServerArchipelException;

	public void deleteProduct(long id) throws ServerArchipelException;

	public boolean isProductAPackContent(long productID) throws ServerArchipelException;

	public ArrayList getPackContentsWithNoPLPC(long packID, long customerID) throws ServerArchipelException;

	public ArrayList getAllSizeDefinitionsForProduct(long productID) throws ServerArchipelException;

	public boolean existsProductFinishingMethod(long productID, long finishingMethodID) throws ServerArchipelException;

	public boolean existsProductSize(long productID, long sizeID) throws ServerArchipelException;

	public ArrayList getAllFinishingMethodsForProduct(long productID) throws ServerArchipelException;

	public ArrayList getAllFinishingMethodsForProductWithoutSpecialCharge(long productID) throws ServerArchipelException;

	/**
	 * Takes the product id plus a customer id and a size definition id that filter on the price
	 * list per customer.
	 */
	public ArrayList getAllProductFinMethWithoutSpChInPriceListPerCustomer(long productID, long filterForPriceListPerCustomer_CustomerID, long filterForPriceListPerCustomer_SizeDefID) throws ServerArchipelException;

	/**
	 * Takes a list of Long ids and returns a map from Long to raw ArrayList.
	 */
	public HashMap<Long, ArrayList> getAllModificationGroupsForW(ArrayList<Long> productIDs) throws ServerArchipelException;

	public ArrayList<ProductModificationGroup> getAllModificationGroupsForProduct(long productID) throws ServerArchipelException;

	/**
	 * Adds loadDetails to the one-argument form.
	 */
	public ArrayList<ProductModificationGroup> getAllModificationGroupsForProduct(long productID, boolean loadDetails) throws ServerArchipelException;

	public ArrayList getModificationsOfProduct(long productID, int productModificationSeqNr, boolean onlyWEB) throws ServerArchipelException;

	/**
	 * Adds uniqueItemId to the productModificationSeqNr and onlyWEB filters.
	 */
	public ArrayList getModificationsOfProduct(long productID, int productModificationSeqNr, boolean onlyWEB, long uniqueItemId) throws ServerArchipelException;

	/**
	 * eanNumber is a long, so leading zeros of a code cannot be carried.
	 */
	public boolean isEANPNumberUnique(long productID, long eanNumber) throws ServerArchipelException;

	public ArrayList getAllFinishingMethods(boolean flag, Language language) throws ServerArchipelException;

	/**
	 * Returns the star as a typed FinishingMethod; ImportProductAssign instead reads only the
	 * star's id through IPDFinishingMethod.
	 */
	public FinishingMethod getFinishingMethodStar() throws ServerArchipelException;

	public long getMaxLegacyProductCode() throws ServerArchipelException;

	public ArrayList loadAllActiveQualityTestTypesAvailable() throws ServerArchipelException;

	public QualityTestType getDefaultQualityTestType() throws ServerArchipelException;

	/**
	 * Returns a short, so a sequence must fit between -32768 and 32767.
	 */
	public short getSequenceOfProductSize(long productID, long sizeID) throws ServerArchipelException;

	public boolean isTreatmentTypeConnectedToBU(long treatmentTypeID) throws ServerArchipelException;

	public boolean isAlternativeForSize(long sizeDefID, long alternativeSIzeToCheck) throws ServerArchipelException;

	public ArrayList getAllAlternativeSizesForProductSize(long sizeDefID, long productID) throws ServerArchipelException;

	public List<DTOPlpcEmblemTemplateInfo> getAllEmblemTemplatesFromPlpcForProductConversion(long customerID, long productId, int customerSelection) throws ServerArchipelException;

	public boolean isUniquePoolItem(long productID) throws ServerArchipelException;

	public boolean existsProductConversionForSourcePlpc(long sourcePlpcID) throws ServerArchipelException;

	public ProductConversionLine getProductLineToConvertTo(long sourcePlpcID, long productConversionID) throws ServerArchipelException;

	/**
	 * Returns an int billing method code; the overload adds a long delivery date.
	 */
	public int getPLPCBillingMethod(long customerID, long productID, long sizeID, long finishingmethodID) throws ServerArchipelException;

	public int getPLPCBillingMethod(long customerID, long productID, long sizeID, long finishingmethodID, long deliveryDate) throws ServerArchipelException;

	public int getPackingSequence(long productID) throws ServerArchipelException;

	/**
	 * Typed list filtered by conversion, int customer selection, customer, product and a long
	 * start date.
	 */
	public ArrayList<ProductConvWrInventory> getAllProductConvWrInventories(long productConversionId, int customerSelection, long customerID, long productId, long startDateL) throws ServerArchipelException;

	/**
	 * customerField is a String here, unlike the int customerSelection of the other conversion
	 * methods.
	 */
	public ArrayList getAllSizesForConversion(long customerID, String customerField, long productID) throws ServerArchipelException;

	public BusinessUnit getProcessingBUByProductGroup(long productID, long customerId) throws ServerArchipelException;

	public DTOProductConversion getProductConversionDTO(long customerID, long productID, boolean addMode, long distributionPointId) throws ServerArchipelException;

	/**
	 * checkDate is an int, not a boolean, beside the boolean checkSource.
	 */
	public ProductConversionSize getProductConversionForIssue(long customerID, long sourceProductID, long wearerInventoryID, long sourceSizeDefinitionID, int checkDate, boolean checkSource) throws ServerArchipelException;

	public boolean isModificationActive(long id) throws ServerArchipelException;

	/**
	 * Returns typed FinishingMethod objects for a product and size at a distribution point,
	 * department and delivery date.
	 */
	public ArrayList<FinishingMethod> getFinishingMethodsFromCPL(long customerID, long productID, long distribPointID, long departmentID, long deliveryDate, long sizeDefinitionID) throws ServerArchipelException;

	public boolean existsProductConversionForWearerInvProductAndSizeDef(long customerId, long sourceProductId, long destinationProductId, long sourceSizeDefId, long destinationSizeDefId, long wearerInvId) throws ServerArchipelException;

	/**
	 * Parameter order differs from getPLPCBillingMethod: product, size and finishing method come
	 * before the customer, and all four are long, so a reordered call compiles.
	 */
	public boolean isEasyCareFromPLPC(long product_id, long sizedefinition_id, long finishingmethod_id, long customer_id) throws ServerArchipelException;

	public ArrayList getAllFinishingMethodsForConversion(long customerID, String customerField, long productID) throws ServerArchipelException;

	/**
	 * Four overloads add, in turn, a long date, loadSpecialCharge and excludeConvertedPlpc.
	 */
	public ArrayList getAllProductContractFinishingMethods(long customerID, long productID) throws ServerArchipelException;

	public ArrayList getAllProductContractFinishingMethods(long customerID, long productID, long lDate) throws ServerArchipelException;

	public ArrayList getAllProductContractFinishingMethods(long customerID, long productID, long lDate, boolean loadSpecialCharge) throws ServerArchipelException;

	public ArrayList getAllProductContractFinishingMethods(long customerID, long productID, long date, boolean loadSpecialCharge, boolean excludeConvertedPlpc) throws ServerArchipelException;

	public ArrayList getAllProductContractFinishingMethodsAndCheckDefined(long customerID, long prodID, long sizeID) throws ServerArchipelException;

	public ArrayList getProductContractFinMethInPriceListPerCustomer(long customerID, long productID, long filterForPriceListPerCustomer_CustomerID, long filterForPriceListPerCustomer_SizeDefID) throws ServerArchipelException;

	/**
	 * These two overloads differ only in their last argument, a long supplierID or a boolean
	 * forExternalSuppliers, so the argument's type chooses which one is called.
	 */
	public ArrayList<DTOSupplierPerProductSizes> getAllAggSupplierProductsForProductSize(long productID, long sizeDefinitionID, long referenceDate, boolean checkDate, long supplierID) throws ServerArchipelException;

	public ArrayList<DTOSupplierPerProductSizes> getAllAggSupplierProductsForProductSize(long productID, long sizeDefinitionID, long referenceDate, boolean checkDate, boolean forExternalSuppliers) throws ServerArchipelException;

	public boolean hasOrderingTermsLinkedToSupplierProducts(long supplierModelID) throws ServerArchipelException;

	public boolean hasOrderingTermsLinkedToSupplierProductSizes(long supplierProductID) throws ServerArchipelException;

	public boolean hasPriceTermsLinkedToSupplierProducts(long supplierModelID) throws ServerArchipelException;

	public boolean hasPriceTermsLinkedToSupplierProductSizes(long supplierProductID) throws ServerArchipelException;

	/**
	 * Returns a String; testRun is the last argument, after the plant id.
	 */
	public String convertProduct(long fromProductID, long intoProductID, long fromSizeID, long intoSizeID, long plantID, boolean testRun) throws ServerArchipelException;

	public ArrayList<Product> getPhaseInOutProductsForPLPC(long plpcID) throws ServerArchipelException;

	public List<Product> getAllProductsForProdSizeAggSupplModel(long supplierModelID) throws ServerArchipelException;

	public List<Product> getAllProductsForProdSizeAggSupplProductSize(long aggSupplierProductSizeID) throws ServerArchipelException;

	public List<SizeDefinition> getAllSizesForProdSizeAggSupplProduct(long productID, long aggSupplierProductID) throws ServerArchipelException;

	public List<SizeDefinition> getAllSizesForProdSizeAggSupplModel(long productID, long supplierModelID) throws ServerArchipelException;

	/**
	 * Takes the supplier product id followed by a laundry product id and a laundry size id.
	 */
	public List<AggSupplierProductSize> getAggSupplierProductSizesForManualPREQ(long aggSupplierProductID, long laundryProductID, long laundrySizeID) throws ServerArchipelException;

	public ArrayList<SupplierModel> getSupplierModelListsDynamic(SelectionCriteria sc) throws ServerArchipelException;

	public ArrayList<AggSupplierProduct> getAggSupplierProductListsDynamic(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * The SelectionCriteria is named condition here rather than sc.
	 */
	public ArrayList<AggSupplierProductSize> getAggSupplierProductSizeCollectionForPurchaseOrderLine(SelectionCriteria condition) throws ServerArchipelException;

	public ArrayList<ProductTransportArticle> getTransportArticlesPerProduct(long productID) throws ServerArchipelException;

	public ArrayList<ProductTransportArticle> getTransportArticlesPerProductSize(long productID, long sizeID) throws ServerArchipelException;

	public ArrayList<ProductTransportArticle> getTransportArticlesPerPlantProduct(long plantID, long productID) throws ServerArchipelException;

	public ArrayList<ProductTransportArticle> getTransportArticlesPerPlantProductSize(long plantID, long productID, long sizeID) throws ServerArchipelException;

	/**
	 * The four save methods take raw lists of lines and return nothing; each matches a getter
	 * above at the same level: product, product size, plant product and plant product size.
	 */
	public void saveTransportArticlesPerProduct(ArrayList lines) throws ServerArchipelException;

	public void saveTransportArticlesPerProductSize(ArrayList lines) throws ServerArchipelException;

	public void saveTransportArticlesPerPlantProduct(ArrayList lines) throws ServerArchipelException;

	public void saveTransportArticlesPerPlantProductSize(ArrayList lines) throws ServerArchipelException;

	public List<TreatmentsPerSubcontractor> getAllTreatmentsTypePerSubcontractor(long subcontractorID) throws ServerArchipelException;

	public List<TreatmentType> getAllExternalAvailableTreatmentsType(long subcontractorID) throws ServerArchipelException;

	/**
	 * Packing group at two levels, product and plant product, both as int.
	 */
	public int getProductPackingGroup(long productID) throws ServerArchipelException;

	public int getPlantProductPackingGroup(long plantID, long productID) throws ServerArchipelException;

	public ArrayList<WashingProcess> getWashingProcessesForMachine(long machineID) throws ServerArchipelException;

	/**
	 * Takes no arguments, so the plant is not passed in by the caller.
	 */
	public List<Subcontractor> getAllSubcontractorsForCurrentPlant() throws ServerArchipelException;

	public ArrayList<WashingProcess> getWashingProcessesForActiveMachinesOfPlant(long plantID) throws ServerArchipelException;

	/**
	 * Four existence checks mirror the four transport article levels.
	 */
	public boolean existsMaxCartTransportArticlesPerProduct(long productID) throws ServerArchipelException;

	public boolean existsMaxCartTransportArticlesPerPlantProduct(long plantID, long productID) throws ServerArchipelException;

	public boolean existsMaxCartTransportArticlesPerProductSize(long productID, long sizeDefID) throws ServerArchipelException;

	public boolean existsMaxCartTransportArticlesPerPlantProductSize(long plantID, long productID, long sizeDefID) throws ServerArchipelException;

	public boolean existsActiveSuppProdWithModificationsForSupplier(long supplierID) throws ServerArchipelException;

	/**
	 * Returns a map from Long to Long for a customer, a destination product and size, and a wearer
	 * inventory id.
	 */
	public HashMap<Long, Long> getAllProductConversionForScannedUI(long custID, long destProdID, long destSizeID, long wiID) throws ServerArchipelException;

	/**
	 * Declared without public, but interface methods are public and abstract all the same. Takes a
	 * CallbackObject, the type ImportProductAssign.importProduct also receives for progress, plus
	 * id filters, an int product type and an int order-by code.
	 */
	ArrayList getAllProductsForSearchField(CallbackObject pl, SelectionCriteria sc, long processedBUID, long customerID, long invoicedBUID, long productGroupID, int productType, int orderByCondition, ArrayList allowedTypesOfMerchandize, ArrayList allowedSoilMethods, boolean alsoNotExisting) throws ServerArchipelException;

	ArrayList getAllSizeDefinitionsForProductWithoutStar(long productID) throws ServerArchipelException;

	/**
	 * Size counterpart of getFinishingMethodStar.
	 */
	SizeDefinition getSizeDefinitionStar() throws ServerArchipelException;

	ArrayList getAllFinishedSizeDefinitions(long sizeDefID) throws ServerArchipelException;

	/**
	 * Adds filterOnAlternativeSize to the one-argument form.
	 */
	ArrayList getAllFinishedSizeDefinitions(long sizeDefID, boolean filterOnAlternativeSize) throws ServerArchipelException;

	ArrayList getProductSizeFromCPL(long customerID,long productID, long distribPointID, long departmentID, long deliveryDate) throws ServerArchipelException;

	/**
	 * Mirrors getAllProductFinMethWithoutSpChInPriceListPerCustomer, with a finishing method id in
	 * place of the size definition id.
	 */
	ArrayList getAllProductSizesInPriceListPerCustomer(long productID, long filterForPriceListPerCustomer_CustomerID, long filterForPriceListPerCustomer_FinMethodID) throws ServerArchipelException;

	List<SizeDefinition> getAllSizesForProdSizeAggSupplProdSize(long productID, long aggSupplierProductSizeID) throws ServerArchipelException;

	List<Product> getAllProductsForProdSizeAggSupplProduct(long aggSupplierProductID) throws ServerArchipelException;
}
