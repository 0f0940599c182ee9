package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.CleanCountDelivery;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * Persistence delegate for DeliveryVariations records. It adds delivery-variation queries and
 * updates to the generic contract of IPersistenceDelegate. Every method throws the checked
 * ServerArchipelException, so callers must catch or declare it. Most methods also take a
 * Transaction, so the work joins the caller's unit of work.
 */
public interface IPDDeliveryVariations extends IPersistenceDelegate<DeliveryVariations> {
   /**
    * Method used during AddToDeliveryNote which seeks for deliveries
    * entries in EntityTcl.DELIVERY_VARIATIONS_ID that are not processed and match some criteria. It locks
    * those records for exclusive use so no other transactions can do
    * anything with these records at least until this one finishes off.
    * If there are any locked records an Exception is thrown.
    *
    * @param pTransaction transaction in which context this will be done
    * @param pPlantCustomerId plant-customer which id to get the DV
    * @param pToDate date until which delivery variation is not processed
    * @param pLockOwner the calling instance object
    * @param pIsNegative constraint based on sign of delivery amount
    * @return an ArrayList of DeliveryVariations objects
    */
   public ArrayList lockNotProcessedDeliveryVariations(Transaction pTransaction, long pPlantCustomerId, Date pToDate, String pLockOwner, boolean pIsNegative)
           throws ServerArchipelException;
   /**
    * Gets all that have packing notes as those positive and negative
    * and match some criteria. The returned list is deeply instantiated so
    * all objects have their references to other objects populated.
    *
    * @param pTransaction transaction in which context this will be done
    * @param pCriteria selection criteria which will be used
    * @return an ArrayList of DeliveryVariations
    */
   public ArrayList getAllWithPackingNote(Transaction pTransaction, SelectionCriteria pCriteria)
           throws ServerArchipelException;

   /**
    * Gets bulk packing note delivery variations from packing note.
    * The returned list is deeply instantiated.
    *
    * @param pTransaction transaction in which context this will be done
    * @param pBulkPackingNoteId - bulk packing note id
    * @return an ArrayList of DeliveryVariations
    */
   public ArrayList getAllWithBulkPackingNote(Transaction pTransaction, long pBulkPackingNoteId)
           throws ServerArchipelException;

   /**
    * Gets corresponding delivery variation record according to index
    * <PLANT_CUSTOMER_ID, LINE_DATE, PRODUCT_ID, DATE_PROCESSED, PACKING_NOTE_ID, DELIVERY_AMOUNT, SOIL_NOTE_ID> .
    * Will populate the input DeliveryVariations obejct with the found DV id.
    *
    * @param pTransaction transaction in which context this will be done
    * @param pDeliveryVariation input object used to get information from.
    */
   public long getUnique(Transaction pTransaction, DeliveryVariations pDeliveryVariation)
           throws ServerArchipelException;

   /**
    * Gets difference between delivery variations amount which are negative and positive.
    *
    * @param pTransaction transaction
    * @param pObject PersistentObject
    * @return amount of delivery variations
    * @throws ServerArchipelException
    */
   public int getExistenDeliveryVariationsTotalAmount(Transaction pTransaction, PersistentObject pObject) throws ServerArchipelException;

   /**
    * Checks whether any stock count delivery variations has been generated
    *
    * @param pTransaction transaction in which context this will be done
    * @param pDepartmentId department which id
    * @param pDate packing date
    * @return true/false depending on whether any such record already exists
    */
   public boolean isStockCountFoundFoundForDepartment(Transaction pTransaction, long pDepartmentId, Date pDate)
           throws ServerArchipelException;

