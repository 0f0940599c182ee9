/*
 * Declares the data-access contract for UniqueItem, extending IPersistenceDelegate typed on
 * UniqueItem. Apart from setActionTrigger and processAllUniqueItemsForInternalValue, every method
 * takes a Transaction as its first argument, so the caller owns the transaction and threads it
 * through each call. Results come back as domain objects, DTOs, primitive ids and counts, or raw
 * ArrayLists whose element type the signature leaves open. Most methods report failure through
 * ServerArchipelException, while a few declare SQLException, IOException or plain Exception
 * instead or as well. Several lookups are overload chains that append flags to one shared leading
 * parameter list, so the shorter forms leave off the trailing options.
 */
package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.SendReportsByEmail;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.CostPriceListPerPlant;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.DTOMissingItemsParameters;
import obvatia.bl.scan.FinalInspectionScannedItem;
import obvatia.bl.scan.InternalValueCalculationProcess;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.RecalculateEndDateForRentProcedures;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemModification;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ga.GAUniqueItemDTO;
import obvatia.dto.id.ItemDispenseWebUserDTO;
import obvatia.dto.la.LAUniqueItemDTO;
import obvatia.dto.ra.GarmentIDDTO;
import obvatia.dto.scan.DTOScansAndCountsPerRouteDate;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.dto.scan.DTOUniqueItemScanForWeb;
import obvatia.dto.scan.WebUniqueItemNonPool;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface type for UniqueItem persistent delegate
 */
public interface IPDUniqueItem extends IPersistenceDelegate<UniqueItem> {
    
    /**
     * Returns an int rather than a boolean, so a caller can tell no match, one match and several
     * matches apart for the given garmentID string.
     */
    public int getNumberOfUniqueItemsWithPrimaryID(Transaction transaction, String garmentID) throws ServerArchipelException;
    
    /**
     * Takes only the id code. Unlike getUniqueItemID and uniqueItemExists, no business unit id is
     * passed alongside it.
     */
    public boolean isCurrentBusinessUnitForUniqueItem(Transaction transaction, String idCode) throws ServerArchipelException;

    /**
     * Filters by three primitive long ids plus a java.sql.Date range. Because dateFrom and dateTo
     * are object references, they can be passed as null, whereas the ids cannot.
     */
    public List<DTOUniqueItemScanForWeb> getScanHistoryForWeb(Transaction transaction, long uniqueItemId, long plantId, long buId, Date dateFrom, Date dateTo) throws ServerArchipelException;

    /**
     * decreaseUniqueItemWashes is the only switch. The non-pool companion below takes the batch id
     * alone and has no such flag.
     */
    public void updateUniqueItemsForCleanroomBatch(Transaction transaction, long batchId, boolean decreaseUniqueItemWashes) throws ServerArchipelException;

    public void updateUniqueItemNonPoolForCleanroomBatch(Transaction transaction, long batchId) throws ServerArchipelException;

    /**
     * Answers a boolean from the id code alone, with no business unit argument to narrow the
     * check.
     */
    public boolean existsOverallPrimaryOrSecondary(Transaction transaction, String idCode) throws ServerArchipelException;

    /**
     * Returns a raw ArrayList, so callers must cast each element to the type they expect.
     */
    public ArrayList getAllUniqueItemsForReceiveInStock(Transaction transaction, String idCode) throws ServerArchipelException;

    /**
     * The item id, source business unit id and target business unit id are all primitive longs.
     * Swapping source and target therefore compiles without any warning.
     */
    public void updateBusinessUnit(Transaction transaction, long uniqueItemId, long sourceBusinessUnitId, long targetBusinessUnitId) throws ServerArchipelException;

    public boolean isUniqueItemCOG(Transaction transaction, long uniqueItemId) throws ServerArchipelException;

    public void updateBatchNumber(Transaction transaction, long uniqueItemId, long batchId) throws ServerArchipelException;

    /**
     * Returns a Set of Long values while also receiving an ItemDispenseWebUserDTO and a List of
     * Long size ids. Both arguments are mutable object references.
     */
    public Set<Long> fillAllUniqueItemsAndFlagsAndRetrieveSizeIds(Transaction transaction, ItemDispenseWebUserDTO dto,
            List<Long> sizeIds) throws ServerArchipelException;

    /**
     * Unlike most list methods here, it returns an ArrayList typed on UniqueItem and takes all
     * filters in one DTOMissingItemsParameters object.
     */
    public ArrayList<UniqueItem> getUniqueItemsForReportMissingItems(Transaction transaction, DTOMissingItemsParameters parameters) throws ServerArchipelException;

    /**
     * Receives the whole UniqueItem rather than its id, so the object must be populated before the
     * call.
     */
    public void updateUniqueItemLastDistributionPoint(Transaction transaction, UniqueItem uniqueItem) throws ServerArchipelException;

    /**
     * The count is keyed by a packing note id, while getCollectionUniqueItemPoolOrNonPool takes
     * SelectionCriteria. The two are not a count and list pair over identical arguments.
     */
    public int getCountUniqueItemPoolOrNonPool(Transaction transaction, long packingNoteID) throws ServerArchipelException;

    public ArrayList<DTOUniqueItemForUndoOutScan> getCollectionUniqueItemPoolOrNonPool(Transaction transaction, SelectionCriteria sc)
            throws ServerArchipelException;

    /**
     * Takes an ArrayList typed on UniqueItem. An empty list is a valid Java argument, and the
     * signature returns nothing to report how many rows changed.
     */
    public void batchUpdate(Transaction transaction, ArrayList<UniqueItem> uniqueItems) throws ServerArchipelException;

    /**
     * routeControls is a typed List of RouteControl. By contrast,
     * getBundleGarmentsForRouteControls accepts a raw ArrayList for the same kind of input.
     */
    public ArrayList<GarmentIDDTO> getAllGartmentIDsPerWearerInvetoryForRA(Transaction transaction, List<RouteControl> routeControls) throws ServerArchipelException;

    /**
     * Returns an int for the item id, while isPoolItem below answers a boolean for the same long
     * argument.
     */
    public int getPoolItem(Transaction transaction, long uniqueItemID) throws ServerArchipelException;

    /**
     * ts is a java.sql.Timestamp object reference and so, unlike uniqueItemId, can be null.
     */
    public void updateWashesTotal(Transaction transaction, long uniqueItemId, Timestamp ts) throws ServerArchipelException;

    /**
     * This method and the next declare java.sql.SQLException instead of ServerArchipelException.
     * Callers that catch only the latter must also handle SQLException here.
     */
    public long getUniqueItemForReceivePushOrderAccepted(Transaction transaction, String idCode, long plantId) throws SQLException;
    public long getUniqueItemForReceivePushOrder(Transaction transaction, String idCode, long plantId) throws SQLException;

    /**
     * The outscan and inscan variants have identical parameter lists and also declare
     * SQLException. returnReplacement is a primitive boolean here, and status is an int.
     */
    public void processScanforHolidayLogisticsPLSQLOutscan(Transaction transaction, UniqueItemRoute uiRoute, int numberOfDaysForMaintenance, UniqueItem uniqueItem, boolean returnReplacement, int status) throws SQLException;
    public void processScanforHolidayLogisticsPLSQLInscan(Transaction transaction, UniqueItemRoute uiRoute, int numberOfDaysForMaintenance, UniqueItem uniqueItem, boolean returnReplacement, int status) throws SQLException;

