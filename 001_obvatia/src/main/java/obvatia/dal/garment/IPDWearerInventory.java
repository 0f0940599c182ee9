/*
 * Declares the database operations for wearer inventory records, on top of the child-object
 * persistence contract inherited from IPDPOChild<WearerInventory>. Nearly every method takes a
 * Transaction as its first argument, so a caller can run several reads and updates inside one unit
 * of work; getShortWearerInventoryForCustomer, getDefaultEmblemTemplate and
 * existNotCompletedWorkOrderForWearerInventory take none. Every method declared here throws
 * ServerArchipelException, so callers must handle or rethrow it for reads and writes alike. Many
 * methods return a raw ArrayList or HashMap whose element types the compiler does not check, and
 * several names are overloaded, so the argument list alone picks the variant. Each Date in these
 * signatures is java.sql.Date, whether written short or fully qualified.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.IPDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This is the interface for WearerInventoryPD that keeps the PD operations for the WearerInventory
 * In this interface must be only the methods which access the database
 **/
public interface IPDWearerInventory extends IPDPOChild<WearerInventory> {
  /**
   * This takes no Transaction, so the query cannot be tied to a caller's open unit of work through
   * its parameters. Its last three booleans sit side by side, so swapping two of them still
   * compiles and silently changes which filters apply.
   */
  public ArrayList getShortWearerInventoryForCustomer(long customerID, boolean bActive, SelectionCriteria selectionCriteria, boolean bOnlyAccDep, boolean bOnlyEmbCharges, boolean bOnlySwingSuit) throws ServerArchipelException;

  /**
   * This is the shortest of the getWearerInvToInvoice overloads. Java picks among them at compile
   * time by argument count and static types, so adding or dropping one argument quietly moves the
   * call to a different variant.
   */
  public ArrayList getWearerInvToInvoice(Transaction transaction, long customerID, Date invoiceDate, boolean countItemsInCirculation) throws ServerArchipelException;

  /**
   * Returns the wearer inventory to invoice for the customer at invoiceDate, limited to
   * customerActivities when given; no driving date is passed and temporary rent stops are left
   * out.
   */
  public ArrayList getWearerInvToInvoice(Transaction transaction, long customerID, Date invoiceDate, boolean onlyForInactvePLPC, ArrayList customerActivities, boolean countItemsInCirculation) throws ServerArchipelException;

  /**
   * This overload and the one taking ArrayList customerActivities both have six parameters and
   * differ only in the fifth type. A literal null in that position matches both, so the call does
   * not compile until the null is cast to java.sql.Date or ArrayList.
   */
  public ArrayList getWearerInvToInvoice(Transaction transaction, long customerID, Date invoiceDate, boolean onlyForInactvePLPC, java.sql.Date drivingDate, boolean countItemsInCirculation) throws ServerArchipelException;

  /**
   * This differs from the previous overload only by the final boolean countItemsInCirculation, so dropping
   * that argument at a call site silently selects the other overload.
   */
  public ArrayList getWearerInvToInvoice(Transaction transaction, long customerID, Date invoiceDate, boolean onlyForInactvePLPC, java.sql.Date drivingDate, boolean alsoTemporaryRentStop, boolean countItemsInCirculation) throws ServerArchipelException;

  /**
   * The raw ArrayList customerActivities is not type-checked. Element types are whatever the caller puts
   * in and the implementation expects.
   */
  public ArrayList getWearerInvToInvoice(Transaction transaction, long customerID, Date invoiceDate, boolean onlyForInactvePLPC, java.sql.Date drivingDate, boolean alsoTemporaryRentStop, ArrayList customerActivities, boolean countItemsInCirculation) throws ServerArchipelException;

  /**
   * getMaxInventory and getInCircInventory share the same parameters and int return, so exchanging
   * the two names at a call site compiles unchanged while returning a different count.
   */
  public int getMaxInventory(Transaction transaction, long customerID, Date invoiceDate) throws ServerArchipelException;

  public int getInCircInventory(Transaction transaction, long customerID, Date invoiceDate) throws ServerArchipelException;

