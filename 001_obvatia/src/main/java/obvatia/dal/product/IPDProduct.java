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
import obvatia.dto.DTOCode;
import obvatia.dto.customer.DTOPlpcEmblemTemplateInfo;
import obvatia.dto.ga.GAProductDTO;
import obvatia.dto.id.ItemDispenseProductDTO;
import obvatia.dto.la.LAProductDTO;
import obvatia.dto.ra.ProductDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ITableRowHelper;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.OutputStreamWriter;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

/**
 * Persistence contract for Product; most methods run within the caller's Transaction, and those
 * without one must manage their own.
 */
public interface IPDProduct extends IPersistenceDelegate<Product> {

    /**
     * The overloads of this name differ only in parameter types, so argument order and the Boolean
     * versus boolean choice decide which one runs.
     */
    public ArrayList getProductListPerCustomer(Transaction t, long customerId, long businessUnitId, boolean includeInactive, boolean withStock, ArrayList productGroups)
            throws ServerArchipelException;

    /**
     * No Transaction parameter here, so this call is not part of any caller's unit of work.
     */
    public ArrayList getProductListPerCustomer(long customerId,
                                               long businessUnitId, boolean includeInactive)
            throws ServerArchipelException;

    /**
     * The overloads below add includeInactive, withStock and includeDetails flags in this fixed
     * order.
     */
    public BusinessUnit getInvoiceBusinessUnit(Transaction t, long customerId,
                                               long productId) throws ServerArchipelException;

    public BusinessUnit getInvoiceBusinessUnit(Transaction t, long customerId,
                                               long productId, boolean includeInactive)
            throws ServerArchipelException;

    public BusinessUnit getInvoiceBusinessUnit(Transaction t, long customerId,
                                               long productId, boolean includeInactive, boolean withStock)
            throws ServerArchipelException;


    public BusinessUnit getInvoiceBusinessUnit(Transaction t, long customerId,
                                               long productId, boolean includeInactive, boolean withStock, boolean includeDetails)
            throws ServerArchipelException;

    public BusinessUnit getProcessingBUByProductGroup(Transaction t, long customerId, long pgId) throws ServerArchipelException;

    /**
     * active is a boxed Boolean, so null is a possible third value besides true and false.
     */
    public ArrayList getProductListPerCustomer(Transaction t, long customerId, long businessUnitId, Boolean active, ArrayList productGroups, ArrayList productTypes, boolean withStock
    )
            throws ServerArchipelException;

    public ArrayList getProductListPerCustomer(Transaction t, long customerId, long businessUnitId, Boolean active, ArrayList productGroups, ArrayList productTypes, String lastName)
            throws ServerArchipelException;

    public ArrayList<ProductDTO> getAllProductsForRA(Transaction t, List<Customer> c) throws ServerArchipelException;

    public ArrayList<LAProductDTO> getProductDataForLA(Transaction t, long productId, long customerId) throws ServerArchipelException;

    public ArrayList<GAProductDTO> getProductDataForGA(Transaction t, long productId, long customerId) throws ServerArchipelException;

    /**
     * lastName and firstName are declared as long here, unlike the String lastName in the overload
     * above.
     */
    public ArrayList getProductListPerCustomer(Transaction t, long customerId, long businessUnitId, Boolean active, ArrayList productGroups, boolean withStock, boolean includeInactive, long lastName, long firstName)
            throws ServerArchipelException;

    public ArrayList getProductListPerCustomer(Transaction t, long customerId, long businessUnitId, Boolean active, ArrayList productGroups, boolean withStock)
            throws ServerArchipelException;

    public long getParentProductId(Transaction t, long idProduct) throws ServerArchipelException;

    public BusinessUnit getProcessBusinessUnit(Transaction t, long customerId,
                                               long productId) throws ServerArchipelException;

    public BusinessUnit getInternalProcessingBusinessUnitForProduct(Transaction t,
                                                                    long customerId, long productId, long processBusinessUnitId)
            throws ServerArchipelException;