   /**
    * Gets collection of delivery variation which will be used for unusual deliveries
    *
    * @param pTransaction transaction in which context this will be done
    * @param pDateFrom beginning date for delivery
    * @param pDateTo ending date for delivery
    * @param pLineDateFrom beginning date for line
    * @param pLineDateTo ending date for line
    * @param pProductId product id
    * @param pCustomerId customer id
    * @param pDistributionPointId distribution point id
    * @param pPlantId clean up method id
    * @param pDepartmentId department id
    * @param pRouteId route id
    * @param pFromDeliveryAmount from delivery amount
    * @param pToDeliveryAmount to delivery amount
    * @param pFromPackingNoteId from packing note id
    * @param pConsiderNumberOfLines true/false depending on whether packing note nr of lines is considered
    * @param pConsiderOnlyNotProcessedWithPackingNote true/false if
    * to consider only the ones not processed that have packing notes
    * @param pConsiderProcessed true/false depending on whether we condition on processed or not
    * @param pConsiderNotProcessed true/false depending on whether we condition on processed or not
    * @param pConsiderStockCount true/false depending on whether we must look for stock counts
    * @param pConsiderNegativeOnly true/false depending on whether we must look for negative amounts
    * @param pConsiderPositiveOnly true/false depending on whether we must look for positive amounts
    * @param pConsiderShortages true/false depending on whether we must look for shortages or not
    * @param pConsiderRejected true/false to determine whether to look for rejected or not
    * @param pConsiderCancelledDrivers true/false to determine whether to look for cancelled drivers or not
    * @param pConsiderDeliveredWithOtherTitan true/false to determine whether to look for delivered with other titan or not
    * @param pConsiderOtherReason true/false to determine whether to look for good reason or not
    * @return an ArrayList of delivery variations objects
    */
   public ArrayList getCleanUpCollection(Transaction pTransaction,
                                         Date pDateFrom,
                                         Date pDateTo,
                                         Date pLineDateFrom,
                                         Date pLineDateTo,
                                         long pProductId,
                                         long pCustomerId,
                                         long pDistributionPointId,
                                         long pPlantId,
                                         long pDepartmentId,
                                         long pRouteId,
                                         int pFromDeliveryAmount,
                                         int pToDeliveryAmount,
                                         int pFromPackingNoteId,
                                         boolean pConsiderNumberOfLines,
                                         boolean pConsiderOnlyNotProcessedWithPackingNote,
                                         boolean pConsiderProcessed,
                                         boolean pConsiderNotProcessed,
                                         boolean pConsiderStockCount,
                                         boolean pConsiderNegativeOnly,
                                         boolean pConsiderPositiveOnly,
                                         boolean pConsiderShortages,
                                         boolean pConsiderRejected,
                                         boolean pConsiderCancelledDrivers,
                                         boolean pConsiderDeliveredWithOtherTitan,
                                         boolean pConsiderOtherReason)
           throws ServerArchipelException;

   /**
    * Updates existing not processed stock count delivery variations of all types
    *
    * @param pTransaction transaction in which context this will be done
    * @param pDeliveryVariations delivery variation object which contains all the data used for
    * searching the collection
    */
   public void updateNotProcessedStockCountDeliveryVariation(Transaction pTransaction,
                                                             PersistentObject pDeliveryVariations)
           throws ServerArchipelException;

   /**
    * Gets collection used for Future Adjustments
    */
   public ArrayList getFutureAdjustments(long distributionPointID,
                                                  long pProductId,
                                                  long sizeDefinitionID,
                                                  long finishingMethodID,
                                                  int populateShowOption)
           throws ServerArchipelException;

   /**
    * Gets a collection of object DeliveryVariations for complete settlement
    *
    * @param pTransaction transaction
    * @param pCustomerId long customer id
    * @param pProductId long product id
    * @param pPlantId long plant id
    * @param pDepartmentId long department id
    * @param pToDate Date to date
    * @param pQuantity int quantity
    * @param pIncludeProcessedEntries boolean
    * @return ArrayList
    * @throws ServerArchipelException
    */
   public ArrayList getDeliveryVariationsQtyForCompleteSettlement(Transaction pTransaction,
                                                                  long pCustomerId,
                                                                  long pProductId,
                                                                  long pPlantId,
                                                                  long pDepartmentId,
                                                                  Date pToDate,
                                                                  int pQuantity,
                                                                  boolean pIncludeProcessedEntries)
           throws ServerArchipelException;

   /**
    * Gets out standing delivery variations amount from picked packing note
    *
    * @return integer delivery variations amount
    * @exception ServerArchipelException found in business logic execution
    */
   public int getQuantityOutstandingDeliveryVariations(Transaction pTransaction,
                                                       long pCustomerId,
                                                       long pProductId,
                                                       long sizeID,
                                                       long finishingID,
                                                       Date pDateFrom,
                                                       Date pDateTo,
                                                       long excludingID)
           throws ServerArchipelException;

