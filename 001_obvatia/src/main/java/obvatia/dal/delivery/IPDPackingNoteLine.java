package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.IPDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.io.BufferedWriter;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Persistence delegate for PackingNoteLine records. It extends the child-object contract of
 * IPDPOChild, with packing note lines as the children. All methods throw ServerArchipelException
 * except sendIncidentalInventory, which throws SQLException.
 */
public interface IPDPackingNoteLine extends IPDPOChild<PackingNoteLine> {

   /**
    * Shorter overload of addDeliveryNoteLinesForCounting. It has the same leading parameters as
    * the overload that also takes addRQA.
    */
   public ArrayList addDeliveryNoteLinesForCounting(Transaction pTransaction, long packingNoteID, long customerID, long distributionPointID, int sequenceNumber,
                                                    long invoiceBusinessUnitID, boolean fromContract, Date pDate, int origin,
                                                    long processBusinessUnitID, long internalProcBusinessUnitID, boolean checkInvoiceBU) throws ServerArchipelException;

   /**
    * Same as the overload above with an extra trailing addRQA flag. Keep the two
    * overloads' parameter lists in step when either one changes.
    */
   public ArrayList addDeliveryNoteLinesForCounting(Transaction pTransaction, long packingNoteID, long customerID, long distributionPointID, int sequenceNumber,
                                                    long invoiceBusinessUnitID, boolean fromContract, Date pDate, int origin,
                                                    long processBusinessUnitID, long internalProcBusinessUnitID, boolean checkInvoiceBU, boolean addRQA) throws ServerArchipelException;

   /**
    * Overload keyed by a raw list of statuses and a single date. The raw ArrayList parameter
    * means the element type of statuses is not checked at compile time.
    */
   public ArrayList getLinesToInvoice(Transaction pTransaction, long pCustomerId, ArrayList statuses, long invoiceBU, long pRouteId, Date pDate)
           throws ServerArchipelException;

   /**
    * Overload keyed by a sales order and a loading day, with a date range instead of a single
    * date. It differs from the overload above only in its parameter types.
    */
   public ArrayList getLinesToInvoice(Transaction pTransaction, long pCustomerId, long statusID, long invoiceBU, Date pDateFrom, Date pDateTo)
           throws ServerArchipelException;

   /**
    * Takes the lines to fill as a raw ArrayList. It returns nothing, so any results must show up
    * in the list's elements or in the database. A second overload also takes a list of invoice
    * lines.
    */
   public void fillLinesToInvoice(Transaction pTransaction, ArrayList deliveryNotes)
           throws ServerArchipelException;

   /**
    * Base overload of getLinesFromDeliveryScans.
    */
   public ArrayList getLinesFromDeliveryScans(Transaction pTransaction, long businessUnitID, long distributionPointID, long deliveryPointID,
                                              long routeControlID, long packingNoteID, long plantDepartmentID,
                                              long customerID, int weekNo, Date pDate) throws ServerArchipelException;

   /**
    * Adds a trailing onlyCount flag to the base overload.
    */
   public ArrayList getLinesFromDeliveryScans(Transaction pTransaction, long businessUnitID, long distributionPointID, long deliveryPointID,
                                              long routeControlID, long packingNoteID, long plantDepartmentID,
                                              long customerID, int weekNo, Date pDate, boolean onlyCount) throws ServerArchipelException;

   /**
    * Returns an int rather than a boolean despite the has- prefix. Callers must interpret the
    * numeric result themselves.
    */
   public int hasPackingNoteLineUniqueItems(Transaction pTransaction, long pPackingNoteId) throws ServerArchipelException;
   /**
    * Variant of hasPackingNoteLineUniqueItems for delivery notes, with the same single packing
    * note id parameter and int result.
    */
   public int hasPackingNoteLineUniqueItemsForDeliveryNote(Transaction pTransaction, long pPackingNoteId) throws ServerArchipelException;