    /**
     * No Transaction parameter is taken, so this write runs outside any caller's transaction.
     */
    public void createProductFinishingMethod(PersistentObject parent)
            throws ServerArchipelException;

    public void loadInfoForPrintQueue(Transaction t, Product product, Language lang)
            throws ServerArchipelException;

    public ArrayList getCollection(Transaction t, SelectionCriteria criteria,
                                   long idFinMethod, ITableRowHelper tableRowHelper) throws ServerArchipelException;

    public ArrayList getCollection(Transaction t, SelectionCriteria criteria,
                                   long idFinMethod) throws ServerArchipelException;


    /**
     * Overload without a Transaction; its reads are not bound to a caller's unit of work.
     */
    public ArrayList getCollection(SelectionCriteria criteria,
                                   long idFinMethod) throws ServerArchipelException;

    /**
     * fromIndex and toIndexdb set the paging window; callback receives progress for the search.
     */
    public ArrayList getCollectionForSearchField(CallbackObject callback,
                                                 Transaction t, SelectionCriteria criteria, long customerId, long businessUnit, long fromIndex, long toIndexdb, int desiredDebtChannel, int flag, ArrayList productGroups, ArrayList
                                                         productTypes, boolean defaultFilter) throws ServerArchipelException;

    public ArrayList getProductListPerCustomer(Transaction t, long customerId, long idPg,
                                               long idPt, boolean includeInactive, boolean withStock, Date date) throws ServerArchipelException;

    public ArrayList getAllProductsTurnoverGroups(Transaction t, SelectionCriteria criteria) throws ServerArchipelException;

    /**
     * Takes no Transaction and keys on an EAN string rather than a product id.
     */
    public boolean checkForActiveLines(String prodEanID, long customerId, long vendorId, long removalTypeEnumCode) throws ServerArchipelException;

    public boolean hasModels(Transaction t, long idRa) throws ServerArchipelException;

    /**
     * The overloads differ by a boolean versus an int second parameter, so passing a literal picks
     * the overload.
     */
    public ArrayList getMerchandiseGarmentsPerCustomer(long customerId) throws ServerArchipelException;

    public ArrayList getMerchandiseGarmentsPerCustomer(long customerId, boolean withNonGarments) throws ServerArchipelException;

    public ArrayList getMerchandiseGarmentsPerCustomer(long customerId, int type) throws ServerArchipelException;

    public boolean existItemsInStock(Transaction t, long idProduct) throws ServerArchipelException;

    public boolean existStandardLocations(Transaction t, long idProduct) throws ServerArchipelException;

    public boolean isRecordPassiveStock(Transaction t, long idProduct) throws ServerArchipelException;

    public Supplier getSupplierInfo(Transaction t, long idProduct) throws ServerArchipelException;

    public ArrayList<ProductModificationGroup> loadAllModificationGroups(Transaction t, long idProduct) throws ServerArchipelException;

    public ArrayList<ProductModificationGroup> loadAllModificationGroups(Transaction t, long idProduct, boolean includeInactive) throws ServerArchipelException;

    public ArrayList getMerchandiseGarmentsPerCustomerMinimalInfo(Transaction t, long APR_INVENTORY) throws ServerArchipelException;

    public ArrayList getMerchandiseGarmentsPerCustomerMinimalInfo(Transaction t, long APR_INVENTORY, boolean withNonGarments) throws ServerArchipelException;

    public ArrayList getGarmentsAndNonGarmentsPerCustomer(long APR_INVENTORY, boolean withGarments, boolean withNonGarments, boolean includeBundleProducts) throws ServerArchipelException;

    public ArrayList getGarmentsAndNonGarmentsPerCustomer(long APR_INVENTORY, boolean withGarments, boolean withNonGarments, long idPG, long idPT) throws ServerArchipelException;