   /**
    * Gets out standing delivery variations amount from picked packing note
    *
    * @return integer delivery variations amount
    * @exception ServerArchipelException found in business logic execution
    */
   public int getQuantityOutstandingDeliveryVariations(Transaction pTransaction,
                                                       long pCustomerId,
                                                       long pProductId,
                                                       long sizeID,
                                                       long finishingID,
                                                       Date pDateFrom,
                                                       Date pDateTo,
                                                       long excludingID,
                                                       int origin)
           throws ServerArchipelException;

   /**
    * Gets existing outstanding records of delivery variations
    *
    * @param pTransaction transaction in which context this will be done
    * @param pCustomerId long customer id
    */
   public boolean existsOutstandingDeliveryVariations(Transaction pTransaction,
                                                      long pCustomerId)
           throws ServerArchipelException;

   /**
    * Changes the finishing method for delivery variations
    *
    * @param pTransaction transaction in which context this will be done
    * @param pOldFinishingMethod old finishing method
    * @param pNewFinishingMethod new finishing method
    * @param pCustomerId long customer id
    * @param pProductId long product id
    * @param pPlantId long plant id
    * @param pDepartmentId long department id
    */
   public ArrayList changeFinishingMethod(Transaction pTransaction,
                                          long pOldFinishingMethod,
                                          long pNewFinishingMethod,
                                          long pCustomerId,
                                          long pProductId,
                                          long pPlantId,
                                          long pDepartmentId)
           throws ServerArchipelException;

   /**
    * Gets delivered qty based on PN Line
    *
    * @param pTransaction transaction
    * @param pDv delivery variations
    * @return qty
    */
   public int getDeliveredQty(Transaction pTransaction, DeliveryVariations pDv) throws ServerArchipelException;

   /**
    * Gets number of deliveries based on PN Line
    *
    * @param pTransaction transaction
    * @param pDeliveryVariations DV PO
    * @return number of deliveries
    */
   public int getNumberOfDeliveries(Transaction pTransaction, DeliveryVariations pDeliveryVariations) throws ServerArchipelException;

   //delegate
   /**
    * Update soil counts
    *
    * @param pTransaction transaction
    * @param pDVs array of DVs
    */
   public void updateSoilCounts(Transaction pTransaction, ArrayList pDVs) throws ServerArchipelException;

   /**
    * Updates TVNO for import orders
    *
    * @param pTransaction transaction
    * @param pCustomerId customer id
    * @param pProductId product id
    * @param pPlantId plant id
    * @param pClearUpMethodId clear up id
    */
   public void updateForImportOrdersTVNO(Transaction pTransaction, long pCustomerId, long pProductId, long pPlantId, long pClearUpMethodId)
           throws ServerArchipelException;

   /**
    * Gets delivery variation by unique index
    */
   public DeliveryVariations getDeliveryVariationsByUniqueIndex(Transaction pTransaction,
                                                                long dipID,
                                                                long pProductId,
                                                                long sizeID,
                                                                long finishingID,
                                                                long packingNoteID,
                                                                boolean pIsProcessed,
                                                                Date pDate,
                                                                int origin,
                                                                long causeNoteID,
                                                                boolean updRentQty,
                                                                int pType,
                                                                String reference,
                                                                long webOrderLineID,
                                                                long dvID,
                                                                long reasonCodeID,
                                                                long adjustmentReasonID)
           throws ServerArchipelException;

   /**
    * Gets delivery variation object for ws
    */
   public DeliveryVariations getDeliveryVariationsForWS(Transaction pTransaction,
                                                        long pCustomerId,
                                                        long pProductId,
                                                        long pPlantId,
                                                        long pDepartmentId,
                                                        Date pDate,
                                                        String pComment)
           throws ServerArchipelException;