    /**
     * Returns the business unit information as a String, not as a BusinessUnit object like
     * getConnectedBU.
     */
    public String getBusinessUnitInformationForUniqueItem(Transaction transaction, String idCode) throws ServerArchipelException;

    /**
     * The long purchase order id comes before the String ui, the reverse of the id-code-first
     * lookups.
     */
    public boolean isValidForStockTransfer(Transaction transaction, long puchaseOrderId, String ui) throws ServerArchipelException;

    public boolean isPoolItem(Transaction transaction, long uniqueItemId) throws ServerArchipelException;

    /**
     * Like updateUniqueItemLastDistributionPoint, it takes the full UniqueItem rather than a
     * primitive id.
     */
    public void updateQtyToBeReturnedReplacementForUniqueItemWearerInventory(Transaction transaction, UniqueItem uniqueItem) throws ServerArchipelException;

    /**
     * Returns void, and the only object it receives is the UniqueItem. Any description it loads
     * can only come back through that object.
     */
    public void loadSizeDescription(Transaction transaction, UniqueItem uniqueItem) throws ServerArchipelException;

    public boolean isAtCustomer(Transaction transaction, long uniqueItemId) throws ServerArchipelException;

    /**
     * Keyed by a wearer inventory id and a finishing method id, not by a unique item id.
     */
    public void changeUIFinishingMethodForMove(Transaction transaction, long oldWearerInventoryID, long finishingMethodID) throws ServerArchipelException;

    public void updateStayStatus(Transaction transaction, long ui_id) throws ServerArchipelException;

    /**
     * Combines a String id code with a plant id and the isNewOutScan flag. It returns a single DTO
     * where getCollectionUniqueItemPoolOrNonPool returns a list of the same DTO type.
     */
    public DTOUniqueItemForUndoOutScan getDTOUniqueItemForUndoOutScanByIDCode(Transaction transaction, String idCode, long plantId, boolean isNewOutScan) throws ServerArchipelException;

    /**
     * Takes the id code plus a plant id. Most other existence checks take a business unit id
     * instead.
     */
    public boolean existsUIforDisconnectORPacks(Transaction transaction, String idCode, long plantId) throws ServerArchipelException;

    /**
     * Has the same parameter list as getAllGartmentIDsPerWearerInvetoryForRA and returns the same
     * ArrayList of GarmentIDDTO.
     */
    public ArrayList<GarmentIDDTO> getAllGartmentIDsForRA(Transaction transaction, List<RouteControl> routeControls) throws ServerArchipelException;

    /**
     * Follows the same pattern as the pool/non-pool pair above: the count takes a packing note id,
     * and the collection takes SelectionCriteria.
     */
    public int getCountUniqueItemORPack(Transaction transaction, long packingNoteID) throws ServerArchipelException;

    public ArrayList<DTOUniqueItemForUndoOutScan> getCollectionUniqueItemORPack(Transaction transaction, SelectionCriteria sc) throws ServerArchipelException;

    /**
     * Receives the full UniqueItem and returns void, like the other object-based update methods.
     */
    public void updateUniqueItemPreviousStatusAndStay(Transaction transaction, UniqueItem uniqueItem) throws ServerArchipelException;

    /**
     * The non-pool form is keyed by cust_id and the pool form by wearerInvId. Both take the same
     * Timestamp and return a raw ArrayList.
     */
    public ArrayList getNonPoolItemsForInscanTransaction(Transaction transaction, long cust_id, Timestamp ts) throws ServerArchipelException;
    public ArrayList getPoolItemsForInscanTransaction(Transaction transaction, long wearerInvId, Timestamp ts) throws ServerArchipelException;

    /**
     * numberOfDaysForMaintenance is an int, matching the same-named argument of both holiday
     * logistics scan methods above.
     */
    public ArrayList getAllUniqueItemForHolidayLogistics(Transaction transaction, int numberOfDaysForMaintenance) throws ServerArchipelException;

    /**
     * Returns an int for the pair of item id and flag id that getRepairPointers and
     * updateRepairPointers also take.
     */
    public int getNoOfRepairPointers(Transaction transaction, long uniqueItemId, long flagID) throws ServerArchipelException;

    /**
     * Returns an ArrayList typed on the nested class SendReportsByEmail.POEmailEntity, keyed by a
     * stop id.
     */
    public ArrayList<SendReportsByEmail.POEmailEntity> getOnSiteScanToBeSendByEmail(Transaction transaction, long stopID) throws ServerArchipelException;

    /**
     * Pairs the id code with a stop id, not a business unit id, and returns the full UniqueItem.
     */
    public UniqueItem getUniqueItemByIDCodeRouteAssistant(Transaction transaction, String idCode, long stopID) throws ServerArchipelException;

    /**
     * Returns a long with the same type and name as the noOfExistingModifications argument of
     * storeAllModificationsUpdateStock.
     */
    public long getNoOfExistingModifications(Transaction transaction, long uniqueItemId) throws ServerArchipelException;
    /**
     * modifications is a raw ArrayList. loadAllModifications, by contrast, returns an ArrayList
     * typed on UniqueItemModification.
     */
    public void storeAllModificationsUpdateStock(Transaction transaction, UniqueItem uniqueItem, ArrayList modifications, long noOfExistingModifications) throws ServerArchipelException;

    /**
     * The date is a java.sql.Date. basedOnMaxInventory is a primitive boolean chosen per call.
     */
    public long countCOGGarmentsInCirc(Transaction transaction, long customer_id, Date date, boolean basedOnMaxInventory) throws ServerArchipelException;

    /**
     * Returns a Timestamp, whereas the other update methods here return void or int.
     */
    public Timestamp updateReplacementWoForUI(Transaction transaction, long replacementWOID, long uniqueItemID) throws ServerArchipelException;

    /**
     * Adds considerOverAllDBSetting to the two-id form declared further down, which takes idCode
     * and businessUnitID only.
     */
    public boolean uniqueItemExists(Transaction transaction, String idCode, long businessUnitID, boolean considerOverAllDBSetting) throws ServerArchipelException;

    /**
     * Answers with a String rather than a boolean, although the name reads like an existence
     * check.
     */
    public String existsCustomerOwnedOrLeaseItemsInCirculation(Transaction transaction, long plantId) throws ServerArchipelException;

    /**
     * returnReplacement is a boxed Boolean, so null is a third possible value besides true and
     * false. addZero is a primitive boolean and always has a value.
     */
    public void loadInfoReceiveFromPushOrder(Transaction transaction, UniqueItem uniqueItemTemp, long uniqueItemId, long customerId, boolean addZero, Boolean returnReplacement) throws ServerArchipelException;

    /**
     * Returns an int, so callers receive a number from the update instead of void.
     */
    public int updateFinishingMethodForWearerEmployment(Transaction transaction, long wearerId, long employmentId, long finishingMethodIdOld, long finishingMethodIdNew, long customerId) throws ServerArchipelException;
    /**
     * Takes six long ids, and all of them are primitive longs. Passing them in the wrong order
     * compiles silently.
     */
    public int updateFinishingMethodFoUniqueItemPool(Transaction transaction, long distributionPoint_id, long product_id, long size_id, long sizeStar_id, long finishingMethod_id, long customerRelated_id) throws ServerArchipelException;