    public ArrayList getGarmentsAndNonGarmentsPerCustomer(long APR_INVENTORY, boolean withGarments, boolean withNonGarments, boolean includeBundleProducts, boolean isPackagingProduct) throws ServerArchipelException;

    /**
     * includeBundleProducts is a long here but a boolean in the overloads above.
     */
    public ArrayList getGarmentsAndNonGarmentsPerCustomer(long APR_INVENTORY, boolean withGarments, boolean withNonGarments, long idPG, long idPT, long includeBundleProducts, Date date) throws ServerArchipelException;

    public long getMaxLegacyProductCode(Transaction t) throws ServerArchipelException;

    public ArrayList getAllStockRoomProducts(Transaction t, long idStockRoom) throws ServerArchipelException;

    public String getDescription(Transaction t, long customerId, long idProduct) throws ServerArchipelException;

    public ArrayList getCollectionToExportForLeanLift(Transaction t, SelectionCriteria selectionCriteria) throws ServerArchipelException;

    public String getLinkDescription(Transaction t, long customerId, long idProduct) throws ServerArchipelException;

    /**
     * Streams the export through osw and reports progress to pcpl; the returned long comes from
     * the implementation.
     */
    public long writeExportWeekly(Transaction t, OutputStreamWriter osw, ProxyCallbackProgressListener pcpl, Date startDate, Date endDate, String code_min, String code_max, boolean includeInactiveProducts, String min_shortname, String max_shortname, boolean includePackagingProducts, long economicalUnit, String destPath, String destPathLora1) throws ServerArchipelException;

    public ArrayList getGarmentsAndNonGarmentsForWorkOrder(Transaction t, long APR_INVENTORY_LION, long APRS_CHEM) throws ServerArchipelException;

    public ArrayList getGarmentsAndNonGarmentsForWorkOrder(Transaction t, long APR_INVENTORY_LION, long APRS_CHEM, boolean includeInactive) throws ServerArchipelException;

    public TreatmentCheckScheme getTreatmentCheckScheme(Transaction t, long productId) throws ServerArchipelException;

    public void createPgpcAndCustomerActivities(Transaction t, Product product, Customer customer) throws ServerArchipelException;

    public ArrayList getProductsForProteusExport(Transaction t, String fromProductCode, String toProductCode, int status, boolean onlyResidential) throws ServerArchipelException;

    /**
     * Runs the caller's prepared statements, so the caller owns and closes them.
     */
    public ArrayList getPricesPerProduct(PreparedStatement customerPriceStatement, PreparedStatement departmentStatement, long idProduct) throws ServerArchipelException;

    public void updateExportDate
            (Transaction t, long idProduct) throws ServerArchipelException;

    public ArrayList getProductsForExportToIndaut(Transaction t, long merchandiseCode) throws ServerArchipelException;

    public Product getInfoProduct(Transaction t, long idProduct) throws ServerArchipelException;

    public ArrayList getAllProductsMinimalInfo(Transaction t, SelectionCriteria newSelectionCriteria) throws ServerArchipelException;

    public ArrayList getAllProductsPerProductGroupAndActivePLPC
            (Transaction t, long productGroupId, long customerId) throws ServerArchipelException;

    public ArrayList getAllFinMethodPLPCForPDAExport(Transaction t, long idProduct, long idRA, Date date) throws ServerArchipelException;

    public ArrayList getAllProductListPerCustomerforPDAExport(Transaction t, long idProduct, long idRA, Date date) throws ServerArchipelException;

    public boolean existsFinMethodSize(Transaction t, long idProduct, long productSizeId) throws ServerArchipelException;

    public void loadProductDefined(Transaction t, Product product,
                                   long customerId) throws ServerArchipelException;

    public ArrayList getAllProductsPerTreatmentCheckScheme(Transaction t, long treatmentCheckSchemeId, SelectionCriteria selectionCriteria) throws ServerArchipelException;

    /**
     * customerId is an int here although other methods take customer ids as long.
     */
    public ArrayList refreshProductsForConversion
            (Transaction t, long productId, int customerId, Date date, int statusId) throws ServerArchipelException;