   /**
    * Creates unrelated loans
    *
    * @param pTransaction transaction in which context this will be done
    * @param pCustomerId customer id
    * @param pPlantId plant id
    * @param pProduct product object
    * @param pProductSize product size object
    * @return array list
    * @throws ServerArchipelException
    */
   public ArrayList createUnrelatedLoan(Transaction pTransaction, long pCustomerId, long pPlantId, Product pProduct, SizeDefinition pProductSize) throws ServerArchipelException;

   /**
    * Creates related loans for all data except packing note ID
    *
    */
   public ArrayList createRelatedLoan(Transaction pTransaction, Date pDate, long pCustomerId, long pDepartmentId, long pRouteId, long pProductId, long pContractId) throws ServerArchipelException;
   /**
    * Gets quantity from all PN lines with input Delivery Date
    *
    * @param pTransaction transaction in which context this will be done
    * @param pCustomerId long customer id
    * @param productID long product id
    * @param sizeID size definition id
    * @param finishingID finishing method id
    * @param pDateFrom date from
    * @param pDateTo date to
    * @return integer quantity
    * @exception ServerArchipelException found in business logic execution
    */
   public int getQuantityPackingNoteLines(Transaction pTransaction, long pCustomerId, long productID, long sizeID, long finishingID, Date pDateFrom, Date pDateTo) throws ServerArchipelException;

   /**
    * Gets delivery scheme code for packing note line
    *
    * @param pTransaction transaction in which context this will be done
    * @param pCustomerId long customer id
    * @param pPlantId long plant id
    * @param pClearUpMethodId method id
    * @param pDepartmentId department id
    * @param pDate delivery date
    * @return string delivery scheme code
    * @exception ServerArchipelException found in business logic execution
    */
   public String getDelSchemeCodeForPackingNoteLine(Transaction pTransaction, long pCustomerId, long pPlantId, long pClearUpMethodId, long pDepartmentId, Date pDate) throws ServerArchipelException;

   /**
    * Updates bulk line on packing note
    *
    * @param pTransaction transaction in which context this will be done
    * @param pBulkPackingNoteId bulk packing note id
    * @param productID product id
    * @param sizeID size definition id
    * @param pClearUpMethodId clean up id
    * @param pOrderedAmount ordered amount
    * @param pDeliveryAmount delivery amount
    * @throws ServerArchipelException
    */
   public void updateBulkPackingNoteLine(Transaction pTransaction, long pBulkPackingNoteId, long productID, long sizeID, long pClearUpMethodId, int pOrderedAmount, int pDeliveryAmount, int pOrderedAmountDelLength) throws ServerArchipelException;

   /**
    * Updates bulk line on packing note
    *
    * @param pTransaction transaction in which context this will be done
    * @param pBulkPackingNoteId bulk packing note id
    * @param productID product id
    * @param sizeID size definition id
    * @param pClearUpMethodId clean up id
    * @param pOrderedAmount ordered amount
    * @param pDeliveryAmount delivery amount
    * @param pDeliveredQy delivered quantity
    * @throws ServerArchipelException
    */
   public void updateBulkPackingNoteLineWithDelivered(Transaction pTransaction, long pBulkPackingNoteId, long productID, long sizeID, long pClearUpMethodId, int pOrderedAmount, int pDeliveryAmount, int pOrderedAmountDelLength, int pDeliveredQy) throws ServerArchipelException;

   /**
    * Removes packing note line with input packing note id
    *
    * @param pTransaction transaction in which context this will be done
    * @param pDeliveryPackingNoteId packing note id
    */
   public void removeLinesWithDeliveredAmountZero(Transaction pTransaction, long pDeliveryPackingNoteId) throws ServerArchipelException;