   /**
    * Gets collection of DVs (that are not processed yet)
    *
    * @param pTransaction transaction in which context this will be done
    * @param pCriteria search criteria
    * @param pIsNegative true/false .. filter only negative delivery variations
    * @param pIsProcessed true/false
    * @param pIsMoneyLaunderingCheckFlag boolean with the value of moneyLaunderingCheckFlag
    * @return collection of DV which are not processed
    */
   public ArrayList getCollection(Transaction pTransaction, SelectionCriteria pCriteria, boolean pIsNegative, boolean pIsProcessed, boolean pIsMoneyLaunderingCheckFlag) throws ServerArchipelException;

   /**
    * Gets positive not processed delivery variations amount for customer-product day
    *
    * @param pTransaction transaction in which context this will be done
    * @param pCusotmerId customer id
    * @param pDate date
    * @param pProductId product id
    * @param pPlantId plant id
    * @param pDepartmentId department
    * @return amount
    */
   public int getAmountForAddToDelNote(Transaction pTransaction, long pCusotmerId, Date pDate, long pProductId, long pPlantId, long pDepartmentId) throws ServerArchipelException;

   /**
    * Gets positive not processed delivery variations sum for Customer-product
    *
    * @param pTransaction transaction
    * @param pDate until date
    * @param pCustomerId customer id
    * @param pProductId product id
    * @param pPlantId plant id
    * @param pClearUpMethodId clear up id
    * @return sum fo not processed delivery variations
    */
   public int getAllDeliveryVariationsProductSum(Transaction pTransaction, Date pDate, long pCustomerId, long pProductId, long pPlantId, long pClearUpMethodId) throws ServerArchipelException;

   //delegate
   public ArrayList getAllDeliveryVariationScansForOutscanSort(Transaction pTransaction, Date pInDate, long pCustomerId, long departmentID, boolean calledFromScansAndCountsDialog, long processingBusinessUnitID,
                                                               long pDepartmentId, long internalBusinessUnitID, long internalPlantDepartmentID)
           throws ServerArchipelException;

   /**
    * Returns a raw ArrayList, so the element type is not checked at compile time and callers must
    * cast each element. The fifteen parameters are positional, and several neighbouring longs and
    * booleans have the same type, so swapping two arguments still compiles. Keep the argument
    * order exactly as declared.
    */
   public ArrayList getDeliveryVariationsAmount(Transaction pTransaction, long distributionPointID, Date pDateFrom, boolean onlySoilCounts, long processingBusinessUnitID,
                                                long internalBusinessUnitId, boolean hasInternalCalc, long processingPlantDepartmentID, long internalPlantDepartmentId, boolean calledFromScansAndCountsDialog, boolean showAllInOutscanSortBatch,
                                                long pProductSizeId, long sizeID, long finishingMethodID, long cleanroomBatchID)
           throws ServerArchipelException;

   /**
    * Gets delivery amount from unrelated loan.
    *
    * @param pTransaction transaction in which context this will be done
    * @param pScanDate scan date
    * @param pCustomerId customer id
    * @param pProductId product id
    * @param pPlantId plant id
    * @param pDepartmentId department id
    * @return amount
    * @throws ServerArchipelException
    */
   public int getDeliveryAmountFromUnrelatedLoan(Transaction pTransaction, Date pScanDate, long pCustomerId, long pProductId, long pPlantId, long pDepartmentId) throws ServerArchipelException;

   /**
    * Gets id for Delivery variation object, used in Export Mat Sort Info.
    *
    * @param pTransaction transaction
    * @param pObject object modeling criteria
    * @return delivery variation id
    * @throws ServerArchipelException
    */
   public long getDeliveryVariationID(Transaction pTransaction, PersistentObject pObject) throws ServerArchipelException;

   /**
    * Gets Delivery Variation ID which is related to Packing Note Line
    *
    * @param pTransaction - transaction
    * @param pObject - Persistent object
    * @param pPackingNoteLineID - packing note line ID
    * @return - Delivery Variation ID
    */
   public long getDeliveryVariationID(Transaction pTransaction, PersistentObject pObject, long pPackingNoteLineID)
           throws ServerArchipelException;

   //delegate
   public long getDeliveryVariationID(Transaction pTransaction, long distrPointID, long pProductId, long sizeDefID, long finMethID,
                                      long packingNoteID, boolean processed, Date pDate, int origin, long causeNoteID, boolean updateRentQty, int pType)
           throws ServerArchipelException;