    /**
     * Keyed by a pool object id and a garment number, both primitive longs.
     */
    public UniqueItemNonPool getNonPoolGarmentForWEB(Transaction transaction, long poolOID, long garmentNumber) throws ServerArchipelException;
    /**
     * A later overload adds checkORPack after packID. This shorter form omits that flag.
     */
    public UniqueItemScanInfo getUniqueItemInfoForScanInPack(Transaction transaction, String idCode, int packageType, long packContentsID, byte scanInPackType, boolean useForMultiScan, long parentPackID, long packID) throws ServerArchipelException;

    /**
     * countNonPoolGarmentsPerCustomerForNewWeb takes exactly the same parameters, including
     * retrieveSizeAndProduct, so both can be called with one argument set.
     */
    public ArrayList<WebUniqueItemNonPool> getNonPoolGarmentsPerCustomerForNewWeb(Transaction transaction, long customerId, long plantId, SelectionCriteria sc, boolean retrieveSizeAndProduct) throws ServerArchipelException;
    public int countNonPoolGarmentsPerCustomerForNewWeb(Transaction transaction, long customerId, long plantId, SelectionCriteria sc, boolean retrieveSizeAndProduct) throws ServerArchipelException;

    /**
     * Both getNonPoolGarmentsPerCustomerForWEB overloads begin with two longs and a
     * SelectionCriteria. The two longs mean poolOID and poolID here but customerId and plantId in
     * the form that adds serialNo.
     */
    public ArrayList getNonPoolGarmentsPerCustomerForWEB(Transaction transaction, long poolOID, long poolID, SelectionCriteria sc) throws ServerArchipelException;

    /**
     * status is a short here. getCOG-style counts elsewhere use long ids, and the holiday scan
     * methods use an int status.
     */
    public boolean existsCustomerOwnedGarmentsPerWearer(Transaction transaction, long wearerId, short status) throws ServerArchipelException;

    /**
     * The three dynamicGetCollection methods share one signature and differ only by name. Each
     * returns a raw ArrayList.
     */
    public ArrayList dynamicGetCollectionRags(Transaction transaction, SelectionCriteria sc) throws ServerArchipelException;
    public ArrayList dynamicGetCollectionNonUnique(Transaction transaction, SelectionCriteria sc) throws ServerArchipelException;
    public ArrayList dynamicGetCollectionUnique(Transaction transaction, SelectionCriteria sc) throws ServerArchipelException;

    public ArrayList getNonPoolGarmentsPerCustomerForWEB(Transaction transaction, long customerId, long plantId, SelectionCriteria sc, boolean serialNo) throws ServerArchipelException;
    /**
     * customerOwned is a boxed Boolean and can be null. The remaining flags are primitives and always
     * carry a value.
     */
    public ArrayList getUniqueItemsForCorrection(Transaction transaction, long productID, long sizeID, long customerID, Boolean customerOwned, long qualityGradeID, long stockRoomLocationID, boolean hideScanned, boolean excludeStockInventoryScan, boolean useDTO, long stockRoomId) throws ServerArchipelException;

    /**
     * Keyed by the unique item id alone, with no flag or value parameter.
     */
    public void updateNoChargeLoss(Transaction transaction, long uniqueItemId) throws ServerArchipelException;

    /**
     * customerId comes before poolId. Both are primitive longs, so swapping them compiles.
     */
    public void updateRelatedCustomerID(Transaction transaction, long customerId, long poolId) throws ServerArchipelException;

    /**
     * Takes the same plant, wearer and distribution point ids as getExpectedItemsForActiveOutscan.
     */
    public ArrayList getUniqueItemsForActiveOutscanAlternativeProcedure(Transaction transaction, long plantId, long wearerId, long distributionPointId) throws ServerArchipelException;
    /**
     * The three work order methods all start with workOrderId. The two chip validators take the
     * same String chipScan as well.
     */
    public long getNumberOfChipsToBeAssignedForWorkOrder(Transaction transaction, long workOrderId) throws ServerArchipelException;
    /**
     * Answers a boolean, while validateChipCodeForIssuebagContentsScan returns a long for the same
     * two arguments.
     */
    public boolean validateChipCodeForAssignChipCodeScan(Transaction transaction, long workOrderId, String chipScan) throws ServerArchipelException;
    public long validateChipCodeForIssuebagContentsScan(Transaction transaction, long workOrderId, String chipScan) throws ServerArchipelException;

    /**
     * Receives the UniqueItem and returns void, so any loaded issue information can only come back
     * through that object. loadSecondaryIDInfo works the same way.
     */
    public void loadInfoForIssue(Transaction transaction, UniqueItem uniqueItem1) throws ServerArchipelException;

    public void loadSecondaryIDInfo(Transaction transaction, UniqueItem uniqueItem1) throws ServerArchipelException;

    /**
     * Returns a long id from the id code alone.
     */
    public long getUniqueItemIDCheckTemporary(Transaction transaction, String idCode) throws ServerArchipelException;

    public ArrayList getUniqueItemsInGarmentDispenser(Transaction transaction, SelectionCriteria selCriteria) throws ServerArchipelException;
    
    /**
     * Both flag methods take the general PersistentObject type rather than UniqueItem, so the
     * signature accepts any persistent object.
     */
    public void putAutoReplacementFlag(Transaction transaction, PersistentObject object) throws ServerArchipelException;
    public void putItemsInCirculation(Transaction transaction, PersistentObject object) throws ServerArchipelException;
    
    /**
     * Returns a long for the new record. action is a free String, and scanID is a primitive long.
     */
    public long createWebServiceTransaction(Transaction transaction, UniqueItem uniqueItem, String action, long scanID) throws ServerArchipelException;

    /**
     * Adds returnReplacement and depositReturn to the one-argument overload of getConnectedBU
     * declared further down.
     */
    public BusinessUnit getConnectedBU(Transaction transaction, String idCode, boolean returnReplacement, boolean depositReturn) throws ServerArchipelException;

    /**
     * A later overload appends a long buID. This form passes only the item id, the new id code and
     * the primary id.
     */
    public void addSecondaryID(Transaction transaction, long uniqueItemID, String idCode, String primaryID) throws ServerArchipelException;

    /**
     * Takes customer, plant and emblem template ids, all primitive longs.
     */
    public boolean isPrintNameLabelOnEmblemTemplateLevel(Transaction transaction, long customerId, long plantId, long emblemTemplateId) throws ServerArchipelException;
    
    /**
     * The four-argument overload below omits deletedRepairPointers. Both forms take the pointers
     * as a raw ArrayList.
     */
    public void updateRepairPointers(Transaction transaction, long uniqueItemId, long flagID, ArrayList pointers, ArrayList deletedRepairPointers) throws ServerArchipelException;
    public void updateRepairPointers(Transaction transaction, long uniqueItemID, long flagID, ArrayList pointers) throws ServerArchipelException;

    /**
     * Declares plain Exception, so callers must catch or rethrow the broadest checked type.
     */
    public long getUniqueItemLinkID(Transaction transaction, String idCode, long idType) throws Exception;