   /**
    * Updates packing note line according to tricky clean count condition
    *
    * @param pTransaction transaction in which context this will be done
    * @param pBulkPackingNoteId bulk packing note id
    * @param pRouteId route id
    * @param pDepartmentId department id
    * @param pClearUpMethodId clean up id
    */
   public void synchronizeBulkPackingNoteLine(Transaction pTransaction, long pBulkPackingNoteId, long pRouteId, long pDepartmentId, long pClearUpMethodId) throws ServerArchipelException;

   /**
    * Gets packing note lines which are active for stock delivery
    *
    * @param pTransaction transaction in which context this will be done
    * @param routeControlID route control id
    */
   public ArrayList getLinesForActiveStockDelivery(Transaction pTransaction, long routeControlID) throws ServerArchipelException;

   /**
    * Gets packing note lines by specified route with non zero bag, cart and pallet quantity
    *
    * @param pTransaction transaction in which context this will be done
    * @param pRouteId route id
    */
   public ArrayList getLinesForOutscanPerRoute(Transaction pTransaction, long pRouteId) throws ServerArchipelException;

   /**
    * Gets packing note line based on packing note id and product settings
    *
    * @param pTransaction transaction in which connection this will be done
    * @param packingnoteID packing note id
    * @param pProductId product id
    * @param sizeID size definition id
    * @param finishingID finishing method id
    * @throws ServerArchipelException
    */
   public long getPackingNoteLine(Transaction pTransaction, long packingnoteID, long pProductId, long sizeID, long finishingID) throws ServerArchipelException;

   /**
    * Gets delivery note lines for ascii printing. This will mostly deal with packing notes of type loan.
    *
    * @param pTransaction transaction in which context this will be done
    * @param pPackingNoteId packing note id
    * @param pCustomerId customer id
    * @return the collection of favorite and those packing note lines
    * with a corresponding non-zero loan
    */
   public ArrayList getDeliveryNoteLinesForAsciiPrinting(Transaction pTransaction, long pPackingNoteId, long pCustomerId) throws ServerArchipelException;

   /**
    * Should calculate and load all settings for customer such as settlement level, sales division, etc.
    * for given product.
    *
    * @param pTransaction transaction in which context this will be done
    * @param pnl packing note line which contains the id of the NEEDED product
    * @param dipID distribution point id
    * @return a packing note line with populated fields or null if no settings can be found in the database
    */
   public PackingNoteLine getProductPlantSettings(Transaction pTransaction, PackingNoteLine pnl, long dipID) throws ServerArchipelException;
   /**
    * This method calculates the maximum number of units (the number of units are based on contract
    * settings scheme) that can fit in the cart. If the distribution point and not the customer
    * uses the cart to deliver the clothes then the excessive number of units is calculated to
    * hint the user that some clothes should go on pallets.
    *
    * @param pTransaction transaction in which context this will be done
    */
   public void loadInfoRelatedToMaxCartQty(Transaction pTransaction, PackingNoteLine pXPackingNoteLine, PackingNote pXPacNoN, int settingProductTransportArticles) throws ServerArchipelException;

   /**
    * Gets all lines for average calculation
    *
    * @param pTransaction transaction in which context this will be done
    * @param pFromDate from delivery date
    * @param pToDate to delivery date
    * @param stdBasedOn standards based on setting of the customer
    * @param settingAvgBasedCalc average based calculation setting
    * @throws ServerArchipelException
    */
   public ArrayList getAllLinesForAverageCalcDelStd(Transaction pTransaction, long pCustomerId, Date pFromDate, Date pToDate, int stdBasedOn, int settingAvgBasedCalc) throws ServerArchipelException;

   /**
    *  Gets all lines for delivery note appendices according to filters from delivery note form.
    *  Notes without lines are not appended in report.
    *
    * @param pTransaction transaction in which context this will be done
    * @param pCustomerId customer id
    * @param pLoadId load id
    * @param pLanguage language
    * @return list of packing note lines
    */
   public ArrayList getAllLinesForStralforsDelNoteAppendix(Transaction pTransaction, long pCustomerId, long pLoadId, Language pLanguage) throws ServerArchipelException;