  /**
   * Unlike most list results here, this one is typed as ArrayList<CustomerProdSizeFM>, so element
   * casts are checked by the compiler rather than failing at run time. The same holds for the
   * max-inventory counterpart below.
   */
  public ArrayList<CustomerProdSizeFM> getInCircInventoryPerPSFM(Transaction transaction, long customerID, Date invoiceDate) throws ServerArchipelException;

  public ArrayList<CustomerProdSizeFM> getMaxInventoryPerPSFM(Transaction transaction, long customerID, Date invoiceDate) throws ServerArchipelException;

  /**
   * fromStatus and toStatus are short, so callers must keep values within -32768..32767. A larger int
   * needs an explicit cast, which wraps: (short) 40000 becomes -25536.
   */
  public void updateSwingSuitSetCharged(Transaction transaction, ArrayList wearerInventories, short fromStatus, short toStatus) throws ServerArchipelException;

  /**
   * Four overloads share this name. The boolean and the ArrayList variants cannot collide on a
   * null argument, because a primitive boolean never accepts null.
   */
  public ArrayList getOldWearerInvOrWithReplacedItemsToInvoice(Transaction transaction, long customerID, Date invoiceDate, int weeksNoWarnLoss) throws ServerArchipelException;

  public ArrayList getOldWearerInvOrWithReplacedItemsToInvoice(Transaction transaction, long customerID, Date invoiceDate, int weeksNoWarnLoss, boolean extraConditionCircInv) throws ServerArchipelException;

  public ArrayList getOldWearerInvOrWithReplacedItemsToInvoice(Transaction transaction, long customerID, Date invoiceDate, int weeksNoWarnLoss, ArrayList customerActivities) throws ServerArchipelException;

  /**
   * Here the boolean comes before the ArrayList, the same order as in the two single-extra
   * overloads above when read left to right, so both extras can be supplied in one call.
   */
  public ArrayList getOldWearerInvOrWithReplacedItemsToInvoice(Transaction transaction, long customerID, Date pInvoiceDate, int pWeeksNoWarnLoss, boolean checkCirculationInventory, ArrayList alActivities) throws ServerArchipelException;


  /**
   * The result is typed as the PersistentObject supertype, so callers needing a concrete class
   * must cast, and a wrong cast fails only at run time with ClassCastException.
   */
  public PersistentObject getDefaultEmblemTemplate(long templateCustomerID, long productID, long finishingMethodID) throws ServerArchipelException;

  /**
   * Although the name reads as a yes or no test, the result is a long, and its meaning is fixed by
   * the implementation. The same four-part key is used with a Transaction and a list result by
   * getAllNotCompletedWorkOrderLinesForWearerInventory.
   */
  public long existNotCompletedWorkOrderForWearerInventory(long wearerEmployment_id, long product_id, long size_id, long finishingMethod_id) throws ServerArchipelException;

  public ArrayList getInfoWearerInventory(Transaction transaction, long wearerInventoryID) throws ServerArchipelException;

  /**
   * The four modification methods are keyed by the pair of wearerInventoryID and a short type.
   * create and update have identical parameter lists, so only the method name separates inserting
   * from changing a record.
   */
  public void deleteWearerInventoryModification(Transaction transaction, long wearerInventoryID, short type) throws ServerArchipelException;

  public void createWearerInventoryModification(Transaction transaction, long wearerInventoryID, short type, long userID) throws ServerArchipelException;

  public void updateWearerInventoryModification(Transaction transaction, long wearerInventoryID, short type, long userID) throws ServerArchipelException;

  /**
   * This returns a single WearerInventoryModification for one pair of wearerInventoryID and type,
   * whereas loadAllModifications returns every modification for the inventory.
   */
  public WearerInventoryModification getUniqueWearerInventoryModification(Transaction transaction, long wearerInventoryID, short type) throws ServerArchipelException;

  public ArrayList loadAllModifications(Transaction transaction, long wearerInventoryID) throws ServerArchipelException;

  /**
   * The method returns void, so whatever it loads can reach the caller only through the passed
   * WearerInventory or Language objects.
   */
  public void loadInfoForPrintQueue(Transaction transaction, WearerInventory wearerInventory, Language language) throws ServerArchipelException;