    /**
     * Also declares plain Exception. It returns the next sequence value as a String rather than a
     * number.
     */
    public String getStringSequenceNextVal(Transaction trns, String sequenceName) throws Exception;
    public void loadInfoForPrintQueue(Transaction transaction, UniqueItem uniqueItem) throws ServerArchipelException;
    
    /**
     * In the three short getUniqueItemID overloads, the third argument is a boolean in one and a
     * long buId in the other. A boolean or a long argument therefore selects the overload.
     */
    public long getUniqueItemID(Transaction transaction, String idCode, boolean checkBusinessUnit) throws ServerArchipelException;
    public long getUniqueItemID(Transaction transaction, String idCode, long buId) throws ServerArchipelException;    
    public long getUniqueItemID(Transaction transaction, String idCode) throws ServerArchipelException;
    
    /**
     * The first of a chain of getUniqueItemID overloads. Each later form appends buId, then
     * orPackContents, then internalBU, then checkPool.
     */
    public long getUniqueItemID(Transaction transaction, String idCode, boolean checkBusinessUnit, boolean checkForTemporaryID, boolean checkForPrimaryID, boolean checkForSecondaryID) throws ServerArchipelException;

    /**
     * Declares plain Exception. Its wearerInventory parameter has the general PersistentObject
     * type, not WearerInventory.
     */
    public boolean hasEasyCareResidualValue(Transaction transaction, PersistentObject wearerInventory) throws Exception;
    
    /**
     * updateORPackStatus receives the full UniqueItem, while updateUniqueItemORPack right after it
     * takes only the item id.
     */
    public void updateORPackStatus(Transaction transaction, UniqueItem uniqueItem) throws ServerArchipelException;
    public void updateUniqueItemORPack(Transaction trns, long uniqueItemId) throws ServerArchipelException;
    /**
     * scanType is an int. The quick-assemble variant below replaces it with a UniqueItemScanInfo.
     */
    public ArrayList getUniqueItemInfoORSForScan(Transaction trns, String primaryID, int scanType) throws ServerArchipelException;
    public ArrayList getUniqueItemInfoORSForQuickAssembleScan(Transaction trns, String primaryID, UniqueItemScanInfo uisiFirst) throws ServerArchipelException;
    
    /**
     * Returns a long from the item id, like getMaxInventoryFromUniqueItem further down.
     */
    public long getMaxFreeOfChargeFromUniqueItem(Transaction transaction, long uniqueItemId) throws ServerArchipelException;
    
    /**
     * Moves items by an id named wITNId, together with plant and target business unit ids.
     */
    public void transferUniqueItemsToNewBU(Transaction transaction, long wITNId, long plantId, long businessUnitId) throws ServerArchipelException;

    /**
     * issuedGarment is a primitive boolean and is the only non-id filter.
     */
    public ArrayList getIdenticalUniqueItems(Transaction transaction, long productId, long styleId, long businessUnitId, boolean issuedGarment) throws ServerArchipelException; 
 
    public ArrayList getRelatedGarmentsPerWearer(Transaction transaction, long wearerId, short status) throws ServerArchipelException;
    /**
     * receiverId comes before senderId. Both are primitive longs, so reversing them compiles.
     */
    public void moveWearerGarments(Transaction transaction, long receiverId, long senderId) throws ServerArchipelException;
 
    public long getMaxInventoryFromUniqueItem(Transaction transaction, long uniqueItemId) throws ServerArchipelException;
    
    /**
     * Takes three primitive long ids and returns a long.
     */
    public long getFirstModification(Transaction transaction, long uniqueItemId, long employeeId, long typeOfModificationId) throws ServerArchipelException;
    
    /**
     * A shorter form of the uniqueItemExists overload above, without considerOverAllDBSetting.
     */
    public boolean uniqueItemExists(Transaction transaction, String idCode, long businessUnitID) throws ServerArchipelException;

    /**
     * Existence is checked by item id plus customer and wearer numbers. The overload at the end of
     * this group takes the item id alone.
     */
    public boolean uniqueItemNonPoolExists(Transaction transaction, long uniqueItemID, long customerNumber, long wearerNumber) throws ServerArchipelException;
    /**
     * Here the short argument in the third position is emplSeqNr. The rag and non-unique siblings
     * put a short status in that same position.
     */
    public ArrayList getUniqueGarmentsPerWearer(Transaction transaction, long wearerId, short emplSeqNr, WearerInventory wearerInventory) throws ServerArchipelException;
    public ArrayList getRagsPerWearer(Transaction transaction, long wearerId, short status, WearerInventory wearerInventory) throws ServerArchipelException;
    public ArrayList getNonUniqueGarmentsPerWearer(Transaction transaction, long wearerId, short status, WearerInventory wearerInventory) throws ServerArchipelException;
    public boolean uniqueItemNonPoolExists(Transaction transaction, long uniqueItemId) throws ServerArchipelException;
    /**
     * Keyed by wearer and plant ids and returns a raw ArrayList.
     */
    public ArrayList getWearerInventoriesForConversion(Transaction transaction, long wearerId, long plantId) throws ServerArchipelException;  

    /**
     * Four overloads of getUniqueItemByIDCode. Here businessUnitID comes before idCode, while many lookup
     * methods in this interface put idCode first. The two parameters have different types, so
     * swapping them fails to compile rather than misbehaving.
     */
    public UniqueItem getUniqueItemByIDCode(Transaction transaction, long businessUnitID, String idCode) throws ServerArchipelException;
    public UniqueItem getUniqueItemByIDCode(Transaction transaction, long businessUnitID, String idCode, boolean checkRag) throws ServerArchipelException;
    /**
     * The six-parameter form is declared before the five-parameter one. Its extra trailing boolean
     * is loadAlsoStatusCode.
     */
    public UniqueItem getUniqueItemByIDCode(Transaction transaction, long businessUnitID, String idCode, boolean checkRag, boolean isOverAllUniqueGarmentID, boolean loadAlsoStatusCode) throws ServerArchipelException;
    public UniqueItem getUniqueItemByIDCode(Transaction transaction, long businessUnitID, String idCode, boolean checkRag, boolean isOverAllUniqueGarmentID) throws ServerArchipelException;

    /**
     * Returns a long business unit id from the id code alone.
     */
    public long getUniqueItemBUByIDCode(Transaction transaction, String idCode) throws ServerArchipelException;

    /**
     * isPrimary chooses which id is replaced. The same flag is called primary in
     * getPrimaryOrSecondaryID.
     */
    public void changeUniqueItemIDCode(Transaction transaction, long uniqueItemId, String newIdCode, boolean isPrimary) throws ServerArchipelException;

    /**
     * labelType is an int, and the three ids are primitive longs.
     */
    public LabelLayout getConfiguredLabelLayout(Transaction transaction, long customerId, long wearerFunctionID, int labelType) throws ServerArchipelException;

    public void addSecondaryID(Transaction transaction, long uniqueItemID, String idCode, String primaryID, long buID) throws ServerArchipelException;

    /**
     * The single-id form returns a String. The Set form takes a raw Set of ids and returns a raw
     * ArrayList.
     */
    public String getPrimaryOrSecondaryID(Transaction transaction, long uniqueItemID, boolean primary) throws ServerArchipelException;
    public ArrayList getPrimaryOrSecondaryID(Transaction transaction, Set uniqueItemIDs, boolean primary) throws ServerArchipelException;