   /**
    * Gets the route control object that contains the
    * route which corresponds to the route which also is applied to the customer
    * from the packing note line
    *
    * @param pTransaction transaction in which context this will be done
    * @param pPackingNoteLineId packing note line id
    * @return route control object with populated route if given packing note line
    * has an associated customer and that customer belongs to some route otherwise
    * null is returned
    * @throws ServerArchipelException
    */
   public RouteControl getRouteControlPerPackingNoteLine(Transaction pTransaction, long pPackingNoteLineId) throws ServerArchipelException;

   /**
    * Gets all packing note lines which have given packing note attached and extra
    * values of weight max and weight close filled
    *
    * @param pTransaction transaction in which context this will be done
    * @param pLoadId packing note id
    * @return an ArrayList
    * @throws ServerArchipelException
    */
   public ArrayList getLinesForExportMatSortInfo(Transaction pTransaction, long pLoadId) throws ServerArchipelException;

   /**
    * Gets all packing note lines from packing packing note (not well defined packing notes - load, transfer, unusual load, direct sortt)
    * which were not processed and not using auto replacement (flag on packing note lines)
    *
    * @param pTransaction transaction in which context this will be done
    * @param pCustomerId customer id
    * @param pClearUpMethodId clear up id
    * @param pDepartmentId department id
    * @param pToDate to date
    * @param pDistributionPointId distribution point id (for direct sort)
    */
   public ArrayList getLinesForUNIAutoReplacement(Transaction pTransaction, long pCustomerId, long pClearUpMethodId,
                                                  long pDepartmentId, Date pToDate, long pDistributionPointId) throws ServerArchipelException;

   /**
    * Gets all shortages and rejected from delivery varations
    *
    * @param pTransaction transaction in which context this will be done
    * @param pCustomerId customer id
    * @param pPlantId plant id
    * @param pClearUpMethodId clear up id
    * @param pDepartmentId department id
    * @param pDistributionPointId distributioin point id (for direct sort)
    * @param pDeliveryAmount delivery amount
    * @param pOrderedAmount ordered amount
    * @param pCatalogId catalog id
    * @return sum of shortages and rejected from delivery varations
    */
   public int updateLinesForUNIAutoReplacement(Transaction pTransaction, long pCustomerId, long pPlantId, long pClearUpMethodId,
                                                  long pDepartmentId, long pDistributionPointId, double pDeliveryAmount, double pOrderedAmount, long pCatalogId) throws ServerArchipelException;
   /////////////////////////
   /////// delegate
   ////////////////////////

   public ArrayList loadAll(Transaction pTransaction, long parentID, String selectAll) throws ServerArchipelException;
   /**
    * Longer overload of loadAll that adds validation, route and date filters after the contract id
    * and calculation type.
    */
   public ArrayList loadAll(Transaction pTransaction, long parentID, String selectAll, boolean loadPLPC, long customerID, Date pDate) throws ServerArchipelException;
   /**
    * Overload of fillLinesToInvoice that also receives a raw list of invoice lines. Both lists are
    * untyped, so their element types are not checked at compile time.
    */
   public void fillLinesToInvoice(Transaction pTransaction, ArrayList deliveryNotes, ArrayList customerActivities) throws ServerArchipelException;
   //delegates
	public ArrayList getStopDeliveryNotesForExportPDS(Transaction pTransaction, BufferedWriter bw, Iterator notesIt, ArrayList pnIDs) throws ServerArchipelException;

   /**
    * Loads lines for one mount note id and returns them as a raw ArrayList.
    */
   public ArrayList getPackingNoteLinesForMountingOrder(Transaction pTransaction, long pickListLineID) throws ServerArchipelException;