    public int getPackingSequence(Transaction t, long productId) throws ServerArchipelException;

    public List<DTOPlpcEmblemTemplateInfo> getAllEmblemTemplatesFromPlpcForProductConversion
            (Transaction t, long productId, long idDeliveryNote, int finishingMethodId) throws ServerArchipelException;

    public boolean isUniquePoolItem(Transaction t, long productId) throws ServerArchipelException;

    public ArrayList<Product> getAllResidentialProductsForPwbWeb(Transaction t, long predefinedDepartmentId, long productGroupCode) throws ServerArchipelException;

    /**
     * startTimeFinal is a long here, while the details query below takes its start time as a
     * String.
     */
    public ArrayList getCollectionForProductLotNumber
            (Transaction t, long productId, String lotNumber, boolean donotDoINITO,
             long startTimeFinal) throws ServerArchipelException;

    public ArrayList getCollectionForProductLotNumberDetails(Transaction t, long productId,
                                                             long customerId, String startTime, long endTime, int dueToType) throws ServerArchipelException;

    public ArrayList<Product> getGarmentsForWeb(Transaction t, long idRaDetails, long idDetailsId) throws ServerArchipelException;

    public ArrayList<Product> getResidentialItemsForWeb(Transaction t, long idRaDetails, long idDetailsId, boolean idPlac) throws ServerArchipelException;

    public ArrayList dynamicGetCollection(Transaction t, SelectionCriteria selectionCriteria) throws ServerArchipelException;

    public int getFulfillmentGroup(Transaction t, long productId) throws ServerArchipelException;

    public void storeAllModificationGroups
            (Transaction t, long customerId, ArrayList modificationGroups) throws ServerArchipelException;

    public ArrayList getGarmentsForWEB(Transaction t, long customerId, long customExportDate, long productId) throws ServerArchipelException;

    public int getTypeOfMerchandise(Transaction transaction, long productId) throws ServerArchipelException;

    /**
     * productIds limits the result to the listed products.
     */
    public ArrayList<Product> getAllActiveProducts(Transaction t, long customerId, long businessUnitId, Date date, ArrayList<Long> productIds) throws ServerArchipelException;

    public Product loadProdForSearchField(Transaction t, String selectedKey, boolean shiftPressed) throws ServerArchipelException;

    /**
     * withStock is a boxed Boolean, unlike includeInactive, so null must be handled.
     */
    public ArrayList getProductListPerCustomerInvBU(Transaction t, long customerId, long businessUnitId, Boolean active, ArrayList productGroups, ArrayList productTypes, Boolean withStock, boolean includeInactive,
                                                    boolean defaultFilter, boolean sortedByReferenceCustomerCode, Date date) throws ServerArchipelException;

    public ArrayList getAllProductsForTouchScreenSearch(Transaction t, SelectionCriteria selectionCriteria) throws ServerArchipelException;

    public ArrayList getAllBundleProducts(Transaction t, long productId, long customerId, String productCode, boolean onlyActive) throws ServerArchipelException;

    public void loadDetails(Transaction t, Product product, boolean withStock, boolean includeInactive) throws ServerArchipelException;

    public void loadDetails(Transaction t, Product product, boolean withStock) throws ServerArchipelException;

    public Product loadProdSizesAndProdFM(Transaction t, Product product) throws ServerArchipelException;

    public Product getProductFabricInfo(Transaction t, long idProduct, long idCustomer) throws ServerArchipelException;

    public ArrayList<Product> getAllProductsFromDeliveryHistory(Transaction t, ArrayList<Long> productids, long customerId) throws ServerArchipelException;

    public void updateTurnOverGroupsForProduct(Transaction t, Product product) throws ServerArchipelException;

    public boolean isEANNumberUnique(Transaction t, long productId, long eanNumberId) throws ServerArchipelException;