  /**
   * This is keyed by a unique item id, not a wearer inventory id. The four trailing booleans are
   * positional, so a swapped pair compiles silently.
   */
  public void updateWearerInventoryForReturnToStock(Transaction transaction, long uniqueitemID, boolean decreaseReplaced, boolean returnDecreaseMax, boolean returnAutoDecreaseMax, boolean decreaseMaxInventory) throws ServerArchipelException;

  /**
   * This returns a list for a wearer and a return date. getWearerInvInfoToIssue below returns one
   * WearerInventory for a single inventory id.
   */
  public ArrayList getWearerInvToIssue(Transaction transaction, long wearerID, Date returnDate) throws ServerArchipelException;

  public WearerInventory getWearerInvInfoToIssue(Transaction transaction, long wInvID) throws ServerArchipelException;

  /**
   * For not Unique only !
   */
  public void updateWearerInventoryForReturnToStockNonUnique(Transaction transaction, long wearerInventoryID, int freeItems, int quantityIssued, int replaced, boolean bReturnAllQty, boolean returnDecreaseMax, boolean decreaseMaxInventory) throws ServerArchipelException;

  /**
   * For not Unique only !
   */
  public void updateWearerInventoryForIssueWO(Transaction transaction, long wearerInventoryID, int quantityIssued, boolean itemFreeOfCharge, boolean customerSwingSuitDelivery, long workOrderLineID, java.sql.Date dateLOCLog, boolean increaseMaxInventory, boolean updateWearerInventoryForReplacementWO) throws ServerArchipelException;


  /**
   * The same date range is applied to every entry of the raw wearerInventoryList, whose element
   * type is not checked at compile time.
   */
  public void updateWearerInventoryTemporaryRentStop(Transaction transaction, ArrayList wearerInventoryList, java.sql.Date dateFrom, java.sql.Date dateTo) throws ServerArchipelException;