   /**
    * Gets delivery variations product sum for loads per customer
    */
   public int getAllDeliveryVariationsPLPCSum(Transaction pTransaction, int pType, long pCustomerId, long pProductId, long pPlantId, long pDepartmentId, long pRouteId, long pPLPCId) throws ServerArchipelException;

   /**
    * Gets shortages and rejected delivery variations product sum for loads per customer
    *
    * @param pCustomerId long customer id
    * @param pProductId long product id
    * @param pPlantId long plant id
    * @param pDepartmentId long department (for textile)
    * @param pRouteId long route id
    * @param pClearUpMethodId long clear up id
    * @return int sum
    * @throws ServerArchipelException
    */
   public int getShortageAndRejectedDeliveryVariationsPLPCSum(Transaction pTransaction, long pCustomerId, long pProductId, long pPlantId, long pDepartmentId, long pRouteId, long pClearUpMethodId) throws ServerArchipelException;

   /**
    * Gets the delivery variations
    *
    * @param pTransaction transaction
    * @param pDvId object id
    * @return DeliveryVariations object
    */
   public DeliveryVariations loadAdditionalInfoDeliveryVariations(Transaction pTransaction, long pDvId) throws ServerArchipelException;

   /**
    * Updates delivery variations for web order
    *
    * @param pTransaction transaction
    * @param pDvId delivery variation id
    * @param pWebOrderId web order id
    */
   public void updateDeliveryVariationsForWebOrder(Transaction pTransaction, long pDvId, long pWebOrderId) throws ServerArchipelException;

   /**
    * Checks is there any shortages and rejected delivery variation to the PLPC object
    *
    * @param pTransaction transaction
    * @param pCustomerId customer id
    * @param pProductId product id
    * @param pPlantId plant id
    * @param pDepartmentId department id
    * @return boolean true if shortage and rejected delivery variation exist to the PLPC object
    * @throws ServerArchipelException
    */
   public boolean isShortageAndRejectedDeliveryVariationsPLPC(Transaction pTransaction, long pCustomerId, long pProductId, long pPlantId, long pDepartmentId) throws ServerArchipelException;

   //delegate
   public HashMap getShortageAndRejectedPackingNotesFromDeliveryVariationsPLPC(Transaction pTransaction, long pCustomerId, long pProductId, long pPlantId, long pDepartmentId) throws ServerArchipelException;

   /**
    * Gets all delivery variations needed in CIG
    *
    * @param pTransaction transaction
    * @param pPackingNoteLines array list of PNlines
    * @return hashtable of delivery variations
    * @throws ServerArchipelException
    */
   public Hashtable getAllForPackingNoteLine(Transaction pTransaction, ArrayList pPackingNoteLines) throws ServerArchipelException;

   /**
    * Takes the same parameters as getCollection, but the last flag is named
    * isMoneyLaunderingCheckFlag here. Like getCollection, it returns a raw ArrayList whose
    * elements callers must cast.
    */
   public ArrayList getAllDeliveryVariationssLoadOpt(Transaction pTransaction, SelectionCriteria pCriteria, boolean pIsNegative, boolean pIsProcessed, boolean isMoneyLaunderingCheckFlag)
           throws ServerArchipelException;

   /**
    * Updates delivery variations not on packing note (created from noewb)
    *
    * @param pTransaction - transaction
    * @param pDVs - array of DV
    */
   public void updateProcessedDVNotOnPN(Transaction pTransaction, ArrayList pDVs) throws ServerArchipelException;

   /**
    * If none of the Delivery Variations is matching then approve scrutiny
    *
    * @param pTransaction transaction
    * @param pPlant distribution point object
    * @param pDate date delivery
    * @param updatePrompterP24Flag whether the prompter P24 flag is updated
    * @param exceptionMsg exception message
    * @throws ServerArchipelException
    */
   public void approveScrutiny(Transaction pTransaction, DistributionPoint pPlant, Date pDate, boolean updatePrompterP24Flag, String exceptionMsg)
           throws ServerArchipelException;