	/**
	 * Returns a String rather than a list. The pReadLanguage parameter is passed along with the
	 * contract and packing note ids.
	 */
	public String getConsignmentNoteConnectedNotes(Transaction pTransaction, long pCNContractId, long pPackingNoteId, long pCnPacNoId, Language pReadLanguage) throws ServerArchipelException;
	/**
	 * Gets packing note line for packing note
	 *
	 * @param pTransaction transaction in which context this will be done
	 * @param packingnoteID packing note id
	 * @param productID product id
	 * @param sizeID size definition id
	 * @return id
	 * @throws ServerArchipelException
	 */
	public long getPackingNoteLine(Transaction pTransaction, long packingnoteID, long productID,  long sizeID) throws ServerArchipelException;

	/**
	 * Loads contents for one packing note line id and returns them as a raw ArrayList.
	 */
	public ArrayList getAllORPackingNoteLineContents(Transaction pTransaction, long packingNoteLineID) throws ServerArchipelException;

	/**
	 * Returns a double. Callers that compare or sum this amount must allow for floating-point
	 * rounding.
	 */
	public double getConsignmentNoteTotalAmount(Transaction pTransaction, long pPNCCnContract, long pPNId, long pCnPacNoId) throws ServerArchipelException;

   /**
    * Returns a single PackingNoteLine for the given packing note line id.
    */
   public PackingNoteLine loadAdditionalInfoPackingNoteLine(Transaction pTransaction, long pPacNoLnId) throws ServerArchipelException;

   //other...
   public int[] computePrevStdAndNormAmounts(Transaction pTransaction, long distributionPointId, long pProductId, long sizeId, long finishingMethodId, Date pDate) throws ServerArchipelException;

   /**
    * Gets all lines for given packing note. These will be ordered by divQCData key.
    *
    * @param pTransaction transaction in which context this will be done
    * @param pPackingNoteId id of packing note for which to load all lines for
    * @param setQtyToDeliver if set to true, the min and max quantity to deliver of the product list
    * entries are set as well
    * @param cleanCount if set to true, only clean count products are in the returned list
    * @return an ArrayList of PackingNoteLine objects that represent all lines
    * for the given packing note
    * @throws ServerArchipelException
    */
   public ArrayList loadAllForPackingAssistant(Transaction pTransaction, long pPackingNoteId, boolean setQtyToDeliver, boolean cleanCount, boolean onlyActivePLPC) throws ServerArchipelException;
   /**
    * Checks if any РN line on PN
    * @param pTransaction transaction in which context should be checked
    * @param pPackingNoteId packing note id
    * @return packing note has lines or not
    * @throws ServerArchipelException
    */
   public boolean isPackingNoteEmpty(Transaction pTransaction, long pPackingNoteId) throws ServerArchipelException;

   /**
    * Updates packing note line
    *
    * @param pTransaction transaction in which context this will be done
    * @param isLOG not a customer owned garment line, so delivered COG quantity is not updated
    * @param qty delivered amount to update
    * @param pnlID packing note line id
    * @param updateByAdding if true, qty is added to the delivered amounts; otherwise it replaces them
    * @throws ServerArchipelException on any failure
    */
   public void updateDeliveredQy(Transaction pTransaction, boolean isLOG, int qty, long pnlID, boolean updateByAdding) throws ServerArchipelException;

   /**
    * Takes a typed list of packing note line ids and returns a typed list of strings.
    */
   public ArrayList<String> existsWeighingCategoryForPackingNoteLines(Transaction pTransaction, ArrayList<Long> pPackingNoteLineIds) throws ServerArchipelException;
   
   /**
    * Loads lines for container shipping by contract id and returns a raw ArrayList.
    */
   public ArrayList loadLinesForContainerShipping(Transaction pTransaction, long pContractId) throws ServerArchipelException;
   
