/*
 * Declares the data-access contract for Product, extending IPersistenceDelegate with lookups
 * across business units, customers, suppliers, stock, packing, lot numbers, exports and product
 * conversion. Most methods take the caller's Transaction first so that they share its unit of
 * work. Ten take none and so are not handed the caller's transaction, and
 * getCollectionForSearchField puts a CallbackObject before it. Many queries come as overload
 * families whose longer members add trailing flags or ids, and many list results are raw
 * ArrayLists whose element type the caller must know. Every method reports failure through
 * ServerArchipelException.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.BundleProduct;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductModificationGroup;
import obvatia.bl.product.Supplier;
import obvatia.callback.CallbackObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.customer.DTOPlpcEmblemTemplateInfo;
import obvatia.dto.ga.GAProductDTO;
import obvatia.dto.id.ItemDispenseProductDTO;
import obvatia.dto.la.LAProductDTO;
import obvatia.dto.ra.ProductDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.OutputStreamWriter;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

public interface IPDProduct extends IPersistenceDelegate<Product> {

    /**
     * The business unit that invoices the customer's product (the customer activity of its
     * product group); null when there is none.
     */
    public BusinessUnit getInvoiceBusinessUnit(Transaction t, long customerID, long productID) throws ServerArchipelException;

    /**
     * Each longer overload appends one more flag in the order excludeFilterForCurrentBU,
     * checkInternalBU, onlyActiveProductList, so positional booleans must follow that order.
     */
    public BusinessUnit getInvoiceBusinessUnit(Transaction t, long customerID, long productID, boolean excludeFilterForCurrentBU) throws ServerArchipelException;

    public BusinessUnit getInvoiceBusinessUnit(Transaction t, long customerID, long productID, boolean excludeFilterForCurrentBU, boolean checkInternalBU) throws ServerArchipelException;

    public BusinessUnit getInvoiceBusinessUnit(Transaction t, long customerID, long productID, boolean excludeFilterForCurrentBU, boolean checkInternalBU, boolean onlyActiveProductList) throws ServerArchipelException;

    /**
     * This method takes productID before customerID, while the invoice and process lookups around
     * it take customerID first. Both are longs, so swapped arguments compile without complaint.
     */
    public BusinessUnit getProcessingBUByProductGroup(Transaction t, long productID, long customerID) throws ServerArchipelException;

    public BusinessUnit getProcessBusinessUnit(Transaction t, long customerID, long productID) throws ServerArchipelException;

    /**
     * Unlike the lookups above, this one also takes a processing business unit id that the caller
     * already holds, ahead of customer and product.
     */
    public BusinessUnit getInternalProcessingBusinessUnitForProduct(Transaction t, long processBusinessUnitID, long customerID, long productID) throws ServerArchipelException;

    public long getParentProductId(Transaction t, long productID) throws ServerArchipelException;

    /**
     * No Transaction parameter is taken, so this write runs in a transaction of its own.
     */
    public void createProductFinishingMethod(PersistentObject parent) throws ServerArchipelException;

    public void loadInfoForPrintQueue(Transaction t, Product product, Language lang) throws ServerArchipelException;

    /**
     * Takes a business unit id beside the SelectionCriteria, unlike dynamicGetCollection, which
     * takes the criteria alone.
     */
    public ArrayList getCollection(Transaction t, SelectionCriteria criteria, long businessUnitID) throws ServerArchipelException;

    public ArrayList getAllProductsTurnoverGroups(Transaction t, SelectionCriteria criteria) throws ServerArchipelException;

    /**
     * Takes no Transaction; tableName names the product list table to look in.
     */
    public boolean checkForActiveLines(String tableName, long productID, long finishingMethodID, long sizeDefinitionID) throws ServerArchipelException;

    /**
     * Four yes/no checks keyed by product id alone; a caller that needs all four answers makes
     * four calls.
     */
    public boolean hasModels(Transaction t, long productID) throws ServerArchipelException;

    public boolean existItemsInStock(Transaction t, long productID) throws ServerArchipelException;

    public boolean existStandardLocations(Transaction t, long productID) throws ServerArchipelException;

    public boolean isRecordPassiveStock(Transaction t, long productID) throws ServerArchipelException;

    public Supplier getSupplierInfo(Transaction t, long productID) throws ServerArchipelException;

    /**
     * Takes no key beyond the transaction and returns the result as a long.
     */
    public long getMaxLegacyProductCode(Transaction t) throws ServerArchipelException;

    public ArrayList getAllStockRoomProducts(Transaction t, long stockRoomLocationID) throws ServerArchipelException;

    /**
     * getDescription is keyed by product id and getLinkDescription by a product link id; both take
     * the language id for the text.
     */
    public String getDescription(Transaction t, long productID, long languageID) throws ServerArchipelException;

    public String getLinkDescription(Transaction t, long productLinkID, long languageID) throws ServerArchipelException;

    public TreatmentCheckScheme getTreatmentCheckScheme(Transaction t, long productID) throws ServerArchipelException;

    /**
     * Writes, inside the caller's transaction, for one Product and one Customer passed as objects
     * rather than ids.
     */
    public void createPgpcAndCustomerActivities(Transaction t, Product product, Customer customer) throws ServerArchipelException;

    public ArrayList getAllProductsMinimalInfo(Transaction t, SelectionCriteria criteria) throws ServerArchipelException;

    public ArrayList getAllProductsPerProductGroupAndActivePLPC(Transaction t, long productGroupID, long customerID) throws ServerArchipelException;

    public void loadProductDefined(Transaction t, Product product, long customerID) throws ServerArchipelException;

    public ArrayList getAllProductsPerTreatmentCheckScheme(Transaction t, long treatmentCheckSchemeID, SelectionCriteria criteria) throws ServerArchipelException;

    /**
     * Three int lookups by product id: packing sequence, its delivery-variation form, and packing
     * group.
     */
    public int getPackingSequence(Transaction t, long productID) throws ServerArchipelException;

    public boolean isUniquePoolItem(Transaction t, long productID) throws ServerArchipelException;

    public ArrayList dynamicGetCollection(Transaction t, SelectionCriteria criteria) throws ServerArchipelException;

    public int getFulfillmentGroup(Transaction t, long productID) throws ServerArchipelException;

    public int getTypeOfMerchandise(Transaction transaction, long productID) throws ServerArchipelException;

    public Product loadProdForSearchField(Transaction t, String productCode, boolean searchForNotExisting) throws ServerArchipelException;

    public ArrayList getAllProductsForTouchScreenSearch(Transaction t, SelectionCriteria criteria) throws ServerArchipelException;

    public void loadDetails(Transaction t, Product product, boolean withSizes, boolean loadProductFinishingMethodCharge) throws ServerArchipelException;

    public Product loadProdSizesAndProdFM(Transaction t, Product product) throws ServerArchipelException;

    public Product getProductFabricInfo(Transaction t, long productID, long languageID) throws ServerArchipelException;

    public void updateTurnOverGroupsForProduct(Transaction t, Product product) throws ServerArchipelException;

    /**
     * The EAN number travels as a long, so leading zeros of a printed code are not carried: for
     * example, "0123456789012" arrives as 123456789012.
     */
    public boolean isEANNumberUnique(Transaction t, long productID, long eanNumber) throws ServerArchipelException;

    public String getProductDescriptionForProduct(Transaction transaction, long productID) throws ServerArchipelException;

    public Product getProductMinimalInfo(Transaction transaction, long productID) throws ServerArchipelException;

    /**
     * Three List<Product> lookups keyed by aggregate supplier product size, aggregate supplier
     * product and supplier model respectively.
     */
    public List<Product> getAllProductsForProdSizeAggSupplProductSize(Transaction t, long aggSupplierProductSizeID) throws ServerArchipelException;

    public List<Product> getAllProductsForProdSizeAggSupplProduct(Transaction t, long aggSupplierProductID) throws ServerArchipelException;

    public List<Product> getAllProductsForProdSizeAggSupplModel(Transaction t, long supplierModelID) throws ServerArchipelException;

    public boolean isAlternativeSizeReservation(Transaction t, long productID) throws ServerArchipelException;

    public int getPackingSequenceForDeliveryVariations(Transaction t, long productID) throws ServerArchipelException;

    public Product loadPackType(Transaction t, Product product) throws ServerArchipelException;

    public QualityGrade getGetDefaultSalesGrade(Transaction transaction, long productID) throws ServerArchipelException;

    public int getProductPackingGroup(Transaction t, long productID) throws ServerArchipelException;


    /**
     * Six overloads share this name and are told apart by parameter types. Here onlyActive is a
     * primitive boolean and the merchandise types come last, whereas the last four forms take a
     * boxed Boolean followed by the merchandise list.
     */
    public ArrayList getProductListPerCustomer(Transaction t, long customerID, long businessUnitID, boolean onlyActive, boolean checkInvoiceBU, ArrayList allowedTypesOfMerchandise) throws ServerArchipelException;

    /**
     * The only form of this name that takes an explicit invoice business unit id and a delivery
     * date.
     */
    public ArrayList getProductListPerCustomer(Transaction t, long customerID, long businessUnitID, long invoiceBusinessUnitID, boolean onlyActive, boolean checkCleanCount, Date deliveryDate) throws ServerArchipelException;

    /**
     * onlyActive is a boxed Boolean: null stands for all lines, active or not.
     */
    public ArrayList getProductListPerCustomer(Transaction t, long customerID, long businessUnitID, Boolean onlyActive, ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods, boolean checkInvoiceBU) throws ServerArchipelException;

    /**
     * uniquePoolProducts is a String, where the neighbouring form takes the boolean
     * checkInvoiceBU; this interface does not fix its content.
     */
    public ArrayList getProductListPerCustomer(Transaction t, long customerID, long businessUnitID, Boolean onlyActive, ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods, String uniquePoolProducts) throws ServerArchipelException;

    /**
     * activeProducts is a primitive flag separate from the boxed onlyActive, so the two can be set
     * independently.
     */
    public ArrayList getProductListPerCustomer(Transaction t, long customerID, long businessUnitID, Boolean onlyActive, ArrayList allowedMerchandizeTypes, boolean activeProducts) throws ServerArchipelException;

    /**
     * Extends the previous form with isCalledFromORS and with processing and internal business
     * unit ids, in that order.
     */
    public ArrayList getProductListPerCustomer(Transaction t, long customerID, long businessUnitID, Boolean onlyActive, ArrayList allowedMerchandizeTypes, boolean activeProducts, boolean isCalledFromORS, long processingBuID, long internalBuID) throws ServerArchipelException;

    /**
     * Keyed by invoice business unit rather than business unit. Both onlyActive and
     * onlyActiveProducts are boxed and accept null, and three flags and a delivery date follow,
     * all positional.
     */
    public ArrayList getProductListPerCustomerInvBU(Transaction t, long customerID, long invoiceBusinessUnitID, Boolean onlyActive, ArrayList allowedTypesOfMerchandise, ArrayList allowedBillingMethods, Boolean onlyActiveProducts,
                                                    boolean filterInternalProcessingCurrentBU, boolean checkInvoiceBU, boolean checkCleanCount, Date deliveryDate) throws ServerArchipelException;

    public ArrayList getAllProductsPerCustomerForStock(Transaction t, long businessUnitID, long customerID, boolean onlyActive) throws ServerArchipelException;

    /**
     * Without a Transaction parameter; these reads run in a transaction of their own.
     */
    public ArrayList getMerchandiseGarmentsPerCustomer(long customerID, boolean excludeConvertedPlpc) throws ServerArchipelException;

    /**
     * Takes an int billingMethod in place of the excludeConvertedPlpc flag, so the two overloads
     * differ by parameter type.
     */
    public ArrayList getMerchandiseGarmentsPerCustomer(long customerID, int billingMethod) throws ServerArchipelException;

    /**
     * Same parameters as the first getMerchandiseGarmentsPerCustomer, but with a Transaction
     * first.
     */
    public ArrayList getMerchandiseGarmentsPerCustomerMinimalInfo(Transaction t, long customerID, boolean excludeConvertedPlpc) throws ServerArchipelException;

    public ArrayList getMerchandiseGarmentsAndNonGarmentsPerCustomer(long customerID, boolean excludeConvertedPlpc, boolean onlyActive) throws ServerArchipelException;

    public ArrayList getMerchandiseNonGarmentsPerCustomer(long customerID, boolean excludeConvertedPlpc, boolean onlyActive) throws ServerArchipelException;

    /**
     * Four overloads. The first two take poolItem first, and the second adds onlyNonGarments. The
     * last two drop poolItem and take processing and internal business unit ids, and the longest
     * adds a distribution point and a date.
     */
    public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean poolItem, boolean codeUniquely, boolean onlyCleanCount) throws ServerArchipelException;

    public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean poolItem, boolean codeUniquely, boolean onlyCleanCount, boolean onlyNonGarments) throws ServerArchipelException;

    public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean codeUniquely, boolean onlyCleanCount, long processingBusinessUnitID, long internalBusinessUnitID) throws ServerArchipelException;

    public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean codeUniquely, boolean onlyCleanCount, long processingBusinessUnitID, long internalBusinessUnitID, long distributionPointID, Date date) throws ServerArchipelException;

    /**
     * The second overload adds onlyNonGarments; both take the caller's transaction, unlike the
     * overloads above.
     */
    public ArrayList getGarmentsAndNonGarmentsForWorkOrder(Transaction t, long customerID, long distributionPointID) throws ServerArchipelException;

    public ArrayList getGarmentsAndNonGarmentsForWorkOrder(Transaction t, long customerID, long distributionPointID, boolean onlyNonGarments) throws ServerArchipelException;

    /**
     * The second overload adds isORPack after onlySER.
     */
    public ArrayList getAllProductsPerDistributionPoint(Transaction t, long customerID, long distributionPointID, long departmentID, Date deliveryDate, boolean onlySER) throws ServerArchipelException;

    public ArrayList getAllProductsPerDistributionPoint(Transaction t, long customerID, long distributionPointID, long departmentID, Date deliveryDate, boolean onlySER, boolean isORPack) throws ServerArchipelException;

    /**
     * callback receives the progress of the loading.
     */
    public ArrayList getCollectionForSearchField(CallbackObject callback, Transaction t, SelectionCriteria criteria, long processedBUID, long customerID, long invoicedBUID,
                                                 long productGroupID, int productType, int orderByCondition, ArrayList allowedTypesOfMerchandise, ArrayList allowedSoilMethods, boolean alsoNotExisting)
            throws ServerArchipelException;

    public long getNoOfCustGDefTaxChangedForProduct(Transaction t, long productID, long newTaxGroupID) throws ServerArchipelException;

    /**
     * getAllSubstituteProducts starts from a product group and getAllSubstituteSizes from a
     * product; both take the size definition id and a stock flag.
     */
    public ArrayList getAllSubstituteProducts(Transaction t, long productGroupID, long sizeDefinitionID, boolean onlyStock) throws ServerArchipelException;

    public ArrayList getAllSubstituteSizes(Transaction t, long productID, long sizeDefinitionID, boolean onlyAvailableStock) throws ServerArchipelException;

    public ArrayList<Product> getAllResidentialProductsForPwbWeb(Transaction t, long customerID, long webUserLanguageID) throws ServerArchipelException;

    /**
     * Both PDA export reads are keyed by a route date; the finishing-method read also takes a
     * product id.
     */
    public ArrayList getAllProductListPerCustomerforPDAExport(Transaction t, long customerID, long languageID, Date routeDate) throws ServerArchipelException;

    public ArrayList getAllFinMethodPLPCForPDAExport(Transaction t, long customerID, long productID, Date routeDate) throws ServerArchipelException;

    /**
     * distinct here means one row per product rather than one per product size.
     */
    public List<BundleProduct> getBundleProductsCollection(Transaction t, long productID, String shortDescription, boolean distinct) throws ServerArchipelException;

    /**
     * Same shape as getBundleProductsCollection, but keyed by customer instead of product.
     */
    public List<BundleProduct> getBundleProductsCollectionForCustomer(Transaction t, long customerID, String shortDescription, boolean distinct) throws ServerArchipelException;

    /**
     * Streams the export through osw and reports progress to progress; returns the number of
     * products written.
     */
    public long writeExportWeekly(Transaction t, OutputStreamWriter osw, ProxyCallbackProgressListener progress, Date minDate, Date maxDate, String minProductGroup, String maxProductGroup,
                                  boolean allProductGroups, String minProduct, String maxProduct, boolean allProducts, long sizeStarID, String separator, String message) throws ServerArchipelException;

    public long determineLanguageTranslateDescriptionLA(Transaction t, long webUserID, long customerID) throws ServerArchipelException;

    /**
     * GA and LA data come from separate calls that take the same web user and customer ids.
     */
    public ArrayList<GAProductDTO> getProductDataForGA(Transaction t, long webUserID, long customerID) throws ServerArchipelException;

    public ArrayList<LAProductDTO> getProductDataForLA(Transaction t, long webUserID, long customerID) throws ServerArchipelException;

    /**
     * Null when the customer list is null or empty.
     */
    public List<ProductDTO> getAllProductsForRA(Transaction t, List<Customer> customerList) throws ServerArchipelException;

    /**
     * Takes a list of product ids and one language id and returns typed DTOs, one language for
     * every product.
     */
    public List<ItemDispenseProductDTO> getAllProducts(Transaction t, List<Long> productIDs, long languageID) throws ServerArchipelException;

    /**
     * One Object[] per product, size and lot number: product key, product code, size key, size
     * code, lot number, quantity received, quantity used.
     */
    public ArrayList getCollectionForProductLotNumber(Transaction t, long productID, String lotNumber, boolean showOnlyAvailable, long businessUnitID) throws ServerArchipelException;

    /**
     * receivedOrUsed 0 (PDProduct.LOT_NUMBER_RECEIVED) gives the receipts of the lot in stock,
     * any other value its uses in OR packs; one Object[] each.
     */
    public ArrayList getCollectionForProductLotNumberDetails(Transaction t, long businessUnitID, long productID, String lotNumber, long sizeDefinitionID, int receivedOrUsed) throws ServerArchipelException;

    /**
     * The second overload adds loadDetails; both return typed ProductModificationGroup lists.
     */
    public ArrayList<ProductModificationGroup> loadAllModificationGroups(Transaction t, long productID) throws ServerArchipelException;

    public ArrayList<ProductModificationGroup> loadAllModificationGroups(Transaction t, long productID, boolean loadDetails) throws ServerArchipelException;

    /**
     * Both conversion reads take customerSelection as an int code, passed the same way to each.
     */
    public List<DTOPlpcEmblemTemplateInfo> getAllEmblemTemplatesFromPlpcForProductConversion(Transaction t, long customerID, long productID, int customerSelection) throws ServerArchipelException;

    public ArrayList refreshProductsForConversion(Transaction t, long customerID, int customerSelection, Date startDate, int productCategory) throws ServerArchipelException;

    /**
     * Commits (or on a failure rolls back) the transaction itself; returns "OK" when done.
     */
    public String convertProduct(Transaction t, long fromProductID, long fromSizeID, long intoProductID, long intoSizeID, long plantID, boolean testRun, long absLogProcessJobPartID) throws ServerArchipelException;
}