   /**
    * Gets future adjustments
    *
    * @param pTransaction - transaction
    * @param pCustomerId - customer id
    * @param pProductId - product id
    * @param pPlantId - plant id
    * @param pDepartmentId - department id
    * @param pQuantity - quantity
    * @return arraylist of future adjustments
    */
   public ArrayList getFutureAdjustments(Transaction pTransaction, long pCustomerId, long pProductId, long pPlantId, long pDepartmentId, int pQuantity) throws ServerArchipelException;

   //other delegate methods
   public boolean areProcessedSoilForBagTag(Transaction pTransaction, long pPackingNoteId, Date pDeliveryDate) throws ServerArchipelException;

   /**
    * Declares no return value, so callers get no count of the records it touched. Failures surface
    * only as ServerArchipelException.
    */
   public void updateDeliveryVariationsForLoadOptimizer(Transaction pTransaction, Date pDate, long deliverySchemeID, long deliveryVariationsID) throws ServerArchipelException;

   /**
    * Returns java.sql.Date, which holds only a date. Any time-of-day part is not meaningful to
    * callers.
    */
   public Date getCauseNoteDeliveryDate(Transaction pTransaction, long pPackingNoteId) throws ServerArchipelException;

   /**
    * Gets difference between Delivery Variation amount and Delivered Amount on PN Line for current Plant-product and for all Plant-products that use the same Clear Up Method
    *
    * @param pTransaction transaction
    * @param pCustomerId customer id
    * @param pProductId product id
    * @param pPlantId plant id
    * @param pDistributionPointId distribution point id
    * @param pDateFrom date from
    * @param pDateTo date to
    * @param pRouteId route id
    * @return difference
    * @throws ServerArchipelException
    */
   public int getQuantityOutstandingDeliveryVariationsPerDP(Transaction pTransaction, long pCustomerId, long pProductId, long pPlantId, long pDistributionPointId, Date pDateFrom, Date pDateTo, int pRouteId)
           throws ServerArchipelException;
   /**
    * Gets positive not processed delivery variations amount for Clean Count Delivery
    *
    * @param pTransaction - transaction
    * @param pCleanCountDelivery - clean count delivery
    * @return amount
    * @throws ServerArchipelException
    */
   public int getAmountForAddToCCDPackingNoteLinesCGP(Transaction pTransaction, CleanCountDelivery pCleanCountDelivery) throws ServerArchipelException;

   /**
    * Updates DelveryVariations List with packing note line and number of delivery
    * @param pTransaction - transaction
    * @param pCleanCountDelivery - clean count delivery
    * @param pPackingNoteId - packing note id
    */
   public void updateDVForCleanCountDeliveriesCGP(Transaction pTransaction, CleanCountDelivery pCleanCountDelivery, long pPackingNoteId) throws ServerArchipelException;

   /**
    * Updates Rent Business Unit for DV where PLPC ID is same as itemId of input PersistentObject, and RentBusinessUnit is null or equal Business Unit
    *
    * @param pTransaction transaction
    * @param pPersistentObject persistent object
    * @param pRentBusinessUnit rent business unit id
    */
    public void updateRentBusinessUnitFromPLPC(Transaction pTransaction, ProductListPerCustomer pPersistentObject, long pRentBusinessUnit)
          throws ServerArchipelException;

    /**
     * Verifies any Split DVs that has packing note line not matching with previous on their siblings.
     *
     * @param pTransaction - transaction
     * @param pDVs - List of Delivery Variations objects
     * @throws ServerArchipelException - on failure
     */
    public void verifyIfAnySplitedDvISNotMatching(Transaction pTransaction, ArrayList pDVs) throws ServerArchipelException;

    /**
     * Gets packing note id of packing note which has delivered qty > 0 (only one such packing note can exist for given business unit key). If such packing note does not exists it
     * gets packing note for + DVs
     * @param pTransaction - transaction
     * @param pProductId - product id
     * @param pPlantId - plant id
     * @param pCustomerId - customer id
     * @param pDate - date
     * @return packing note id
     * @throws ServerArchipelException
     */
    public long getPNForAddToExisting(Transaction pTransaction, long pProductId, long pPlantId, long pCustomerId, Date pDate) throws ServerArchipelException;