   /**
    * Widest-but-one overload of getLinesFromDeliveryScans. It adds onlyCount, the internal and
    * invoice business unit ids and checkFirstDS.
    */
   public ArrayList getLinesFromDeliveryScans(Transaction pTransaction, long businessUnitID, long distributionPointID, long deliveryPointID,
           long routeControlID, long packingNoteID, long plantDepartmentID,
           long customerID, int weekNo, Date pDate, boolean onlyCount, long internalBUID, long invoiceBU_ID, boolean checkFirstDS) throws ServerArchipelException; 
   /**
    * Same as the overload above plus a trailing calledFromTSPacking flag. Keep all four
    * getLinesFromDeliveryScans overloads consistent when their parameters change.
    */
   public ArrayList getLinesFromDeliveryScans(Transaction pTransaction, long businessUnitID, long distributionPointID, long deliveryPointID,
           long routeControlID, long packingNoteID, long plantDepartmentID,
           long customerID, int weekNo, Date pDate, boolean onlyCount, long internalBUID, long invoiceBU_ID, boolean checkFirstDS, boolean calledFromTSPacking) throws ServerArchipelException;
   
   /**
    * Takes a raw list of packing note ids and returns a raw list.
    */
   public ArrayList getLinesForExportMatSortInfoPositek(Transaction pTransaction, ArrayList pPacNoIds) throws ServerArchipelException;

   /**
    * Returns an int amount for one packing note line id.
    */
   public int getDeliveredAmountForExportMatSortInfoPositek(Transaction pTransaction, long pPackingNoteLnId) throws ServerArchipelException;

   /**
    * The contract ids and packing note types are both passed as raw lists. The date range is given
    * by pDateFrom and pDateTo.
    */
   public ArrayList getPackingNoteLinesForSalesOrderDiscount(Transaction pTransaction, ArrayList workOrders, Date pDateFrom, Date pDateTo, ArrayList pPackingNoteTypes)
         throws ServerArchipelException;

   /**
    * Links the given lines to the invoice header pIh. It returns nothing.
    */
   public void setLinesToInvoicedForSalesOrder(Transaction pTransaction, ArrayList pTs, InvoiceHeader pIh) throws ServerArchipelException;
   
   /**
    * Returns an int quantity for the given id.
    */
   public int getExtraBagsQty(Transaction pTransaction, long pPILNId) throws ServerArchipelException;

   /**
    * Takes a whole PackingNoteLine object rather than an id.
    */
   public boolean existsOtherProcessedPNWithAutoReplacement(Transaction pTransaction, PackingNoteLine pPacNoLn) throws ServerArchipelException;

   /**
    * Returns a long rather than a boolean. pUIDeliveryDate is passed as a long, not as a
    * java.sql.Date.
    */
   public long existsPackingNoteLineForPNAndUI(Transaction pTransaction, long pPILNContractId, long pUIDeliveryDate, long pPILNCategoryId, long pPracticalInstallationId) throws ServerArchipelException;
   
   /**
    * Unlike most methods here, the parameters do not follow the p-prefix naming.
    */
   public ArrayList getPNLforPackingTS(Transaction pTransaction, long packingNoteId, long languageID) throws ServerArchipelException;
   
    /**
     * Load overload that also takes selection criteria and a loadDetails flag.
     */
    public void load(Transaction pTransaction, PersistentObject pPersistentObject, SelectionCriteria sc, boolean loadDetails) throws ServerArchipelException;

    /**
     * Get Complex PLC for linking
     *
     * @param tr
     * @param selectedPLC
     * @return substitute packing note line
     * @throws ServerArchipelException
     */
    PackingNoteLine getSubstituteItemForPNLProduct(Transaction tr, long selectedPLC, long customerId) throws ServerArchipelException;
    
    /**
     * Updates Packing Note Line Quantity and creates or updates the matching pnl contents
     *
     * @param pTransaction - Transaction
     * @param pPackingNoteLine - PackingNoteLine
     * @param productID - product id of the pnl contents
     * @param pSizeDefinition - size definition id
     */
    public void createPackingNoteLineContents(Transaction pTransaction, PackingNoteLine pPackingNoteLine, long productID, long pSizeDefinition, long pFinishingMethod, int amount) throws ServerArchipelException;
    