    /**
     * Uses the same item id and flag id pair as getNoOfRepairPointers and both
     * updateRepairPointers overloads.
     */
    public ArrayList getRepairPointers(Transaction transaction, long uniqueItemId, long flagID) throws ServerArchipelException;

    /**
     * Takes thirteen parameters, most of them primitive longs, together with a String batchNumber
     * and an int plantDepartmentSelection. Only the types of the two Strings and the Date catch a
     * misordered call at compile time.
     */
    public ArrayList getExpectedUniqueItems(Transaction transaction, Date dateOfNextDelivery, long customerID, long departmentID, long routeID, boolean showAllInOutscanSortBatch, String batchNumber, long processingBusinessUnitID, long processingPlantDepartmentID, long internalBusinessUnitID, long internalPlantDepartmentID, int plantDepartmentSelection, boolean isGarmentBatchSort) throws ServerArchipelException;

    /**
     * Returns an ArrayList typed on UniqueItemModification rather than a raw list.
     */
    public ArrayList<UniqueItemModification> loadAllModifications(Transaction transaction, long uniqueItemId) throws ServerArchipelException;

    /**
     * Returns a long from clearing, whereas clearPlannedDeliveryDate below returns void.
     */
    public long clearReplacementWorkOrder(Transaction transaction, long uniqueItemId) throws ServerArchipelException;

    public void clearPlannedDeliveryDate(Transaction transaction, long uniqueItemId) throws ServerArchipelException;

    /**
     * routeControls is a raw ArrayList here, unlike the typed List used by the RA garment id
     * methods.
     */
    public ArrayList getBundleGarmentsForRouteControls(Transaction transaction, ArrayList routeControls) throws ServerArchipelException;

    public ArrayList getUniqueItemsToRag(Transaction transaction, SelectionCriteria sc) throws ServerArchipelException;

    /**
     * Takes wearer inventory, status and flag ids plus a java.sql.Date.
     */
    public void putFlagForWInvInCirculationGarments(Transaction transaction, long wearerInventoryId, long statusID, long flagID, Date date) throws ServerArchipelException;

    public ArrayList getUniqueItemsForActiveStockLocation(Transaction transaction, long stockRoomLocationId) throws ServerArchipelException;

    /**
     * Returns a raw ArrayList, while noOfCustomersInUniqueItems and noOfProductSizesInUniqueItems
     * return long counts for the same kind of SelectionCriteria.
     */
    public ArrayList getUniqueItemsSmall(Transaction transaction, SelectionCriteria sc) throws ServerArchipelException;

    public long noOfCustomersInUniqueItems(Transaction transaction, SelectionCriteria sc) throws ServerArchipelException;

    public long noOfProductSizesInUniqueItems(Transaction transaction, SelectionCriteria sc) throws ServerArchipelException;

    /**
     * Has the same three ids as getUniqueItemsForActiveOutscanAlternativeProcedure, in the same
     * order.
     */
    public ArrayList getExpectedItemsForActiveOutscan(Transaction transaction, long plantId, long wearerId, long distributionPointId) throws ServerArchipelException;

    /**
     * Each filter is given as a from and to pair followed by an all flag. The dates are Strings
     * here, not java.sql.Date.
     */
    public ArrayList getAllForResValuePerWearerReport(Transaction transaction, String dateFrom, String dateTo, long plantId, long businessUnitId,
            long customerFrom, long customerTo, boolean allCustomers, long costCenterFrom, long costCenterTo, boolean allCostCenters,
            long wearerFrom, long wearerTo, boolean allWearers, int statusFrom, int statusTo, boolean allStatuses,
            String productFrom, String productTo, boolean allProducts, String sizeFrom, String sizeTo, boolean allSizes,
            String colorFrom, String colorTo, boolean allColors, String garmentFrom, String garmentTo, boolean allGarments) throws ServerArchipelException;

    /**
     * One overload receives the UniqueItem. The other, further down, receives an int itemType with
     * customer, product, size definition and finishing method ids.
     */
    public void updateResidualValueForLease(Transaction transaction, UniqueItem uniqueItem) throws ServerArchipelException;

    /**
     * countGarmentsInCirc, getGarmentsInCirc and countNONGarmentsInCirc all take SelectionCriteria
     * followed by the plant id.
     */
    public long countGarmentsInCirc(Transaction transaction, SelectionCriteria sc, long plantId) throws ServerArchipelException;

    public ArrayList getGarmentsInCirc(Transaction transaction, SelectionCriteria sc, long plantId) throws ServerArchipelException;

    public long countNONGarmentsInCirc(Transaction transaction, SelectionCriteria sc, long plantId) throws ServerArchipelException;

    /**
     * The garment and NON-garment invoice methods share the same four long ids, in the same order.
     */
    public ArrayList getLeaseGarmentsToInvoice(Transaction transaction, long customerId, long plantId, long businessUnitId, long invoiceId) throws ServerArchipelException;

    public ArrayList getLeaseNONGarmentsToInvoice(Transaction transaction, long customerId, long plantId, long businessUnitId, long invoiceId) throws ServerArchipelException;

    public void updateResidualValueForLease(Transaction transaction, int itemType, long customerID, long productID, long sizeDefID, long finMethodID) throws ServerArchipelException;

    /**
     * Like the residual value report, it uses from, to and all triples. Status is an int range,
     * and dates are Strings.
     */
    public ArrayList getAllForLeaseBuyOutReport(Transaction transaction, long plantId, boolean allBusinessUnits,
            long customerFrom, long customerTo, boolean allCustomers, long costCenterFrom, long costCenterTo, boolean allCostCenters,
            int statusFrom, int statusTo, boolean allStatuses, String productFrom, String productTo, boolean allProducts,
            String sizeFrom, String sizeTo, boolean allSizes, String wearerFrom, String wearerTo, boolean allWearers,
            String dateFrom, String dateTo) throws ServerArchipelException;

    /**
     * Declares plain Exception. It takes a ProductListPerCustomer and a WearerInventory object
     * instead of ids.
     */
    public ArrayList getUniqueItemsForBuyOut(Transaction transaction, ProductListPerCustomer productListPerCustomer, WearerInventory wearerInventory) throws Exception;

    /**
     * Returns a String id. The minimum flag picks one end of the range, and onlyPool narrows the
     * search.
     */
    public String getMinMaxID(Transaction transaction, long productId, long plantId, boolean minimum, boolean onlyPool) throws ServerArchipelException;

    public boolean isUniqueItemConnectedToWearerWithGD(Transaction transaction, long uniqueItemId) throws ServerArchipelException;

    /**
     * Named as a count but returns a raw ArrayList.
     */
    public ArrayList countGarmentsMarkedForReplacement(Transaction transaction, long wearerId) throws ServerArchipelException;

    /**
     * Like the auto-replacement and circulation flag methods, it takes the general
     * PersistentObject.
     */
    public void putSeasonalFlag(Transaction transaction, PersistentObject object) throws ServerArchipelException;

    /**
     * countUniqueItemsInDepositStock and countUniqueItemsInLaundry share customer, product, size
     * and finishing method ids. The laundry count adds excludeID.
     */
    public long countUniqueItemsInDepositStock(Transaction transaction, long customerID, long productID, long sizeID, long finMethID) throws ServerArchipelException;