    /**
     * Updates packing note on processed delivery variations from a stop.
     *
     * @param pTransaction transaction
     * @param pStopId stop id
     * @param pDate date to call sp upd_proc_dv_for_move_stop
     * @throws ServerArchipelException
     */
    public void updateProcessedDeliveryVariationsForMoveStop(Transaction pTransaction, long pStopId, Date pDate) throws ServerArchipelException;

    /**
     * Updates packing note on not processed delivery variations from a stop.
     *
     * @param pTransaction transaction
     * @param pStopId stop id
     * @param pDateFrom date from
     * @param pDateTo date to
     * @throws ServerArchipelException
     */
    public void updateNotProcessedDeliveryVariationsForMoveStop(Transaction pTransaction, long pStopId, Date pDateFrom, Date pDateTo) throws ServerArchipelException;

    /**
     * Gets True if Delivery Variation is related to Packing Note, otherwise False
     * @param pTransaction - transaction
     * @param pDeliverVariationId - Delivery Variation ID
     * @return true if the delivery variation is linked to a packing note
     * @throws ServerArchipelException - thrown on any failure
     */
    public boolean isNegativeDeliveryVariationLinkedToPN(Transaction pTransaction, long pDeliverVariationId) throws ServerArchipelException;

    /**
     * Gets delivery variations for issue pool by unique index
     *
     * @param pTransaction - transaction
     * @param pPlantCustomerId - plnat customer id
     * @param pProductId - product id
     * @param pDepartmentId - department id
     * @param pRouteId - route id
     * @param pDate - date
     * @return delivery variations object
     * @throws ServerArchipelException
     */
    public DeliveryVariations getDeliveryVariationsForIssuePool(Transaction pTransaction,
                                                      long pPlantCustomerId, long pProductId,
                                                      long pDepartmentId, long pRouteId, Date pDate)
            throws ServerArchipelException;

   /**
    * Gets collection of not processed delivery variations for conversion
    *
    * @param pTransaction transaction in which context this will be done
    * @param pCustomerId customer id
    * @param pProductId product id
    * @param pPlantId plant id
    * @param pDepartmentId department id
    * @param pDate date
    * @return collection of delivery variations
    */
   public ArrayList<DeliveryVariations> getNotProcessedDeliveryVariationsForConversion(Transaction pTransaction, long pCustomerId, long pProductId, long pPlantId, long pDepartmentId, Date pDate)
           throws ServerArchipelException;

   /**
    * Deletes delivery variations by id
    * @param pTransaction - transaction
    * @param pId - delivery variation id
    * @throws ServerArchipelException - on fail
    */
   public void deleteDeliveryVariations(Transaction pTransaction, long pId) throws ServerArchipelException;

    /**
     * Gets the date of the oldest negative delivery variation for specified business unit before specified date.
     * Processed also not processed delivery variations are taken into account.
     *
     * @param pTransaction - transaction
     * @param pCustomerId - customer id
     * @param pProductId - product id
     * @param pPlantId - plant id
     * @param pClearUpMethodId - clean up method id
     * @param pBeforeDate - date
     * @return - Date
     * @throws ServerArchipelException - on fail
     */
    public Date getOldestNegativeDeliveryVariationDate(Transaction pTransaction, long pCustomerId, long pProductId, long pPlantId, long pClearUpMethodId, Date pBeforeDate) throws ServerArchipelException;

    /**
     * Gets delivery variations sum in interval (processed also not processed).
     *
     * @param pTransaction - transaction
     * @param pCustomerId - customer id
     * @param pProductId - product id
     * @param pPlantId - plant id
     * @param pDepartmentId - department id
     * @param pFromDate - from date
     * @param pToDate - to date
     * @return long
     * @throws ServerArchipelException - on fail
     */
    public long getAllDVAmountInInterval(Transaction pTransaction, long pCustomerId, long pProductId, long pPlantId, long pDepartmentId, Date pFromDate, Date pToDate) throws ServerArchipelException;

    /**
     * Takes a typed List<Long> of packing note ids, unlike the raw lists used elsewhere in this
     * interface. The list elements are boxed Long values, so a list may contain null entries.
     */
    public boolean doPackingNotesHaveDeliveryVariations(Transaction pTransaction, List<Long> pPackingNoteIds) throws ServerArchipelException;
}