    /**
     * Takes the same key parameters as createPackingNoteLineContents, with an int quantity in
     * place of the amount.
     */
    public void updatePackingNoteLineContentsQuantity(Transaction pTransaction, PackingNoteLine pPackingNoteLine, long pSimplePLC, long pSizeDefinition, long pFinishingMethod, int pQuantity) throws ServerArchipelException;
    
   /**
    * Returns a boolean. It is keyed by contract, simple product, size definition and finishing
    * method.
    */
   public boolean existsPackingNoteLineContentForPNL(Transaction pTransaction, long packingnotelineID, long productID, long pSizeDefinition, long pFM) throws ServerArchipelException;
   
   /**
    * Returns an int quantity for the given contract id.
    */
   public int getAssembledQtyForPNL(Transaction pTransaction, long pPNCCnContract) throws ServerArchipelException;

   /**
    * Takes the whole PackingNoteLine and returns nothing.
    */
   public void updateCustomerPNline(Transaction pTransaction, PackingNoteLine pPNL) throws ServerArchipelException;

   /**
    * Works on the line identified by pPackingNoteLineId and returns nothing.
    */
   public void updateDeliveredQtyOnLinkedPNline(Transaction pTransaction, long pPackingNoteLineId) throws ServerArchipelException;
   
   /**
    * Returns a boolean for the given PackingNoteLine.
    */
   public boolean sameBundleQtyOnAllLinkedNotes(Transaction pTransaction, PackingNoteLine pPackingNoteLine) throws ServerArchipelException;

   /**
    * Returns a typed List<PackingNoteLine>, but takes an ArrayList<Long> of packing note ids.
    */
   public List<PackingNoteLine> getLinesForLinenReduction(Transaction pTransaction, long productID, long sizeID, ArrayList<Long> pPackingNotes)
      throws ServerArchipelException;

   /**
    * Takes a single PackingNoteLine and returns nothing.
    */
   public void updatePNLForLinenSmoothener(Transaction pTransaction, PackingNoteLine pPacNoLn) throws ServerArchipelException;

   /**
    * Works on one packing note id and returns nothing.
    */
   public void updateBulkPNLForLinenSmoothener(Transaction pTransaction, long pPNId) throws ServerArchipelException;
   
   /**
    * This is the only method in this interface that throws java.sql.SQLException instead of
    * ServerArchipelException. Callers must handle that exception separately.
    */
   public void sendIncidentalInventory(Transaction pTransaction, long pCustomerId, long toCustomerNo, long emailReceiverID, int sortOrder,
		    long absLogProcessJobID, boolean exportToFolder) throws SQLException;

    /**
     * Takes the whole PackingNote rather than its id.
     */
    public void deleteLinesOnBulkPackingNote(Transaction pTransaction, PackingNote pPackingNote) throws ServerArchipelException;

    /**
     * Takes the whole PackingNote and returns nothing.
     */
    public void updateDeliveredWithOrderedAllPackingNoteLines(Transaction pTransaction, PackingNote pPackingNote) throws ServerArchipelException;

    /**
     * Parameter order is quantity first, then the line id. Both are numeric, so swapping them
     * still compiles.
     */
    public void updateOrderedQuantitiesOnPNL(Transaction pTransaction, int quantity, long pPacNoLnId) throws ServerArchipelException;

    /**
     * Returns a boolean for one packing note id.
     */
    public boolean existOutstandingLines(Transaction pTransaction, long packingNoteID) throws ServerArchipelException;

    /**
     * Loads the line, with its details when loadDetails is set.
     */
    public void load(Transaction pTransaction, PackingNoteLine pPackingNoteLine, boolean loadDetails) throws ServerArchipelException;

}