  /**
   * One WearerInventory is looked up by the four-part key of wearer, product, size and finishing
   * method. All four are long, so argument order is not checked.
   */
  public WearerInventory loadInfoOutscanWearerInventory(Transaction transaction, long wearerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException;

  /**
   * forFree is a boxed Boolean, so null is a legal argument. Implementations must not
   * unbox it without a null check.
   */
  public void updateWearerInventoryForOutscan(Transaction transaction, long wearerInventoryID, boolean replacement, Boolean forFree) throws ServerArchipelException;

  public ArrayList getWInvForInitialUpload(Transaction transaction, long wearerID) throws ServerArchipelException;

  /**
   * The list is typed as ArrayList<WearerInventory>, unlike the raw list returned by
   * getWInvForInitialUpload for the same wearer id.
   */
  public ArrayList<WearerInventory> getCollectionForWEB(Transaction transaction, long wearerID, long wearerStatusID) throws ServerArchipelException;

  public void updateWearerInventoriesEndDate(Transaction transaction, long wearerID, java.sql.Date endDate) throws ServerArchipelException;

  public boolean isWearerInventoryWFComplete(Transaction transaction, long wearerEmpID, long wearerFunctionID) throws ServerArchipelException;

  /**
   * allWearerIDs holds boxed Long values, so the list type admits null elements, which a primitive
   * long parameter would not.
   */
  public ArrayList getAllProducts(Transaction transaction, ArrayList<Long> allWearerIDs, long languageID) throws ServerArchipelException;


  /**
   * changesPerWeek is an int, so any value in the int range compiles, including zero and
   * negatives.
   */
  public void updateWearerInventoryChangesPerWeek(Transaction transaction, long wearerID, long productID, int changesPerWeek) throws ServerArchipelException;

  public ArrayList getWearerInvForLeaseWashToInvoice(Transaction transaction, long customerID, Date invoiceDate) throws ServerArchipelException;

  /**
   * This adds hasDeliveredQtyPerInventory to the three-argument overload above. Dropping the
   * boolean at a call site selects that overload instead.
   */
  public ArrayList getWearerInvForLeaseWashToInvoice(Transaction transaction, long customerID, Date invoiceDate, boolean hasDeliveredQtyPerInventory) throws ServerArchipelException;

  /**
   * itemType is an int, while the modification type used elsewhere in this interface is a short.
   */
  public boolean existsWearerInventoryForWearerFunction(Transaction transaction, long customerID, long wearerID, int itemType) throws ServerArchipelException;

  public ArrayList getAllWearerInventoriesForStandardInventory(Transaction transaction, long customerID, long productID, int itemType) throws ServerArchipelException;

  public int countWearerInventoryWithCircInventory(Transaction transaction, long wearerID) throws ServerArchipelException;

  /**
   * The four java.sql.Date parameters are positional and share one type, so mixing up start, end,
   * extension end and reminder dates compiles silently.
   */
  public void updateInventoriesForGDWearer(Transaction transaction, long wearerID, java.sql.Date startDate, java.sql.Date endDate, java.sql.Date extensionEndDate, java.sql.Date reminderDate) throws ServerArchipelException;

  public ArrayList getAllNotCompletedWorkOrderLinesForWearerInventory(Transaction transaction, long wearerEmployment_id, long product_id, long size_id, long finishingMethod_id) throws ServerArchipelException;

  public boolean hasWearerInventorySubstitutes(Transaction transaction, long wearerInventoryID) throws ServerArchipelException;

  public ArrayList getAllWInvForRagAfterGracePeriod(Transaction transaction, Date date, long plantID) throws ServerArchipelException;

  /**
   * This is the overload without invoiceAgain. A call that passes only the list lands here.
   */
  public void updateLossInvoiceLine(Transaction transaction, ArrayList wearerInventoryList) throws ServerArchipelException;

  public void updateLossInvoiceLine(Transaction transaction, ArrayList wearerInventoryList, boolean invoiceAgain) throws ServerArchipelException;

  public ArrayList getAllWearerInventoriesWithCredits(Transaction transaction, long customerID) throws ServerArchipelException;

  public ArrayList loadAllOpenCredits(Transaction transaction, long wearerInventoryID) throws ServerArchipelException;

  /**
   * The raw creditList is matched with one invoiceHeaderID, so every credit in the call is updated
   * against the same invoice header.
   */
  public void updateOpenCredits(Transaction transaction, ArrayList creditList, long invoiceHeaderID) throws ServerArchipelException;

  /**
   * The product, size, finishing method and wearer function ids are four adjacent longs, and
   * minDepNo and maxDepNo are another adjacent pair, so swapped ids or reversed bounds still
   * compile.
   */
  public ArrayList getAllWearerInventoriesForUpdateEmblem(Transaction transaction, long customerID, long productID, long sizedefinitionID, long finishingmethodID, long wearerfunctionID, boolean bOverwriteExistingEmblem, long minDepNo, long maxDepNo, boolean connectYN) throws ServerArchipelException;

  /**
   * The boolean result is the only outcome reported here, apart from the declared exception.
   */
  public boolean updateEmblem(Transaction transaction, long wearerInventoryID, long emblemTemplateID) throws ServerArchipelException;

  /**
   * Sets or removes flagID on the unique items of the wearer inventory that need emblem work and
   * returns their primary ids joined by "; ".
   */
  public String getUniqueItemForUpdateEmblem(Transaction transaction, long wInvID, long flagID, boolean connectYN) throws ServerArchipelException;

  /**
   * This is the non-unique counterpart of getUniqueItemForUpdateEmblem and has the same parameter
   * shapes and String result.
   */
  public String getNonUniqueItemForUpdateEmblem(Transaction transaction, long wearerInventoryID, long flagID, boolean connectYN) throws ServerArchipelException;

  public int getNoOfNotAddedProducts(Transaction transaction, long wFunctionID, long wearerID, int seq) throws ServerArchipelException;

  public BusinessUnit getBUOfFirstInventoryLine(Transaction transaction, long wearerID) throws ServerArchipelException;

  public boolean isSizeUsedByWearerInventory(Transaction transaction, long sizeID) throws ServerArchipelException;

  /**
   * These three lookups share the product and prodSizeFMID arguments. The first two are keyed by
   * wempID, and getWearerInventoryID returns only the id rather than the object.
   * getFirstWearerInventory is keyed by wearerID.
   */
  public WearerInventory getWearerInventory(Transaction transaction, long wempID, long productID, long prodSizeFMID) throws ServerArchipelException;

  public long getWearerInventoryID(Transaction transaction, long wempID, long productID, long prodSizeFMID) throws ServerArchipelException;

  public WearerInventory getFirstWearerInventory(Transaction transaction, long wearerID, long productID, long prodSizeFMID) throws ServerArchipelException;

  /**
   * sizeID and sizeStarID are adjacent longs among five ids, so an exchanged pair is not caught by
   * the compiler.
   */
  public void updateWearerInventoryReturnedQty(Transaction transaction, long customerID, long productID, long sizeID, long sizeStarID, long finishingMethodID) throws ServerArchipelException;

  /**
   * One closingDate is applied to every id in the raw wearerInventoryIDList.
   */
  public void updateWearerInventoriesDateInactive(Transaction transaction, ArrayList wearerInventoryIDList, Date closingDate) throws ServerArchipelException;

  public boolean hasInvoicableItemsInCirculation(Transaction transaction, long wearerInventoryID, Date date) throws ServerArchipelException;

  /**
   * checkCustomerOwned is the only switch on this count, which is keyed by a wearer status id.
   */
  public int getquantityCOG(Transaction transaction, long wearerStatusID, boolean checkCustomerOwned) throws ServerArchipelException;

  public void updateWearerInventoriesIssuedQuitAndEndDateForAllWearers(Transaction transaction, long customerID) throws ServerArchipelException;

  /**
   * The argument is typed as PersistentObject, so any persistent subtype compiles here.
   */
  public void loadAdditionalInfoForMoveUniqueItems(Transaction transaction, PersistentObject po) throws ServerArchipelException;

  public boolean isSales(Transaction transaction, long reasonCodeID, long wolID) throws ServerArchipelException;

  public long getInventoryQtyPerWearerEmployment(Transaction transaction, long wearerEmploymentID) throws ServerArchipelException;

  /**
   * Five long ids are positional, with size and finishing method last. Their order differs from
   * other signatures in this interface, where size comes right after product.
   */
  public EmblemTemplate getEmblemTemplateFromWearerFunctionOrPLPC(Transaction transaction, long customer_id, long product_id, long wearerFunction_id, long sizeID, long finishing_id) throws ServerArchipelException;

  public ArrayList getAllInventoriesForProductConversion(Transaction transaction, long customerID, long product_id, long size_id, long finm_id, long wearerEmployment_id) throws ServerArchipelException;

  public ArrayList getAllInventoriesForInvoiceCategory(Transaction transaction, long invoiceCategoryID) throws ServerArchipelException;

  /**
   * This name is overloaded with different return types. This version returns int and has the
   * extra trailing hasImageCare. The version on line 251 returns ArrayList<WearerInventory>
   * without it. Removing the last argument at a call site changes the result type, not just the
   * behaviour.
   */
  public int getInventoryForCustomerProductSizeFM(Transaction transaction, long customerID, long productID, long sizeID, long fmID, java.sql.Date invoiceDate, boolean returnMaxInventory, boolean hasImageCare) throws ServerArchipelException;

  public long getCustomerIDFromWearerInventory(Transaction transaction, long wearerInventoryID) throws ServerArchipelException;

  /**
   * Main method for loading all PLPC at an Inventory defined
   */
  public void loadDetailForPLPCDefined(Transaction transaction, PersistentObject po, long refID) throws ServerArchipelException;

  public int loadLossChargedQty(Transaction transaction, long wearerInventoryID) throws ServerArchipelException;

  /**
   * Although the name reads as a test, the result is a String. Its content for a found or missing
   * case is set by the implementation.
   */
  public String existsWearerInventoryWithDifferentFinishMethod(Transaction transaction, long customerID, long wearerID, long employment_id, long product_id, long size_id, long finm_id) throws ServerArchipelException;

  public SizeDefinition getSizeFromWI(Transaction transaction, long prodID, long wearerID) throws ServerArchipelException;

  public FinishingMethod getFinishingMethodFromWI(Transaction transaction, long prodID, long wearerID) throws ServerArchipelException;

  /**
   * forInventory is the only switch between the two kinds of result this call can return for the
   * same employment and customer.
   */
  public ArrayList getInfoCollection2(Transaction transaction, long wearerEmploymentID, long customerID, boolean forInventory) throws ServerArchipelException;

  public WearerInventory getWearerInventoryAndEmployment(Transaction transaction, long wearerInventoryID) throws ServerArchipelException;

  /**
   * Although the name reads as a test, the result is a WearerInventory, so callers get the
   * matching record itself rather than a boolean.
   */
  public WearerInventory hasAlreadyWearerInventory(Transaction transaction, long customerID, long wearerID, long prodSizeFmID) throws ServerArchipelException;

  /**
   * Input and output are both raw ArrayLists, so the element types on either side are not checked.
   */
  public ArrayList fillInfoForWearerInv(Transaction transaction, ArrayList allWInv) throws ServerArchipelException;

  public void updateQtyToBeReturnedDecreaseMaxForOldWI(Transaction transaction, long oldWearerInventoryID, WorkOrderLine workOrderLine, int quantityForDecreaseMax) throws ServerArchipelException;

  /**
   * The result is a raw HashMap, so both key and value types are unchecked, and reading it needs
   * casts.
   */
  public HashMap getOrderedQtyForWearerInventory(Transaction transaction, ArrayList al) throws ServerArchipelException;

  /**
   * Although named as a getter, this returns void, so any amounts it produces can only reach the
   * caller through the passed list or map.
   */
  public void getAmountsCollectionWearerInventory(Transaction transaction, ArrayList al, HashMap hm) throws ServerArchipelException;

  /**
   * Three java.sql.Date parameters in a row make the order of use, stop and start dates easy to
   * mix up without a compile error.
   */
  public boolean existsOtherWearerInvEmployment(Transaction transaction, long wearerInventoryID, Date useDate, Date stopUseDate, Date startUseDate) throws ServerArchipelException;

  /**
   * The wearer, product, size and finishing method ids with a String transaction code decide
   * whether a record is created or updated, as the name states.
   */
  public void createOrUpdateWearerInventoryForLctTransaction(Transaction transaction, long wearerID, long productID, long sizedefinitionID, long finishingmethodID, String transactionCode, Date deliveryDate) throws ServerArchipelException;

  public ArrayList getWearerInventoriesForIssueBagContents(Transaction transaction, long wearerID) throws ServerArchipelException;

  /**
   * The barcode is passed as a String together with the WearerInventory it is scanned against.
   */
  public void updateWearerInventoryForIssuebagContentsScan(Transaction transaction, long businessUnitID, String barcode, WearerInventory wI) throws ServerArchipelException;

  public int countWearerInventories(Transaction transaction, long customerID) throws ServerArchipelException;

  public long getFirstProductWithoutInvLine(Transaction transaction, long sizeID, String article, long customerID) throws ServerArchipelException;

  /**
   * This overload takes no Language. The next one adds a trailing Language, and dropping it
   * selects this one.
   */
  public ArrayList getInfoWearerInventoryForPDA(Transaction transaction, long wearerEmploymentID, Date dateRoute) throws ServerArchipelException;

  public ArrayList getInfoWearerInventoryForPDA(Transaction transaction, long wearerEmploymentID, Date dateRoute, Language language) throws ServerArchipelException;

  /**
   * forFree is a boxed Boolean and may be null. bRemoveFlag is a primitive and cannot be.
   */
  public void attachOrRemoveFlagUniqueItem(Transaction transaction, WearerInventory wI, boolean bRemoveFlag, Boolean forFree, Wearer wearer) throws ServerArchipelException;

  public void deleteModifications(Transaction transaction, long wearerInventoryID) throws ServerArchipelException;

  /*
   * To set the Date Swing Suit Inactive and the Charged Swing Suit Outfit
   */
  public void updateWearerInventoryForSwingSuitInvoicing(Transaction transaction, long invoiceheader_ID) throws ServerArchipelException;

  public ArrayList getWearerInventoryInfoForDefaultGrade(Transaction transaction, long wearerInventoryID) throws ServerArchipelException;

  /**
   * The update is keyed by prodSizeFmID alone, with no wearer or customer id, so it targets
   * whatever inventories carry that key.
   */
  public void updateWIMaxInventory(Transaction transaction, long prodSizeFmID, int maxInventory) throws ServerArchipelException;

  /**
   * getReplacementWearerInventoryID and getReplacementWorkOrderID share the same parameters and
   * return type, so exchanging the two names compiles silently.
   */
  public long getReplacementWearerInventoryID(Transaction transaction, long wearerID, boolean notCancelled) throws ServerArchipelException;

  public void updateReplStillToBeCharged(Transaction transaction, ArrayList wearerInventories) throws ServerArchipelException;

  public void deleteWearerInventory(Transaction transaction, long swingSuitWearerInventoryID) throws ServerArchipelException;

  /**
   * Java allows this return type to differ from the int overload only because the parameter lists
   * differ; the int version has one more boolean.
   */
  public ArrayList<WearerInventory> getInventoryForCustomerProductSizeFM(Transaction transaction, long customerID, long productID, long sizeID, long fmID, Date invoiceDate, boolean returnMaxInventory) throws ServerArchipelException;

  /**
   * The plan is passed as a ProductListPerCustomer, together with a raw list of inventory lines
   * and an interval start date.
   */
  public ArrayList getWearerInventoryToInvoiceDepreciationLoss(Transaction transaction, ArrayList wInvLines, Date startDateAccInterval, long depreciationSchemeID, ProductListPerCustomer plpc) throws ServerArchipelException;

  public ArrayList getWearerInvToInvoiceDepreciationLossInactivePLPC(Transaction transaction, ArrayList chargeCategoryIDs, Date startDateAccInterval, long customerID, long prodSizeID) throws ServerArchipelException;

  // for depreciation loss  (messy items related)
  public void attachDecreaseFlagNonUniqueItem(Transaction transaction, long wearerID, int insteadOfQuantity) throws ServerArchipelException;

  /**
   * personalNumber is typed as Object, so any value compiles here.
   */
  public WearerInventory getWearerInventoryForGD(Transaction transaction, long customerNumber, Object personalNumber, String productCode, String sizeCode, long finishingMethodID, int useWearerIDField) throws ServerArchipelException;

  /**
   * dispenseCredit is a long and personalizedGarment a String, both applied to one inventory id.
   */
  public void updateWearerInventoryForGD(Transaction transaction, long wearerInventoryID, long dispenseCredit, String personalizedGarment) throws ServerArchipelException;

  public void updateWearerInventoriesDateInactiveInSettlement(Transaction transaction, ArrayList wIList) throws ServerArchipelException;

  /**
   * The return type is long, and sendEmail is the only switch for that side effect.
   */
  public long addWearerInventoryWithProductConversion(Transaction transaction, WearerInventory po, PersistentObject pPLPC, boolean sendEmail) throws ServerArchipelException;

  public long getProcessingBUForWI(Transaction transaction, long productID, long customerID) throws ServerArchipelException;

  public void removeAllOtherSimilarPhaseout(Transaction transaction, long customerID, long wearerID) throws ServerArchipelException;

  public void loadRelatedInfoForInvoiceLine(Transaction transaction, WearerInventory wearerInventory, Language language) throws ServerArchipelException;

  public void loadProdSizeFmIDs(Transaction transaction, WearerInventory wearerInventory) throws ServerArchipelException;

  public long getReplacementWorkOrderID(Transaction transaction, long wearerID, boolean notCancelled) throws ServerArchipelException;

  /**
   * The decrement is a double, while the other quantities in this interface are int, so the type
   * admits fractional values.
   */
  public void updateQtytoBeReturned(Transaction transaction, long wearerInventoryID, boolean replacement, double qtyToBeReturnedToDecrement) throws ServerArchipelException;

  public int getNumberOfSubstitutesForWearerInventory(Transaction transaction, long customerID) throws ServerArchipelException;

  /**
   * The inventory is passed as an object and the result is a long.
   */
  public long getUnique(Transaction trans, WearerInventory po) throws ServerArchipelException;
}
