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
    * @param distributionPointID distribution point which id to get the DV
    * @param pToDate date until which delivery variation is not processed
    * @param reference reference to filter on (null or empty means no filter)
    * @param noSoilCountDV leave out soil count DVs of plant departments of another plant
    * @return an ArrayList of DeliveryVariations objects
    */
   public ArrayList lockNotProcessedDeliveryVariations(Transaction pTransaction, long distributionPointID, Date pToDate, String reference, boolean noSoilCountDV)
           throws ServerArchipelException;
   /**
    * Gets all that have packing notes as those positive and negative
    * and match some criteria. The returned list is deeply instantiated so
    * all objects have their references to other objects populated.
    *
    * @param pTransaction transaction in which context this will be done
    * @param sc selection criteria which will be used
    * @return an ArrayList of DeliveryVariations
    */
   public ArrayList getAllWithPackingNote(Transaction pTransaction, SelectionCriteria sc)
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
    * @param minCustomerNo minimum customer number (-1 for no bound)
    * @param maxCustomerNo maximum customer number (-1 for no bound)
    * @param minDepartmentCode minimum department code
    * @param maxDepartmentCode maximum department code
    * @param minDistributionPointNo minimum distribution point number (-1 for no bound)
    * @param maxDistributionPointNo maximum distribution point number (-1 for no bound)
    * @param status processed filter: 1 not processed, 2 processed, other all
    * @param quantity amount filter: 1 positive, 2 negative, other all
    * @param type fixed amount filter: 1 fixed, 2 not fixed, other all
    * @param origin1 true/false depending on whether we look for origin 1 with soil count subtype 1
    * @param origin2 true/false depending on whether we
    * look for origin 2
    * @param origin3 true/false depending on whether we look for origin 3
    * @param origin4 true/false depending on whether we look for origin 4
    * @param origin5 true/false depending on whether we must look for origin 5
    * @param origin6 true/false depending on whether we must look for origin 6
    * @param origin7 true/false depending on whether we must look for origin 7
    * @param origin8 true/false depending on whether we must look for origin 8 or not
    * @param origin9 true/false to determine whether to look for origin 1 with soil count subtype 2
    * @param origin10 true/false to determine whether to look for origin 1 with soil count subtype 3
    * @param onlyCurrentBUForDataHistory true/false to restrict products to activities of the current business unit
    * @param onlyCurrentBUForCustomer true/false to restrict customers to the current business unit
    * @return an ArrayList of delivery variations objects
    */
   public ArrayList getCleanUpCollection(Transaction pTransaction,
                                         Date pDateFrom,
                                         Date pDateTo,
                                         Date pLineDateFrom,
                                         Date pLineDateTo,
                                         long minCustomerNo,
                                         long maxCustomerNo,
                                         long minDepartmentCode,
                                         long maxDepartmentCode,
                                         long minDistributionPointNo,
                                         long maxDistributionPointNo,
                                         int status,
                                         int quantity,
                                         int type,
                                         boolean origin1,
                                         boolean origin2,
                                         boolean origin3,
                                         boolean origin4,
                                         boolean origin5,
                                         boolean origin6,
                                         boolean origin7,
                                         boolean origin8,
                                         boolean origin9,
                                         boolean origin10,
                                         boolean onlyCurrentBUForDataHistory,
                                         boolean onlyCurrentBUForCustomer)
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
    * @param dipID long distribution point id
    * @param pProductId long product id
    * @param sizeID long size definition id
    * @param finishingID long finishing method id
    * @param pToDate Date to date
    * @param origin int origin
    * @param updRentQty boolean update rent quantity flag
    * @return ArrayList
    * @throws ServerArchipelException
    */
   public ArrayList getDeliveryVariationsQtyForCompleteSettlement(Transaction pTransaction,
                                                                  long dipID,
                                                                  long pProductId,
                                                                  long sizeID,
                                                                  long finishingID,
                                                                  Date pToDate,
                                                                  int origin,
                                                                  boolean updRentQty)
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
    * @param dipID long distribution point id
    * @param productID long product id
    * @param sizeID long size definition id
    * @param sourceFinMethID old finishing method id
    * @param destinationFinMethID new finishing method id
    * @param sizeStarID long size star id
    */
   public ArrayList changeFinishingMethod(Transaction pTransaction,
                                          long dipID,
                                          long productID,
                                          long sizeID,
                                          long sourceFinMethID,
                                          long destinationFinMethID,
                                          long sizeStarID)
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
    * @param soilCounts array of soil count DVs
    */
   public void updateSoilCounts(Transaction pTransaction, ArrayList soilCounts) throws ServerArchipelException;

   /**
    * Updates TVNO for import orders
    *
    * @param pTransaction transaction
    * @param distribPointID distribution point id
    * @param pProductId product id
    * @param sizeID size definition id
    * @param pClearUpMethodId clear up id
    */
   public void updateForImportOrdersTVNO(Transaction pTransaction, long distribPointID, long pProductId, long sizeID, long pClearUpMethodId)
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
    * @param sc search criteria
    * @param bIntcalculateAvgQty true/false .. also calculate the average delivered quantity
    * @param filterPNnull true/false .. filter only DVs without packing note
    * @param filterProcessed true/false .. filter only not processed DVs
    * @return collection of DV which are not processed
    */
   public ArrayList getCollection(Transaction pTransaction, SelectionCriteria sc, boolean bIntcalculateAvgQty, boolean filterPNnull, boolean filterProcessed) throws ServerArchipelException;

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
    * @param department_id department id
    * @param packingroute_id packing route id
    * @param product_id product id
    * @return sum fo not processed delivery variations
    */
   public int getAllDeliveryVariationsProductSum(Transaction pTransaction, Date pDate, long pCustomerId, long department_id, long packingroute_id, long product_id) throws ServerArchipelException;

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
    * @param product_id product id
    * @param size_id size definition id
    * @param customer_id customer id
    * @param distribution_Id distribution point id
    * @return amount
    * @throws ServerArchipelException
    */
   public int getDeliveryAmountFromUnrelatedLoan(Transaction pTransaction, Date pScanDate, long product_id, long size_id, long customer_id, long distribution_Id) throws ServerArchipelException;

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
    * Gets Delivery Variation ID of a not processed DV without packing note
    *
    * @param pTransaction - transaction
    * @param pObject - Persistent object
    * @param origin - origin (-1 searches for origin 2)
    * @return - Delivery Variation ID
    */
   public long getDeliveryVariationID(Transaction pTransaction, PersistentObject pObject, long origin)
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
    * Takes the same parameters as getCollection. Like getCollection, it returns a raw ArrayList whose
    * elements callers must cast.
    */
   public ArrayList getAllDeliveryVariationssLoadOpt(Transaction pTransaction, SelectionCriteria sc, boolean bIntcalculateAvgQty, boolean filterPNnull, boolean filterProcessed)
           throws ServerArchipelException;

   /**
    * Updates delivery variations not on packing note (created from noewb)
    *
    * @param pTransaction - transaction
    * @param idArray - array of DV ids
    */
   public void updateProcessedDVNotOnPN(Transaction pTransaction, ArrayList idArray) throws ServerArchipelException;

   /**
    * If none of the Delivery Variations is matching then approve scrutiny
    *
    * @param pTransaction transaction
    * @param dp distribution point object
    * @param pDate date delivery
    * @param onlyWithReference whether only DVs with the given reference are considered
    * @param reference reference of the delivery variations
    * @throws ServerArchipelException
    */
   public void approveScrutiny(Transaction pTransaction, DistributionPoint dp, Date pDate, boolean onlyWithReference, String reference)
           throws ServerArchipelException;

   /**
    * Gets future adjustments
    *
    * @param pTransaction - transaction
    * @param distributionPointID - distribution point id
    * @param pProductId - product id
    * @param sizeDefinitionID - size definition id
    * @param finishingMethodID - finishing method id
    * @param populateShowOption - adjustments to select (0 all, 1 exclude stock count, 2 non delivery items, 3 stock count only)
    * @return arraylist of future adjustments
    */
   public ArrayList getFutureAdjustments(Transaction pTransaction, long distributionPointID, long pProductId, long sizeDefinitionID, long finishingMethodID, int populateShowOption) throws ServerArchipelException;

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
    * @param distributionPointID distribution point id
    * @param pProductId product id
    * @param sizeID size definition id
    * @param finishingID finishing method id
    * @param pDateFrom date from
    * @param pDateTo date to
    * @param origin origin
    * @return difference
    * @throws ServerArchipelException
    */
   public int getQuantityOutstandingDeliveryVariationsPerDP(Transaction pTransaction, long distributionPointID, long pProductId, long sizeID, long finishingID, Date pDateFrom, Date pDateTo, int origin)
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
    * Updates Rent Business Unit for DV where PLPC ID is same as itemId of plpc, and RentBusinessUnit is null or equal Business Unit
    *
    * @param pTransaction transaction
    * @param plpc product list per customer
    * @param packingNoteProcessingBuID processing business unit id of the packing note
    */
    public void updateRentBusinessUnitFromPLPC(Transaction pTransaction, ProductListPerCustomer plpc, long packingNoteProcessingBuID)
          throws ServerArchipelException;

    /**
     * Verifies any Split DVs that has packing note line not matching with previous on their siblings.
     *
     * @param pTransaction - transaction
     * @param pns - List of Packing Note objects
     * @throws ServerArchipelException - on failure
     */
    public void verifyIfAnySplitedDvISNotMatching(Transaction pTransaction, ArrayList pns) throws ServerArchipelException;

    /**
     * Gets packing note id of packing note which has delivered qty > 0 (only one such packing note can exist for given business unit key). If such packing note does not exists it
     * gets packing note for + DVs
     * @param pTransaction - transaction
     * @param distributionPointID - distribution point id
     * @param buID - processing business unit id
     * @param internalBUID - internal processing business unit id
     * @param pDate - date
     * @return packing note id
     * @throws ServerArchipelException
     */
    public long getPNForAddToExisting(Transaction pTransaction, long distributionPointID, long buID, long internalBUID, Date pDate) throws ServerArchipelException;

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
     * @param dipID - distribution point id
     * @param pProductId - product id
     * @param sizeID - size definition id
     * @param finishingID - finishing method id
     * @param pDate - date
     * @return delivery variations object
     * @throws ServerArchipelException
     */
    public DeliveryVariations getDeliveryVariationsForIssuePool(Transaction pTransaction,
                                                      long dipID, long pProductId,
                                                      long sizeID, long finishingID, Date pDate)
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