    /**
     * Takes ten parameters, eight of them longs. The function range is given both as ids and as
     * String codes.
     */
    public ArrayList changeFinishingMethod(Transaction transaction, long dipID, long productID, long sizeID, long sourceFinMethID,
            long destinationFinMethID, long sizeStarID, long minFunctionID, long maxFunctionID, String minFunctionCode, String maxFunctionCode) throws ServerArchipelException;

    public ArrayList getUniqueGarmentsPerPLPC(Transaction transaction, long customerID, long productID, long sizeID, long finMethID) throws ServerArchipelException;

    /**
     * The first long is a product list per customer id here, where the sibling above starts with a
     * customer id.
     */
    public ArrayList getUniqueGarmentsPerWePLPC(Transaction transaction, long productListPerCustomerId, long productID, long sizeID, long finMethID) throws ServerArchipelException;

    /**
     * The short form takes only a customer and a date. The long form also narrows by product, size
     * and finishing method ids, the same set that countUniqueItemFlagForQuitMat takes.
     */
    public void putFlagForQuitMat(Transaction transaction, long customerID, Date date) throws ServerArchipelException;
    public void putFlagForQuitMat(Transaction transaction, long customerID, Date date, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException;

    public long countUniqueItemFlagForQuitMat(Transaction transaction, long customerID, Date date, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException;

    public long countUniqueItemsInLaundry(Transaction transaction, long customerID, long productID, long sizeID, long finMethID, long excludeID) throws ServerArchipelException;

    /**
     * The one-id form filters by plant only. The other adds wearer, distribution point and
     * customer ids.
     */
    public ArrayList getQuitMatUniqueItemsForActiveOutscan(Transaction transaction, long plantId) throws ServerArchipelException;
    public ArrayList getQuitMatUniqueItemsForActiveOutscan(Transaction transaction, long plantId, long wearerId, long distributionPointId, long customerId) throws ServerArchipelException;

    /**
     * The full form adds onlyReplacedItems and a date to the four-argument form. The
     * WearerInventory form returns an int and also takes ScanProcedures.
     */
    public void ragInBatch(Transaction transaction, ArrayList wiList, ReasonCode reasonCode, RagReason ragReason, boolean onlyReplacedItems, Date date) throws ServerArchipelException;
    public void ragInBatch(Transaction transaction, ArrayList wiList, ReasonCode reasonCode, RagReason ragReason) throws ServerArchipelException;
    public int ragInBatch(Transaction transaction, WearerInventory wearerInventory, ReasonCode reasonCode, RagReason ragReason, ScanProcedures scanProcedures) throws ServerArchipelException;

    /**
     * The two-argument overload omits onlyReplacedItems and date. Callers needing only the replaced
     * items must use this longer form.
     */
    public void makeCOGFromCompleteSettlement(Transaction transaction, ArrayList wiList, ReasonCode reasonCode, boolean onlyReplacedItems, Date date) throws ServerArchipelException;
    public void makeCOGFromCompleteSettlement(Transaction transaction, ArrayList wiList, ReasonCode reasonCode) throws ServerArchipelException;

    /**
     * The logProcessing writer is the first parameter, ahead of the transaction, unlike every other method that
     * takes a Transaction. The signature does not say who closes the writer.
     */
    public void processAllUniqueItemsForInternalValue(OutputStreamWriter logProcessing, Transaction transaction, Status status, long plantId,
            ArrayList<CostPriceListPerPlant> costPriceLists, InternalValueCalculationProcess process) throws ServerArchipelException;

    /**
     * Takes the PlantProcess object and no ids.
     */
    public void temporaryWearerInventoryRentStop(Transaction transaction, PlantProcess plantProcess) throws ServerArchipelException;

    public ArrayList getItemsForRecordLostCustomer(Transaction transaction, long customerId) throws ServerArchipelException;

    /**
     * Receives a PersistentObject and returns void, so any details can only come back through that
     * object.
     */
    public void loadDetailsForBNL(Transaction transaction, PersistentObject po) throws ServerArchipelException;

    /**
     * The two Unimat methods share the SelectionCriteria and cust_id parameters and differ only by
     * name.
     */
    public ArrayList getNonPoolItemsForUnimat(Transaction transaction, SelectionCriteria sc, long cust_id) throws ServerArchipelException;
    public ArrayList getNonPoolItemsForUnimatCheckIn(Transaction transaction, SelectionCriteria sc, long cust_id) throws ServerArchipelException;

    public void updateToCleanInGarmDisp(Transaction transaction, long customerID) throws ServerArchipelException;

    /**
     * Combines an int ownershipType and a String conversionDate with from, to and all triples.
     * onlyInCirculation is the final filter.
     */
    public ArrayList getAllUniqueItemsForConversionItemsOwned(Transaction transaction, long plantId, long businessUnitId, int ownershipType,
            String conversionDate, String productFrom, String productTo, boolean allProducts, String sizeFrom, String sizeTo, boolean allSizes,
            String wearerFrom, String wearerTo, boolean allWearers, long customerFrom, long customerTo, boolean allCustomers,
            String garmentFrom, String garmentTo, boolean allGarments, boolean onlyInCirculation) throws ServerArchipelException;

    /**
     * Returns an ArrayList typed on Long for the wearer inventory. getAllUniqueItemsPerWearerInv
     * returns a raw list and adds onlyInCirculation.
     */
    public ArrayList<Long> getAllUniqueItemIDsPerWearerInventory(Transaction transaction, long wearerInventoryId) throws ServerArchipelException;

    public ArrayList getAllUniqueItemsPerWearerInv(Transaction transaction, long wearerInventoryId, boolean onlyInCirculation) throws ServerArchipelException;

    /**
     * The details form takes a long array of route ids ahead of its SelectionCriteria. The other
     * scans-and-counts methods take SelectionCriteria alone.
     */
    public ArrayList<DTOScansAndCountsPerRouteDate> getScansAndCountsPerRouteDate(Transaction transaction, SelectionCriteria conditions) throws ServerArchipelException;
    public ArrayList<DTOScansAndCountsPerRouteDate> getScansAndCountsPerRouteDateDetails(Transaction transaction, long[] routeIds, SelectionCriteria sc) throws ServerArchipelException;
    public ArrayList getScansAndCountsPerRoute(Transaction transaction, SelectionCriteria conditions) throws ServerArchipelException;
    public ArrayList getScansAndCountsPerCustomer(Transaction transaction, SelectionCriteria conditions) throws ServerArchipelException;
    public ArrayList getScansAndCountsPerDistributionPoint(Transaction transaction, SelectionCriteria conditions) throws ServerArchipelException;

    public void updateUniqueItemLinkOnRag(Transaction transaction, long uniqueItemId) throws ServerArchipelException;

    /**
     * The cutoff is a single java.sql.Date, and the method returns a raw ArrayList.
     */
    public ArrayList getAllUIFixedInfoForRagAfterGracePeriod(Transaction transaction, Date date) throws ServerArchipelException;

    /**
     * Takes the same ReasonCode, RagReason and ScanProcedures as the single-WearerInventory
     * ragInBatch, but applies them to one UniqueItemNonPool.
     */
    public void ragUniqueItem(Transaction transaction, UniqueItemNonPool uniqueItemNonPool, ReasonCode reasonCode, RagReason ragReason, ScanProcedures scanProcedures) throws ServerArchipelException;

    /**
     * The three-argument form omits invoiceAgain. The longer form passes it as a primitive
     * boolean.
     */
    public void updateLossInvoiceLine(Transaction transaction, ArrayList wearerInventories, Date date) throws ServerArchipelException;
    public void updateLossInvoiceLine(Transaction transaction, ArrayList wearerInventories, Date date, boolean invoiceAgain) throws ServerArchipelException;

    /**
     * Mixes a single productId with a String product range and allProducts. newItems, usedItems
     * and rags are independent booleans.
     */
    public ArrayList getUniqueItemForProcessUniqueStock(Transaction transaction, long plantId, long businessUnitId, long stockRoomId, long productId,
            String productFrom, String productTo, String sizeFrom, String sizeTo, int status, boolean allProducts, boolean allSizes,
            long customerId, boolean newItems, boolean usedItems, boolean rags, long locationId) throws ServerArchipelException;

    /**
     * Takes eight primitive long ids, and only their order separates old from new finishing
     * methods.
     */
    public int updateFinishingMethodForWearerInv(Transaction transaction, long wearerInventoryId, long wearerId, long productId, long sizeId,
            long finishingMethodIdOld, long finishingMethodIdNew, long customerId, long plantId) throws ServerArchipelException;

    /**
     * uniqueItems is a raw ArrayList checked against one customer id.
     */
    public boolean checkRelatedCustomerForMoveUniqueItems(Transaction transaction, ArrayList uniqueItems, long customerId) throws ServerArchipelException;

    public void updateUIResValInfoForWearer(Transaction transaction, long wearerId) throws ServerArchipelException;

    /**
     * The single-item form returns a UniqueItem. The range form returns a raw ArrayList and also
     * receives an ArrayList of item ids.
     */
    public UniqueItem getInfoForMoveStockWithinStockRoom(Transaction transaction, long uniqueItemId, long stockRoomId) throws ServerArchipelException;
    public ArrayList getInfoForMoveStockWithinStockRoom(Transaction transaction, long fromLocationID, String productFrom, String productTo,
            String sizeFrom, String sizeTo, int stockGradeType, boolean customerRelatedStock, boolean customerOwnedStock, long relatedCustomerID, ArrayList uniqueItemIds,
            long minStockroomID) throws ServerArchipelException;

    public BusinessUnit getConnectedBU(Transaction transaction, String idCode) throws ServerArchipelException;

    /**
     * The one-argument form has no business unit. The second form adds businessUnitID after the id
     * code.
     */
    public boolean isRag(Transaction transaction, String idCode) throws ServerArchipelException;
    public boolean isRag(Transaction transaction, String idCode, long businessUnitID) throws ServerArchipelException;

    /**
     * checkOnStockWithStandardSize is the only filter besides the item id.
     */
    public int getNumberOfModifications(Transaction transaction, long uniqueItemId, boolean checkOnStockWithStandardSize) throws ServerArchipelException;

    /**
     * Adds a long buId after the four booleans of the six-parameter getUniqueItemID.
     */
    public long getUniqueItemID(Transaction transaction, String idCode, boolean checkBusinessUnit, boolean checkForTemporaryID, boolean checkForPrimaryID, boolean checkForSecondaryID, long buId) throws ServerArchipelException;

    /**
     * The only method here that declares IOException, besides recalculateEndDateForRent. It writes
     * to the supplied osw writer and returns a long. The signature does not say what that long counts.
     */
    public long getUniqueItemsForExportToIndaut(Transaction transaction, long plantId, long specialSizeId, OutputStreamWriter osw) throws ServerArchipelException, IOException;

    /**
     * getStatusForUniqueItem and getSortAdressForUniqueItem both map a long item id to a String.
     */
    public String getStatusForUniqueItem(Transaction transaction, long uniqueItemId) throws ServerArchipelException;

    /**
     * Customer numbers are longs, product and size ranges Strings, the date range java.sql.Date.
     * This method also declares IOException.
     */
    public void recalculateEndDateForRent(Transaction transaction, long minCustomer, long maxCustomer, String minProduct, String maxProduct,
            String minSize, String maxSize, Date minDate, Date maxDate, long residualvalueschemeID, RecalculateEndDateForRentProcedures procedures)
            throws ServerArchipelException, IOException;

    public String getSortAdressForUniqueItem(Transaction transaction, long uniqueItemId) throws ServerArchipelException;

    /**
     * Takes no Transaction and declares no checked exception, unlike every other method in this
     * interface.
     */
    public void setActionTrigger(boolean actionTrigger);

    /**
     * One form maps an id code to a long. The other also takes plant and business unit ids and
     * returns a UniqueItemFixedInfo.
     */
    public long getUniqueItemAMM(Transaction transaction, String idCode) throws ServerArchipelException;
    public UniqueItemFixedInfo getUniqueItemAMM(Transaction transaction, String idCode, long plantId, long businessUnitId) throws ServerArchipelException;

    /**
     * Extends the getUniqueGarmentsPerWearer parameter list with a trailing long uiID.
     */
    public ArrayList getUniqueGarmentsFlagsPerWearer(Transaction transaction, long wearerId, short emplSeqNr, WearerInventory wearerInventory, long uiID) throws ServerArchipelException;

    /**
     * getUniqueItemByIDCodeCheckForORBU has five overloads that extend the same leading
     * parameters. The longest takes eight booleans in total, so argument order is easy to get
     * wrong without a compile error.
     */
    public UniqueItem getUniqueItemByIDCodeCheckForORBU(Transaction transaction, long businessUnitID, String idCode, boolean checkBarGR, boolean isOverAllUniqueGarmentID,
            boolean loadAlsoStatusCode, boolean checkForORBU) throws ServerArchipelException;
    /**
     * plant is the process plant for the Indaut export, passed with fromIndautProcess. The signature
     * does not force the two to agree.
     */
    public UniqueItem getUniqueItemByIDCodeCheckForORBU(Transaction transaction, long businessUnitID, String idCode, boolean checkBarGR, boolean isOverAllUniqueGarmentID,
            boolean loadAlsoStatusCode, boolean checkForORBU, long pnCustomerID, boolean fromIndautProcess, Plant plant) throws ServerArchipelException;
    /**
     * Adds internalBusinessUnitID, hasCentralStock and checkForCurrentBU after the Plant argument.
     * The next overload also appends allowUniqueItemsInStock.
     */
    public UniqueItem getUniqueItemByIDCodeCheckForORBU(Transaction transaction, long businessUnitID, String idCode, boolean checkBarGR, boolean isOverAllUniqueGarmentID,
            boolean loadAlsoStatusCode, boolean checkForORBU, long pnCustomerID, boolean fromIndautProcess, Plant plant, long internalBusinessUnitID,
            boolean hasCentralStock, boolean checkForCurrentBU) throws ServerArchipelException;
    public UniqueItem getUniqueItemByIDCodeCheckForORBU(Transaction transaction, long businessUnitID, String idCode, boolean checkBarGR, boolean isOverAllUniqueGarmentID,
            boolean loadAlsoStatusCode, boolean checkForORBU, long pnCustomerID, boolean fromIndautProcess, Plant plant, long internalBusinessUnitID,
            boolean hasCentralStock, boolean checkForCurrentBU, boolean allowUniqueItemsInStock) throws ServerArchipelException;

    /**
     * existsORPackSterileForUniqueItem and getAllUniqueItemForORPackContent both take one item id.
     * The second returns a typed List of UniqueItem.
     */
    public boolean existsORPackSterileForUniqueItem(Transaction transaction, long uniqueItemId) throws ServerArchipelException;

    public List<UniqueItem> getAllUniqueItemForORPackContent(Transaction transaction, long uniqueItemID) throws ServerArchipelException;

    /**
     * Returns an int, while the washes update methods above return void.
     */
    public int getActualNumberOfWashes(Transaction transaction, long uniqueItemId) throws ServerArchipelException;

    /**
     * Appends orPackContents after buId in the getUniqueItemID chain.
     */
    public long getUniqueItemID(Transaction transaction, String idCode, boolean checkBusinessUnit, boolean checkForTemporaryID, boolean checkForPrimaryID, boolean checkForSecondaryID, long buId, boolean orPackContents) throws ServerArchipelException;

    public Date getPlannedDeliveryDate(Transaction transaction, long uniqueItemId) throws ServerArchipelException;

    /**
     * Takes a UniqueItemScanInfo and returns one, so the result may be the argument itself or a
     * new object.
     */
    public UniqueItemScanInfo getRouteInfo(Transaction transaction, UniqueItemScanInfo uisi) throws ServerArchipelException;

    /**
     * getPackingNoteForUniqueItem and getPackingNoteNumberForUniqueItem share one signature and
     * both return a PackingNote.
     */
    public PackingNote getPackingNoteForUniqueItem(Transaction transaction, long uniqueItemId) throws ServerArchipelException;

    /**
     * scannedIds is an ArrayList typed on Long. The method returns FinalInspectionScannedItem
     * entries filtered by plant, customer and date.
     */
    public ArrayList<FinalInspectionScannedItem> getMissingUniqueItemsForFinalInspection(Transaction transaction, ArrayList<Long> scannedIds,
            long plantId, long customerId, Date date) throws ServerArchipelException;

    public FinalInspectionScannedItem getUniqueItemInfoForFinalInspection(Transaction transaction, String idCode, long plantId) throws ServerArchipelException;

    public PackingNote getPackingNoteNumberForUniqueItem(Transaction transaction, long uniqueItemId) throws ServerArchipelException;

    /**
     * Returns a long id for the item.
     */
    public long getFinishingMethodForNonUniqueItem(Transaction transaction, long uniqueItemId) throws ServerArchipelException;

    /**
     * Grows the getUniqueItemID overload chain with internalBU. The next overload adds
     * checkPool after it, and both are appended after buId and orPackContents.
     */
    public long getUniqueItemID(Transaction transaction, String idCode, boolean checkBusinessUnit, boolean checkForTemporaryID, boolean checkForPrimaryID, boolean checkForSecondaryID, long buId, boolean orPackContents,
            boolean internalBU) throws ServerArchipelException;

    /**
     * Keyed by cust_id only.
     */
    public ArrayList getNonPoolItemsForRecall(Transaction transaction, long cust_id) throws ServerArchipelException;

    /**
     * Returns an ArrayList typed on StockRoomLocation for the item, plant and stock room.
     */
    public ArrayList<StockRoomLocation> getStandardStockroomLocations(Transaction transaction, UniqueItem uniqueItem, long plantId, long stockRoomId) throws ServerArchipelException;

    /**
     * Adds pnCustomerID to the seven-argument getUniqueItemByIDCodeCheckForORBU form.
     */
    public UniqueItem getUniqueItemByIDCodeCheckForORBU(Transaction transaction, long businessUnitID, String idCode, boolean checkBarGR, boolean isOverAllUniqueGarmentID,
            boolean loadAlsoStatusCode, boolean checkForORBU, long pnCustomerID) throws ServerArchipelException;

    /**
     * Takes the item id and the new distribution point id, both primitive longs.
     */
    public void updateDistributionPointForPoolItems(Transaction transaction, long uniqueItemId, long distributionPointId) throws ServerArchipelException;

    /**
     * The longest getUniqueItemID overload, which appends checkPool after internalBU.
     */
    public long getUniqueItemID(Transaction transaction, String idCode, boolean checkBusinessUnit, boolean checkForTemporaryID, boolean checkForPrimaryID, boolean checkForSecondaryID, long buId, boolean orPackContents,
            boolean internalBU, boolean checkPool) throws ServerArchipelException;

    public UniqueItem getUniqueItemForPickingAssistant(Transaction transaction, long uniqueItemId) throws ServerArchipelException;

    /**
     * The three-argument form omits onlyPool. The four-argument form passes it as a primitive
     * boolean.
     */
    public ArrayList getExpectedUniqueItemsForPickingAssistant(Transaction transaction, long plantId, long routeId) throws ServerArchipelException;
    public ArrayList getExpectedUniqueItemsForPickingAssistant(Transaction transaction, long plantId, long routeId, boolean onlyPool) throws ServerArchipelException;

    public ArrayList getCGPMancoItemsForCustomer(Transaction transaction, long customerId) throws ServerArchipelException;

    /**
     * getUniqueItemsPerProductLA and getUniqueItemsPerProductGA share customer and web user ids
     * and return HashMaps keyed by Long, differing in the DTO value type.
     */
    public HashMap<Long, LAUniqueItemDTO> getUniqueItemsPerProductLA(Transaction transaction, long customerId, long webUserID) throws ServerArchipelException;

    /**
     * Takes the wearer number before the customer id.
     */
    public ArrayList getNonPoolItemsLinkedToWearerForExportABSStandard(Transaction transaction, long wearerNumber, long customerID) throws ServerArchipelException;

    public long getProductForUniqueItem(Transaction transaction, long uniqueItemId) throws ServerArchipelException;

    public HashMap<Long, GAUniqueItemDTO> getUniqueItemsPerProductGA(Transaction transaction, long customerId, long webUserID) throws ServerArchipelException;

    /**
     * Has the same parameter list as the three-argument updateLossInvoiceLine.
     */
    public void updateLossDecreaseInvoiceLine(Transaction transaction, ArrayList wearerInventories, Date date) throws ServerArchipelException;

    /**
     * Returns a raw ArrayList for one item id.
     */
    public ArrayList getSizeAndFinishingMethodCodes(Transaction transaction, long uniqueItemId) throws ServerArchipelException;

    /**
     * Adds checkORPack after packID to the pack scan lookup declared above.
     */
    public UniqueItemScanInfo getUniqueItemInfoForScanInPack(Transaction transaction, String idCode, int packageType, long packContentsID, byte scanInPackType, boolean useForMultiScan, long parentPackID, long packID,
            boolean checkORPack) throws ServerArchipelException;

    /**
     * Returns a Map keyed by Long for a List of ids. A caller can look up each requested id, and
     * an id with no entry yields null from Map.get.
     */
    public Map<Long, UniqueItem> getUniqueItemsForProcessingCleanAndSoilAssignments(Transaction transaction, List<Long> uniqueItemIds) throws ServerArchipelException;

    /**
     * clean is a primitive boolean chosen per call, applied to the UniqueItem passed in.
     */
    public void updateUniqueItemForProcessingCleanAndSoilAssignments(Transaction transaction, UniqueItem uniqueItem, boolean clean) throws ServerArchipelException;
}