    public ArrayList getAllSubstituteSizes(Transaction t, long saleableProductId, long idCustomer, boolean longMatch) throws ServerArchipelException;

    public ArrayList getAllProductsPerCustomerForStock(Transaction t, long customerId, long businessUnitId, boolean includeInactive) throws ServerArchipelException;

    public ArrayList getAllSubstituteProducts(Transaction t, long originalProductSizeId, long orderCustomerId, boolean checkImportFabricForReseller) throws ServerArchipelException;

    public long getNoOfCustGDefTaxChangedForProduct(Transaction t, long customerId, long productId) throws ServerArchipelException;

    public ArrayList getProductListPerCustomerInvBU(Transaction t, long customerId, long businessUnitId, Boolean active, ArrayList productGroups, ArrayList productTypes, Boolean withStock) throws ServerArchipelException;

    public ArrayList getAllProductsPerDistributionPoint(Transaction t, long idRa, long idBu, long idEnumDp, Date date, boolean withStock) throws ServerArchipelException;

    public ArrayList getAllProductsPerDistributionPoint(Transaction t, long idRa, long idBu, long idEnumDp, Date expDate, boolean withStock, boolean prodByLocation) throws ServerArchipelException;

    public String getProductDescriptionForProduct(Transaction transaction, long idDP) throws ServerArchipelException;

    public Product getProductMinimalInfo(Transaction transaction, long productId) throws ServerArchipelException;

    public ArrayList<Product> getAllProductsForWebReport(Transaction t, ArrayList<Long> ruId, long customerId) throws ServerArchipelException;

    public List<Product> getAllProductsForProdSizeAggSupplProductSize
            (Transaction t, long inventoryConsignmentsTreatResiduals) throws ServerArchipelException;

    public List<Product> getAllProductsForProdSizeAggSupplProduct
            (Transaction t, long inventoryConsignmentsTreatResiduals) throws ServerArchipelException;

    public boolean isAlternativeSizeReservation(Transaction t, long sizeId) throws ServerArchipelException;

    public List<Product> getAllProductsForProdSizeAggSupplModel
            (Transaction t, long supplierModelId) throws ServerArchipelException;

    /**
     * The boolean idConvertTo sits between long parameters, so argument order matters.
     */
    public String convertProduct(Transaction t, long customerId, long enumMrp, long parentPGId, long includeNoMFRIds, long mrp, boolean idConvertTo, long customExportDate) throws ServerArchipelException;

    public int getORPackContentsAllowed(Transaction t, long id) throws ServerArchipelException;

    /**
     * Declared to throw a general Exception, wider than the ServerArchipelException of the other
     * methods.
     */
    public LAProductDTO getProductForLACustomerProduct(Transaction t, long id) throws Exception;

    public int getPackingSequenceForDeliveryVariations(Transaction t, long productId) throws ServerArchipelException;

    public Product loadPackType(Transaction t, Product product) throws ServerArchipelException;

    public List<DTOCode> findAllProductsForProcessBuffer(Transaction t, long idRa, long idBu) throws ServerArchipelException;

    public List<ItemDispenseProductDTO> getAllProducts(Transaction t, List<Long> productIds, long customerId) throws ServerArchipelException;

    /**
     * The doubled "GetGet" is part of the method name; callers must use it as written.
     */
    public QualityGrade getGetDefaultSalesGrade(Transaction transaction, long id) throws ServerArchipelException;

    public int getProductPackingGroup(Transaction t, long id) throws ServerArchipelException;

    /**
     * idRa is a boolean flag here despite its id-like name.
     */
    public List<BundleProduct> getBundleProductsCollection(Transaction t, long bundleProductId, String lotId, boolean idRa) throws ServerArchipelException;

    public List<BundleProduct> getBundleProductsCollectionForCustomer(Transaction t, long customerId, String lotId, boolean idRa) throws ServerArchipelException;

    public long determineLanguageTranslateDescriptionLA(Transaction t, long customerId, long productId) throws ServerArchipelException;
}
