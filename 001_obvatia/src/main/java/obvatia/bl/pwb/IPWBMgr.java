/*
 * Declares the server operations over clients and resident clients, their rooms, contact persons
 * and rent adjustments, unique residential items with their ID codes, flags and labels, client
 * delivery notes and their lines and charges, batches and presort batches, sort device sessions,
 * invoice categories and web lookups. Only signatures are given, so behaviour is set by the
 * implementing class. Nearly every method throws ServerArchipelException; the destroy methods
 * throw nothing checked, and the LTXSortingMethod methods throw plain Exception. Many methods
 * return raw ArrayList, whose element type the compiler does not check, so callers cast each
 * element.
 */
package obvatia.bl.pwb;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import obvatia.bl.IGenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.SpecialScan;
import obvatia.callback.CallbackObject;
import obvatia.dto.DTOCode;
import obvatia.dto.DTOSortBatchQuantities;
import obvatia.dto.pwb.DTOClientDeliveryNoteForWeb;
import obvatia.dto.pwb.DTOCustomerSpecialScansOnBatch;
import obvatia.dto.pwb.DTOResidentialItemScan;
import obvatia.dto.pwb.DTOUniqueResidentialItemWeb;
import obvatia.dto.util.DTORemoteDataContainerInfo;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPWBMgr extends IGenericManager {

	/**
	 * Takes the item ID and the product, size definition, finishing method, wash process and color
	 * IDs as primitive longs, so none can be null; it adds cdnID and outscan to the parameters of
	 * assignProduct.
	 */
	public void modifyProduct(long uiID, long productID, long sizeDefinitionID, long finMethID, long wpID, long colorID, long cdnID, boolean outscan) throws ServerArchipelException;

	/**
	 * The same six IDs as modifyProduct, without cdnID or outscan.
	 */
	public void assignProduct(long uiID, long productID, long sizeDefinitionID, long finMethID, long wpID, long colorID) throws ServerArchipelException;

	/**
	 * Eleven positional parameters, eight of them long IDs; swapping two longs still compiles, so
	 * argument order needs care. Returns a raw list.
	 */
	public ArrayList generateLabel(long labelPrinterID, long clientID, long productID, long sizeDefinitionID, long finMethID, long washProcessID, long colorID, long cdnID, boolean userSaysToInvoice, String IDCode, int dialogType) throws ServerArchipelException;

	/**
	 * The overload below adds newClientID and is otherwise identical.
	 */
	public void processURIforINSCANBulk(long uriID, long batchID, long customerID, long routeID, long cdnID, ArrayList scanFlags, boolean updateLabel) throws ServerArchipelException;

	public void processURIforINSCANBulk(long uriID, long batchID, long customerID, long routeID, long cdnID, ArrayList scanFlags, boolean updateLabel, long newClientID) throws ServerArchipelException;

	/**
	 * The client in-scan pair mirrors the bulk pair: the second form adds newClientID.
	 */
	public void processURIforINSCANClient(long uriID, long cdnID, ArrayList scanFlags, boolean updateLabel) throws ServerArchipelException;

	public void processURIforINSCANClient(long uriID, long cdnID, ArrayList scanFlags, boolean updateLabel, long newClientID) throws ServerArchipelException;

	/**
	 * scanFlags is a raw list, as in the in-scan methods.
	 */
	public void processURIforPRESORT(long uriID, ArrayList scanFlags) throws ServerArchipelException;

	/**
	 * Takes the whole SpecialScan object rather than its ID.
	 */
	public void processURIforSpecialScan(long uriID, ArrayList scanFlags, SpecialScan specialScan) throws ServerArchipelException;

	public ClientDeliveryNote getClientDeliveryNoteForBulk(long clientID, long masterBatchID, long routeID) throws ServerArchipelException;

	/**
	 * Looks an item up by ID code string alone; the in-scan and outscan variants below add a batch
	 * ID and scan options.
	 */
	public URIScanInfo getURIforPRESORT(String idCode) throws ServerArchipelException;

	public URIScanInfo getURIforINSCAN(String idCode, long batchID, boolean bulkScan, boolean shouldTriggerUnknownIDException) throws ServerArchipelException;

	/**
	 * The sort device variant adds sortSessionID to the outscan parameters;
	 * getURIforOUTSCANSORTDEVICEProcessCount further down takes a URIScanInfo and a session ID.
	 */
	public URIScanInfo getURIforOUTSCANSORTDEVICE(String idCode, long batchID, boolean bulkScan, boolean late, int presortNumber, long sortSessionID) throws ServerArchipelException;

	/**
	 * The weight arrives as separate values: gross and tare as doubles, weightDecimals as an int,
	 * a sequence number string and a Timestamp. processSelectClient takes the same group.
	 */
	public void updateClientDeliveryNote(long cdnID, long weighingCategoryID, double grossWeight, double tareWeight, int weightDecimals, String weightSequenceNr, Timestamp weightTimestamp) throws ServerArchipelException;

	/**
	 * Fifteen parameters including that weight group, and it returns the ClientDeliveryNote.
	 */
	public ClientDeliveryNote processSelectClient(long batchID, long customerID, long clientID, String name, Address address, String remark, long weighingCategoryID, double grossWeight, double tareWeight, int weightDecimals, String weightSequenceNr, Timestamp weightTimestamp, long routeStopID, long cdNoteID, int originCDN) throws ServerArchipelException;

	/**
	 * Returns PersistentObject, so callers cast to the client type they expect; getMaxClient has
	 * the same shape.
	 */
	public PersistentObject getMinClient(long customer_id) throws ServerArchipelException;

	public PersistentObject getMaxClient(long customer_id) throws ServerArchipelException;

	/**
	 * getClient and getClientInfo both take a client ID and return PersistentObject.
	 */
	public PersistentObject getClient(long id) throws ServerArchipelException;

	public PersistentObject getClientInfo(long id) throws ServerArchipelException;

	/**
	 * Takes a Client, so a ClientResident can be passed; returns a primitive long.
	 */
	public long addClient(Client obj) throws ServerArchipelException;

	public void updateClient(Client obj) throws ServerArchipelException;

	public void deleteClient(long id) throws ServerArchipelException;

	/**
	 * getAllClientResidents and getAllClientPrivatePersons share the shape (SelectionCriteria,
	 * onlyActive); the ActiveOnDelivDate forms further down add a long deliveryDate.
	 */
	public ArrayList getAllClientResidents(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException;

	/**
	 * filters is a raw list and countOnly a flag, with a raw list returned in both cases.
	 */
	public ArrayList getAllResidentsForWeb(SelectionCriteria sc, ArrayList filters, boolean countOnly) throws ServerArchipelException;

	/**
	 * Takes both a single flagID and a raw list of flags, plus the web user name as a string.
	 */
	public void moveUniqueResidentialItemFromWeb(long clientID, long uniqueResidentialItemID, long flagID, ArrayList flags, String webUserName) throws ServerArchipelException;

	/**
	 * Returns a primitive long, so "no single client" can't be null; the overload below adds
	 * onlyResidentsWithNoStops.
	 */
	public long getActiveClientNumberIfOnlyOne(long customerID, long delDateL) throws ServerArchipelException;

	public long getActiveClientNumberIfOnlyOne(long customerID, long delDateL, boolean onlyResidentsWithNoStops) throws ServerArchipelException;

	public ArrayList getAllClientPrivatePersons(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException;

	/**
	 * Takes a CallbackObject with the criteria, the same pair as getClientSRCDataContainer.
	 */
	public ArrayList getAllClientsForSearchField(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException;

	public ArrayList getClientCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Returns a DTORemoteDataContainerInfo; destroyClientSRCDataContainer takes no arguments, so
	 * which container it acts on is kept on the implementing side.
	 */
	public DTORemoteDataContainerInfo getClientSRCDataContainer(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException;

	public void destroyClientSRCDataContainer();

	/**
	 * Nine parameters mixing long IDs, a boolean and an int presortNumber; order matters, since
	 * most are longs.
	 */
	public void moveClient(long fromClientID, long toCustomerID, long toDepartmentRoomID, long toClientInvoiceCategoryID, long toClientNumber, long toFlagID, boolean bMoveContactPersons, long reasonCodeForRent, int presortNumber) throws ServerArchipelException;

	/**
	 * Takes the from and to business units as well as the clients, and products as a raw list.
	 */
	public ArrayList moveClientItemsAndReprintLabels(long fromClientID, long toClientID, long fromBU, long toBU, long toFlagID, String remark, ArrayList products, boolean reprintLabels) throws ServerArchipelException;

	/**
	 * getNextClientNumber and getClientNumberToMove both take a customer ID and return a long.
	 */
	public long getNextClientNumber(long customerID) throws ServerArchipelException;

	public long getClientNumberToMove(long customerID, long clientNumber) throws ServerArchipelException;

	/**
	 * One of the few typed lists here: ArrayList<CustomerProdSizeFM>.
	 */
	public ArrayList<CustomerProdSizeFM> getProductsInfoPerClient(long clientID, long languageID) throws ServerArchipelException;

	/**
	 * The date is passed as a long, like most dates in this interface; only the weight and
	 * counting calls take Timestamp.
	 */
	public ArrayList getWashHistoryPerClient(long clientID, long fromDate, boolean onlyNotInvoiced) throws ServerArchipelException;

	public ArrayList getDelayedProductsPerClient(long clientID, boolean onlyOutstanding) throws ServerArchipelException;

	/**
	 * excludeClientID keeps one client out of the count, with the customer and presort number
	 * given.
	 */
	public int getPresortSize(int presortNumber, long customerID, long excludeClientID) throws ServerArchipelException;

	public int getDefaultPresortNumber(long customerID, int limit) throws ServerArchipelException;

	/**
	 * Department rooms by criteria here, by department ID in the overload below, and the
	 * active-only form takes the same department ID; DepartmentRoom carries an active flag.
	 */
	public ArrayList getAllDepartmentRooms(SelectionCriteria sc) throws ServerArchipelException;

	public ArrayList getAllDepartmentRooms(long departmentID) throws ServerArchipelException;

	public ArrayList getAllActiveDepartmentRooms(long departmentID) throws ServerArchipelException;

	/**
	 * By long ID here; a String overload by ID code is declared further down.
	 */
	public PersistentObject getUniqueResidentialItem(long id) throws ServerArchipelException;

	public ArrayList getAllClientCategoriesPerInvenotryCategory(long id) throws ServerArchipelException;

	public boolean hasInventoriesLinked(long clientCategoryID) throws ServerArchipelException;

	/**
	 * Returns CustomerResidentialSettings directly, not PersistentObject.
	 */
	public CustomerResidentialSettings getCustomerResidentialSettings(long id) throws ServerArchipelException;

	public boolean isResidentialCustomer(long id) throws ServerArchipelException;

	public ArrayList getAllInventoryCategoryProducts(long inventoryCategoryID) throws ServerArchipelException;

	/**
	 * Replaces the products of a category with a raw list; the delete below removes one product by
	 * ID.
	 */
	public void updateInventoryCategoryProduct(long inventoryCategoryID, ArrayList allProductsPerInventoryCategory) throws ServerArchipelException;

	public void deleteInventoryCategoryProduct(long inventoryCategoryID, long productID) throws ServerArchipelException;

	/**
	 * useForInvoicing is an int; copyProductsFromInventoryCategory takes the same int.
	 */
	public ArrayList getAllAvailableProductsPerInventoryCategory(long customerID, long inventoryCategoryID, long taxGroupID, int useForInvoicing) throws ServerArchipelException;

	public ArrayList getAllClientContactPersons(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Overload of the criteria form above, keyed by client ID.
	 */
	public ArrayList getAllClientContactPersons(long clientID) throws ServerArchipelException;

	public long getNextCPNumber(long clientID) throws ServerArchipelException;

	public ArrayList getAllClientFinishingMethods(long clientID) throws ServerArchipelException;

	/**
	 * Stores a raw list of finishing method data for a client; the delete below removes one by ID.
	 */
	public void updateAllClientFinishingMethods(long clientID, ArrayList data) throws ServerArchipelException;

	public void deleteClientFinishingMethod(long clientID, long finishingMethodID) throws ServerArchipelException;

	public PersistentObject getUniqueResidentialItem(String idCodeStr) throws ServerArchipelException;

	public ArrayList getAllProductsPerCustomerForResidentialItems(long customerID) throws ServerArchipelException;

	public ArrayList getAllProductsPerClientForResidentialItems(long clientID) throws ServerArchipelException;

	/**
	 * times is a count; createUniqueResidentialItemsForWeb below adds labelPrinterID and
	 * stationNumber and drops the two userSays flags.
	 */
	public ArrayList createUniqueResidentialItems(UniqueResidentialItemProduct urip, int times, boolean createClientDeliveryNote, long labelLayoutID, boolean userSaysToInvoice, boolean userSaysToChargePatching) throws ServerArchipelException;

	public ArrayList createUniqueResidentialItemsForWeb(UniqueResidentialItemProduct urip, int times, boolean createClientDeliveryNote, long labelPrinterID, long labelLayoutID, String stationNumber) throws ServerArchipelException;

	public void updateResidentialItem(PersistentObject obj) throws ServerArchipelException;

	public ArrayList getAllFinishingMethods(long product_ID, long sizeDefinition_ID, long client_ID) throws ServerArchipelException;

	public ArrayList getAllUniqueResidentialItemFlags(long uniqueResidentialItemID, boolean justActive) throws ServerArchipelException;

	public boolean areFlagsForWebAvailable() throws ServerArchipelException;

	public void storeAllUniqueResidentialItemFlags(long uniqueResidentialItemID, ArrayList flags) throws ServerArchipelException;

	public LabelLayout getCodeLabelLayoutForResidentialItem(long residentialItemID, boolean isRag) throws ServerArchipelException;

	public ArrayList getAllUniqueResidentialItemProducts(long client_ID, long product_ID) throws ServerArchipelException;

	public ArrayList getAllUniqueResidentialItems(long client_ID) throws ServerArchipelException;

	/**
	 * The overload below adds checkBU; both return a primitive long.
	 */
	public long getUniqueResidentialItemID(String idCodeStr) throws ServerArchipelException;

	public long getUniqueResidentialItemID(String idCodeStr, boolean checkBU) throws ServerArchipelException;

	/**
	 * isPrimary picks between the two ID codes of an item; the new code is returned as a String.
	 */
	public String changeIDCode(UniqueResidentialItem uniqueResidentialItem, String newIDCode, boolean isPrimary, boolean isGenerate) throws ServerArchipelException;

	/**
	 * primary chooses which of the two codes is returned.
	 */
	public String getPrimaryOrSecondaryID(long id, boolean primary) throws ServerArchipelException;

	public void addSecondaryID(UniqueResidentialItem uniqueResidentialItem, String newIDCode, boolean isGenerate) throws ServerArchipelException;

	/**
	 * The overload below adds labelLayoutID; both take the items as a raw list.
	 */
	public ArrayList reprintLabels(ArrayList uris, long workstation_ID) throws ServerArchipelException;

	public ArrayList reprintLabels(ArrayList uris, long workstation_ID,long labelLayoutID) throws ServerArchipelException;

	/**
	 * app is an int code.
	 */
	public int getMaxPageNumber(int app) throws ServerArchipelException;

	/**
	 * Read and delete key on custID and a long date, while add and update take PersistentObject;
	 * the record stores customerID and a java.sql.Date startDate.
	 */
	public CustomerClientDelNoteRemark getCustomerClientDelNoteRemark(long custID, long ldate) throws ServerArchipelException;

	public long addCustomerClientDelNoteRemark(PersistentObject obj) throws ServerArchipelException;

	public void updateCustomerClientDelNoteRemark(PersistentObject obj) throws ServerArchipelException;

	public void deleteCustomerClientDelNoteRemark(long custID, long ldate) throws ServerArchipelException;

	public ArrayList getAllCustomerClientDelNoteRemarks(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * rewash and take-out-of-circulation take the whole UniqueResidentialItem; the web form takes
	 * its ID and a station code.
	 */
	public void rewashUniqueResidentialItem(UniqueResidentialItem uniqueResidentialItem) throws ServerArchipelException;

	public void takeUniqueResidentialItemOutOfCirculationForWeb(long uniqueResidentialItemID, String stationCode) throws ServerArchipelException;

	public void takeUniqueResidentialItemOutOfCirculation(UniqueResidentialItem uniqueResidentialItem) throws ServerArchipelException;

	/**
	 * testRun is passed with the progress callback and criteria.
	 */
	public void takeOutOfCirculationResidential(CallbackObject progress, SelectionCriteria sc, boolean testRun) throws ServerArchipelException;

	/**
	 * The overload below adds SelectionCriteria; both take year, week and day numbers as ints and
	 * statuses as a raw list.
	 */
	public ArrayList getAllBatchesForTS(long businessUnitID, int year, int week, int absDayOfWeek, ArrayList possibleStatuses) throws ServerArchipelException;

	public ArrayList getAllBatchesForTS(long businessUnitID, int year, int week, int absDayOfWeek, ArrayList possibleStatuses, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * cdnOrigin is an int code.
	 */
	public int getNumberOfClientDelNotesInBatch(long batchID, int cdnOrigin) throws ServerArchipelException;

	public long getClientDelNoteIDInBatch(long clientID, long batchID) throws ServerArchipelException;

	/**
	 * addClientDeliveryNote takes the typed note, while addClientDeliveryNoteWithLines takes
	 * PersistentObject, once with isForCorrection and once, further down, without.
	 */
	public long addClientDeliveryNote(ClientDeliveryNote obj) throws ServerArchipelException;

	public long addClientDeliveryNoteWithLines(PersistentObject obj, boolean isForCorrection) throws ServerArchipelException;

	/**
	 * Overload of the weight-only updateClientDeliveryNote above, taking the whole note.
	 */
	public void updateClientDeliveryNote(ClientDeliveryNote cdn) throws ServerArchipelException;

	public ArrayList getProductsInBatch(long batchID) throws ServerArchipelException;

	/**
	 * The void form; the overload below adds presortNumber, printCDN and printRDN and returns a
	 * raw list.
	 */
	public void closeBatch(CallbackObject progress, ArrayList batches, long employeeID, boolean extraHandling, long lSpecificDelDate, boolean generateRDN) throws ServerArchipelException;

	public ArrayList closeBatch(CallbackObject progress, ArrayList batches, long employeeID, boolean extraHandling, long lSpecificDelDate, boolean generateRDN, int presortNumber, boolean printCDN, boolean printRDN) throws ServerArchipelException;

	public ArrayList getAllClientsDelNoteForSearchField(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Same pattern as the client search container: get with callback and criteria, destroy with no
	 * arguments.
	 */
	public DTORemoteDataContainerInfo getClientDelNoteSRCDataContainer(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException;

	public void destroyClientDelNoteSRCDataContainer();

	/**
	 * Adds raw lists of statuses and origins to the callback and criteria.
	 */
	public DTORemoteDataContainerInfo getBatchSRCDataContainer(CallbackObject pl, SelectionCriteria sc, ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException;

	public void destroyBatchSRCDataContainer();

	public ArrayList getAllBatchesForSearchField(CallbackObject pl, SelectionCriteria sc, ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException;

	/**
	 * Both batch number calls take year and week as ints and return a long.
	 */
	public long getNextAvailableBatchNumber(int year, int week) throws ServerArchipelException;

	public long getNextBatchNumber(int year, int week) throws ServerArchipelException;

	/**
	 * Typed ArrayList<Batch>, from a single batch ID.
	 */
	public ArrayList<Batch> updateBatchesForPrintBatchCards(long batchID) throws ServerArchipelException;

	public BatchColor getNextBatchColor() throws ServerArchipelException;

	/**
	 * mode is an int code, and two flags shape the result.
	 */
	public ArrayList getAllTouchScreenButtonsSettings(long customerID, int mode, boolean excludeSales, boolean allProductsSetting, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Typed list of TouchScreenPage for a customer and a distribution point.
	 */
	public ArrayList<TouchScreenPage> getAllTouchScreenPagesForBagTagSoilCount(long customerID, long distributionPointID) throws ServerArchipelException;

	/**
	 * existingCdn and batch are passed as objects, and in is a direction flag.
	 */
	public ClientDeliveryNote addCountingsPerClientDeliveryNote(ClientDeliveryNote existingCdn, Batch batch, long customerID, long clientID, boolean in, ArrayList countButtons) throws ServerArchipelException;

	/**
	 * Takes the Batch object, the routing IDs and the presort and outscan options.
	 */
	public void sortBatch(Batch batch, long customerID, long routeID, boolean presortCustomer, int presortNumber, boolean outscanInBulk, int sortOrder) throws ServerArchipelException;

	/**
	 * Ends with throwUnknownIDException, where getURIforINSCAN has
	 * shouldTriggerUnknownIDException.
	 */
	public URIScanInfo getURIforOUTSCAN(String idCode, long batchID, boolean bulkScan, boolean late, int presortNumber, boolean throwUnknownIDException) throws ServerArchipelException;

	/**
	 * Eight parameters, including accept, late, reopenPresortBatch and clientIDToMove.
	 */
	public ClientDeliveryNote processURIForOUTSCAN(long uriID, long batchID, boolean accept, ArrayList scanFlags, boolean late, boolean updateLabel, boolean reopenPresortBatch, long clientIDToMove) throws ServerArchipelException;

	public Client getClientToMove(long uriID, boolean late) throws ServerArchipelException;

	/**
	 * The overload below adds newClientID, like the in-scan pairs.
	 */
	public PrintQueueResidentialItem reprintLabel(long uriID, long labelPrinterID, long cdnID) throws ServerArchipelException;

	public PrintQueueResidentialItem reprintLabel(long uriID, long labelPrinterID, long cdnID, long newClientID) throws ServerArchipelException;

	/**
	 * The overload below narrows by client and presort number.
	 */
	public ArrayList getDataForCompletnessCheckOutscanSort(long batchID) throws ServerArchipelException;

	public ArrayList getDataForCompletnessCheckOutscanSort(long batchID, long clientID, int presortNumber) throws ServerArchipelException;

	public ArrayList getAllClientDeliveryNoteLines(long clientDeliveryNoteID) throws ServerArchipelException;

	/**
	 * The overload below adds presortNumber.
	 */
	public boolean canCloseBatch(long batchID) throws ServerArchipelException;

	public boolean canCloseBatch(long batchID, int presortNumber) throws ServerArchipelException;

	/**
	 * Takes a WeighingCategory object and returns a BusinessUnit.
	 */
	public BusinessUnit getInvoiceBusinessUnit(WeighingCategory wc) throws ServerArchipelException;

	/**
	 * delayed selects between two kinds of line items.
	 */
	public ArrayList getClientDeliveryNoteLineDelItems(long clientDelNoteLineID, boolean delayed) throws ServerArchipelException;

	/**
	 * Returns the concrete ClientResident, so no cast is needed.
	 */
	public ClientResident getClientByName(long customerId, String name) throws ServerArchipelException;

	public long getCLientDeliveryPointForDeliveryNote(long clientID) throws ServerArchipelException;

	public ArrayList<ClientDeliveryNote> getClientDelNotesInBatchForPaterNoster(long batchID) throws ServerArchipelException;

	/**
	 * The overload below adds bInscan; both return List and take customerFilter as an int and the
	 * notes as a raw list.
	 */
	public List<ClientDeliveryNote> getClientDelNotesInBatchForPrint(long batchID, int customerFilter, int presortNumber, ArrayList clientDelNotes) throws ServerArchipelException;

	public List<ClientDeliveryNote> getClientDelNotesInBatchForPrint(long batchID, int customerFilter, int presortNumber, ArrayList clientDelNotes, boolean bInscan) throws ServerArchipelException;

	/**
	 * Invoice category products follow the same get, update with a raw list, delete by key
	 * pattern; the delete keys on product, size and finishing method IDs.
	 */
	public ArrayList getAllClientInvoiceCategoryProducts(long clientInvoiceCategoryID) throws ServerArchipelException;

	public void updateClientInvoiceCategoryProduct(long clientInvoiceCategoryID, ArrayList allProductsPerClientInvoiceCategory) throws ServerArchipelException;

	public void deleteClientInvoiceCategoryProduct(long clientInvoiceCategoryID, long productID, long sizeID, long finMethID) throws ServerArchipelException;

	public ArrayList getAllAvailableProductsPerClientInvoiceCategory(long customerID, long clientInvoiceCategoryID) throws ServerArchipelException;

	/**
	 * Clients of an invoice category for a customer, as a raw list.
	 */
	public ArrayList getAllClientsPerClientInvoiceCategory(long customerID, long clientInvoiceCategoryID) throws ServerArchipelException;

	/**
	 * Charges of an invoice category: get all, get one by parentID and specialcharge_id, update
	 * from a raw list or a single object, delete, add.
	 */
	public ArrayList getAllClientInvoiceCategoryCharges(long clientInvoiceCategoryID) throws ServerArchipelException;

	public PersistentObject getClientInvoiceCategoryCharge(long parentID, long specialcharge_id) throws ServerArchipelException;

	/**
	 * Fourteen parameters in min and max pairs of longs and ints; a swapped pair still compiles.
	 */
	public ArrayList printClientDeliveryNoteReport(long buID, long customerID, long minDepartment, long maxDepartment, long minClient, long maxClient, int year, int week, long minBatchnr, long maxBatchnr, long minNote, long maxNote, long lminDate, long lmaxDate) throws ServerArchipelException;

	public void updateClientInvoiceCategoryCharge(long clientInvoiceCategoryID, ArrayList allChargesPerClientInvoiceCategory) throws ServerArchipelException;

	public void deleteClientInvoiceCategoryCharge(long clientInvoiceCategoryID, long specialChargeID) throws ServerArchipelException;

	public long addClientInvoiceCategoryCharge(ClientInvoiceCategoryCharge obj) throws ServerArchipelException;

	public void updateClientInvoiceCategoryCharge(ClientInvoiceCategoryCharge obj) throws ServerArchipelException;

	/**
	 * Delivery note special charges mirror the invoice category charges: bulk update by parent ID
	 * from a raw list, single update, add returning a long.
	 */
	public ArrayList getAllClientDeliveryNoteSpecCharges(long clientDeliveryNoteID) throws ServerArchipelException;

	public PersistentObject getClientDeliveryNoteSpecCharge(long clientDeliveryNoteSpecChargeID) throws ServerArchipelException;

	public void updateClientDeliveryNoteSpecCharge(long parentID, ArrayList allChargesPerClientDeliveryNote) throws ServerArchipelException;

	public void deleteClientDeliveryNoteSpecCharge(long clientDeliveryNoteSpecChargeID) throws ServerArchipelException;

	public long addClientDeliveryNoteSpecCharge(ClientDeliveryNoteSpecCharge obj) throws ServerArchipelException;

	public void updateClientDeliveryNoteSpecCharge(ClientDeliveryNoteSpecCharge obj) throws ServerArchipelException;

	/**
	 * reprint is an int code.
	 */
	public void recalculatePrices(CallbackObject progress, ArrayList batches, int reprint) throws ServerArchipelException;

	public int getCountDelNote(long batchID) throws ServerArchipelException;

	/**
	 * Keyed by an invoice line ID.
	 */
	public boolean existsDeliveryHistory(long invoiceLine) throws ServerArchipelException;

	public long getAnyClientDelNoteIDInBatch(long customerID, long batchID) throws ServerArchipelException;

	/**
	 * The overload below takes a bulk master batch; setAddedBatch takes a batch and a master
	 * batch.
	 */
	public Batch getAddedBatch() throws ServerArchipelException;

	public Batch getAddedBatch(Batch forBulkMaster) throws ServerArchipelException;

	public void setAddedBatch(Batch b, Batch mb) throws ServerArchipelException;

	/**
	 * The lock getter and setter both key on the master Batch object.
	 */
	public boolean isAddBatchLocked(Batch masterBatch) throws ServerArchipelException;

	public void setBatchAddLocked(Batch masterBatch, boolean lock) throws ServerArchipelException;

	/**
	 * Returns a long, with the label layout given by ID.
	 */
	public long addUniqueResidentialItemForPrintingLabels(UniqueResidentialItemProduct urip, boolean generateClientDeliveryNote, long labelLayoutID) throws ServerArchipelException;

	/**
	 * The only call here that takes both a Timestamp and a long date.
	 */
	public ArrayList addClientDeliveryNoteLinesForCounting(long customerID, long clientId, long clientDeliveryNoteID, Timestamp cdnTimestamp, long deliveryDate) throws ServerArchipelException;

	/**
	 * Returns a byte; exportLCTSort takes the path and a charset name as strings.
	 */
	public byte checkExportPathForLCTSort(String path) throws ServerArchipelException;

	public void exportLCTSort(URIScanInfo po, String path, String charset) throws ServerArchipelException;

	public void deleteOldLCTFiles(File parent) throws ServerArchipelException;

	public boolean getChangeDelDateInBatch(long batchId) throws ServerArchipelException;

	/**
	 * Selected note IDs come as a typed ArrayList<Long>.
	 */
	public void updateDelDateInBatch(long batchID, long date, ArrayList<Long> selCDNIDs) throws ServerArchipelException;

	public long getMinDeliveryDateInBatch(long batchID) throws ServerArchipelException;

	public boolean existsTouchScreenPageForApplication(int application_id) throws ServerArchipelException;

	/**
	 * Returns an int despite its exists name; mode is an int.
	 */
	public int existsURIForCustomerScreenOutscan(long customer_id, int mode) throws ServerArchipelException;

	public boolean existsFreeChargeLabels(long clientID) throws ServerArchipelException;

	public long getClientSameShortCountCode(long customerID, long clientID, String shortCountCode) throws ServerArchipelException;

	/**
	 * The LTXSortingMethod calls throw plain Exception, so callers must catch Exception, not just
	 * ServerArchipelException.
	 */
	public ArrayList getAllLTXSortingMethods(SelectionCriteria sc) throws Exception;

	public PersistentObject getLTXSortingMethod(long id) throws Exception;

	public long addLTXSortingMethod(PersistentObject obj) throws Exception;

	public void updateLTXSortingMethod(PersistentObject obj) throws Exception;

	public void deleteLTXSortingMethod(long id) throws Exception;

	/**
	 * Typed list; onlyDefault narrows it.
	 */
	public ArrayList<ClientInvoiceCategory> getAllClientInvoiceCategoryForWeb(long customerID, boolean onlyDefault) throws ServerArchipelException;

	/**
	 * Returns a DTOSelectClient; the list form below adds showParticipantsOnly.
	 */
	public DTOSelectClient getClientForExactMatchingShortCode(long customerID, String code) throws ServerArchipelException;

	public ArrayList getAllClientsForShortCode(long customerID, String code, boolean showParticipantsOnly) throws ServerArchipelException;

	/**
	 * Returns a DTOSelectProductSizeFinMethod; the list form below takes the same customer and
	 * code.
	 */
	public DTOSelectProductSizeFinMethod getPSFMForExactMatchingShortCode(long customerID, String shortCode) throws ServerArchipelException;

	public ArrayList getAllPSFMForShortCode(long customerID, String shortCode) throws ServerArchipelException;

	public boolean showClientBillingTabOnWeb(long customerID) throws ServerArchipelException;

	/**
	 * Commands for a workstation as a raw list; getCommandsForDevice below adds a message type and
	 * a raw action list.
	 */
	public ArrayList getCommandForMovingDevice(long workstationID) throws ServerArchipelException;

	public ArrayList getGarmentsPerClient(long clientID, boolean delayedProducts) throws ServerArchipelException;

	public ArrayList<DTOClientDeliveryNoteForWeb> getClientDeliveryNotes(long clientID) throws ServerArchipelException;

	/**
	 * clientHasInvoices and getClientInvoices both take a client ID.
	 */
	public boolean clientHasInvoices(long clientID) throws ServerArchipelException;

	public ArrayList getClientInvoices(long clientID) throws ServerArchipelException;

	public ArrayList getCustomersForNewSortSession(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Takes the Customer object, not its ID, and returns a boolean.
	 */
	public boolean createNewSessionForSortDeviceScan(long batchID, Customer customer, long workStationID) throws ServerArchipelException;

	public ArrayList getAllBatchesForSortDeviceScan(long customerID) throws ServerArchipelException;

	/**
	 * Departments as one string here, as a List<Long> of IDs in the overload below.
	 */
	public ArrayList<Client> getAllClientsForWebReporting(long customerId, String departments) throws ServerArchipelException;

	public ArrayList<Client> getAllClientsForWebReporting(long customerId, List<Long> departmentIds) throws ServerArchipelException;

	public boolean existsInvoiceContactPerson(long clientID, long currentContactID) throws ServerArchipelException;

	public Client getClientInfoForUniqueResidentialItem(long uniqueResidentialItemId) throws ServerArchipelException;

	/**
	 * Six parameters ending in a UniqueIdConfiguration; it returns a long, while the DTO-returning
	 * overload further down takes only the code, customer and seqOne.
	 */
	public long existsUniqueResidentialItemForIDcode(String IDCODE, long webUserPlantID, long clientID, boolean seqOne, long customerID, UniqueIdConfiguration foundConfiguration) throws ServerArchipelException;

	public long existsSecondaryUniqueResidentialItemForIDcode(String IDCODE, long webUserPlantID, long clientID, long customerID) throws ServerArchipelException;

	public void updateSendInvoiceTo(long clientID, long webUserID) throws ServerArchipelException;

	/**
	 * Takes the whole item, plus the batch, client, session and station IDs.
	 */
	public void processURIforSortDeviceScan(UniqueResidentialItem uri, long batchID, long clientID, long ltxSortSessionID, long ltxSortingStationID) throws ServerArchipelException;

	public void sortClientDelNotesSortDevice(long batchID, long customerID, long routeID, int presortNumber, int sortOrder) throws ServerArchipelException;

	public void cancelSortDeviceScan(long uriID) throws ServerArchipelException;

	/**
	 * Returns DTOSortBatchQuantities for a station, customer and workstation.
	 */
	public DTOSortBatchQuantities getQuantitiesForSortDeviceScan(long ltxSortingStationID, long customerID, long workStationID) throws ServerArchipelException;

	public void releaseUnusedForSortDeviceScan(long ltxSortSessionID) throws ServerArchipelException;

	public ArrayList<UniqueResidentialItemFlag> loadResidentialFlagsForWeb(long parentID, long webUserLangID) throws ServerArchipelException;

	public ArrayList getAllSortingStationLocationsForDeviceScanInfo(long sortSessionID) throws ServerArchipelException;

	public ArrayList<DTOResidentialItemScan> getScansForUniqueItem(long residentialItemID) throws ServerArchipelException;

	/**
	 * The offload calls take the session; the delete form takes a raw list of location IDs and
	 * returns one LTXSortSessionLocContents.
	 */
	public ArrayList offLoadSessionForSortDeviceScan(long batchID, long ltxSortSessionID) throws ServerArchipelException;

	public ArrayList<LTXSortSessionLocContents> offLoadGetLocationsForSortDeviceScan(long ltxSortSessionID) throws ServerArchipelException;

	public LTXSortSessionLocContents offLoadDeleteLocationForSortDeviceScan(ArrayList ltxSortSessionLocationIDList) throws ServerArchipelException;

	public ArrayList getCommandsForDevice(long workstationID, int messagetype, ArrayList actionList) throws ServerArchipelException;

	public int verifyCorrectedNote(long correctionNoteId, long correctedNoteId) throws ServerArchipelException;

	/**
	 * The DTO forms look an ID code up by customer here, and by plant in the AndPlant pair below;
	 * the secondary forms drop seqOne.
	 */
	public DTOUniqueResidentialItemWeb existsUniqueResidentialItemForIDcode(String IDCODE, long customerID, boolean seqOne) throws ServerArchipelException;

	public DTOUniqueResidentialItemWeb existsSecondaryUniqueResidentialItemForIDcode(String IDCODE, long customerID) throws ServerArchipelException;

	public DTOUniqueResidentialItemWeb existsUniqueResidentialItemForIDcodeAndPlant(String IDCODE, long webUserPlantID, boolean seqOne) throws ServerArchipelException;

	public DTOUniqueResidentialItemWeb existsSecondaryUniqueResidentialItemForIDcodeAndPlant(String IDCODE, long webUserPlantID) throws ServerArchipelException;

	/**
	 * primaryID chooses which code is checked; returns a long.
	 */
	public long existsRaggedItemForIDcode(String IDCODE, long webUserPlantID, boolean primaryID) throws ServerArchipelException;

	public DTOUniqueResidentialItemWeb loadUniqueResidentialItemForWeb(long itemID, long languageID) throws ServerArchipelException;

	/**
	 * Takes and returns ClientResident, so the caller gets the stored object back.
	 */
	public ClientResident addClientResidentForWeb(ClientResident clientResident) throws ServerArchipelException;

	public ClientResident updateClientResidentForWeb(ClientResident clientResident) throws ServerArchipelException;

	public ClientResident updateClientResidentInfoForWeb(ClientResident clientResident) throws ServerArchipelException;

	public boolean isBatchClosed(long batchId) throws ServerArchipelException;

	public URIScanInfo getURIforOUTSCANSORTDEVICEProcessCount(URIScanInfo usi, long ltxsortsessionID) throws ServerArchipelException;

	public ArrayList getPrintQueueResidentialItemsPerClient(long clientID, long fromDate) throws ServerArchipelException;

	public void updateAllPrintQueueResidentialItem(ArrayList clientIDs, boolean charge) throws ServerArchipelException;

	/**
	 * printCDN is an int array.
	 */
	public boolean existsCustomersInBatchForDeliveryNotePrinting(long batchID, int[] printCDN) throws ServerArchipelException;

	public ArrayList getCollectionForSwitchBoard(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * hasProductsAlreadyLinkedToClientCategory takes both a client category and an inventory
	 * category ID.
	 */
	public boolean hasProductsAlreadyLinkedToClientCategory(long clientCategoryID, long inventoryCategoryID) throws ServerArchipelException;

	/**
	 * eraseProducts and useForInvoicing travel with the from and to category and customer IDs.
	 */
	public void copyProductsFromInventoryCategory(CallbackObject progress, long fromInventoryCategoryID, long toInventoryCategoryID, long toCustomerID, boolean eraseProducts, int useForInvoicing) throws ServerArchipelException;

	public boolean existsInventoryCategoryForProduct(long productID) throws ServerArchipelException;

	/**
	 * Boolean[] is the type of ClientResident.usedForOptionSelected; its elements are boxed and
	 * can be null, and unboxing a null throws NullPointerException.
	 */
	public Boolean[] getAllUsedForOptionSelected(long inventoryCategoryID, long customerID) throws ServerArchipelException;

	/**
	 * mode is an int code, and the reason code is passed by ID.
	 */
	public void moveRentForCustomer(long customerID, long clientID, long newClientID, long reasonCodeID, int mode) throws ServerArchipelException;

	public ArrayList<ClientRentAdjustmentView> loadAllForClientScreen(long clientID) throws ServerArchipelException;

	public ArrayList getAllClientResidentsActiveOnDelivDate(SelectionCriteria sc, boolean onlyActive, long deliveryDate) throws ServerArchipelException;

	public ArrayList getAllClientPrivatePersonsActiveOnDelivDate(SelectionCriteria sc, boolean onlyActive, long deliveryDate) throws ServerArchipelException;

	/**
	 * closeCorrectionClientDeliveryNote takes the note object; cancelClientDeliveryNote takes only
	 * its ID.
	 */
	public void closeCorrectionClientDeliveryNote(ClientDeliveryNote cdn) throws ServerArchipelException;

	public void cancelClientDeliveryNote(long cdnID) throws ServerArchipelException;

	public long addClientDeliveryNoteWithLines(PersistentObject obj) throws ServerArchipelException;

	/**
	 * Charges come as a raw list with the note they belong to.
	 */
	public void addClientDeliveryNoteSpecChargesList(ArrayList clientDeliveryNoteSpecChargesList, ClientDeliveryNote cdn) throws ServerArchipelException;

	/**
	 * Rent adjustments for one client and product, size and finishing method, as a typed list.
	 */
	public ArrayList<ClientRentAdjustment> loadAllForClientRentAdjustmentsScreen(long clientID, long productID, long sizeID, long finMethID) throws ServerArchipelException;

	public boolean existsClientRentAdjustment(long customerID, long productID, long sizeID, long finMethodID) throws ServerArchipelException;

	/**
	 * Rent data keyed on a customer and a long dateActive; the size and finishing method forms
	 * narrow it step by step.
	 */
	public ArrayList<ClientRentAdjustmentView> loadResidentialRentForNewClient(long customerID, long dateActive) throws ServerArchipelException;

	public ArrayList loadResidentialRentProducts(long customerID, long dateActive) throws ServerArchipelException;

	public ClientRentAdjustmentView loadClientRentAdjustmentView(long id) throws ServerArchipelException;

	public ArrayList loadResidentialRentSizeDefinitionsForProduct(long customerID, long dateActive, long productID) throws ServerArchipelException;

	public ArrayList loadResidentialRentFinMethodsForProductAndSize(long customerID, long dateActive, long productID, long sizeID) throws ServerArchipelException;

	/**
	 * qty is an int, and the result is a boolean.
	 */
	public boolean verifyNegativeRent(long clientID, long productID, long sizeID, long finMethodID, long dateActive, long clientRentAdjID, int qty) throws ServerArchipelException;

	public ClientRentAdjustment loadClientRentAdjustment(long id) throws ServerArchipelException;

	/**
	 * Returns a double price.
	 */
	public double findPriceForClientRentAdjustment(long productID, long sizeID, long finishMethID, long customerID) throws ServerArchipelException;

	public long getCustomerForEndUserPriceListDefined(long invoiceNumber) throws ServerArchipelException;

	/**
	 * Typed list of NoBudgetClient for client, parent and department IDs.
	 */
	public ArrayList<NoBudgetClient> getAllNoBudgetClient(long clientID, long parentID, long departmentID) throws ServerArchipelException;

	/**
	 * Returns a long.
	 */
	public long determinePickUpDateForBPU(long cdnbatchID, long cdncustomerlinkID) throws ServerArchipelException;

	public ArrayList loadCustomerDeliveryDays(long customerID, int typeOfMerchandise) throws ServerArchipelException;

	public ArrayList determineDayDescriptionsForBPU(long bpulanguageID) throws ServerArchipelException;

	/**
	 * createBPU and storeBPU both take the BatchPickUp object.
	 */
	public void createBPU(BatchPickUp batchPickUp) throws ServerArchipelException;

	public void storeBPU(BatchPickUp batchPickUp) throws ServerArchipelException;

	/**
	 * Applies a raw list of flags to a raw list of items.
	 */
	public void storeFlagsOfAllUniqueResidentialItem(ArrayList uniqueResidentialItems,ArrayList flags) throws ServerArchipelException;

	public ArrayList getAllBatchesMinInfo(SelectionCriteria sc) throws ServerArchipelException;

	public ClientDeliveryNote getClientDelNoteForEmptyBox(long clientID, long batchID) throws ServerArchipelException;

	public void updateEmptiedClientDeliveryNote(long id) throws ServerArchipelException;

	public boolean existsCustomersInBatchForCustomerStickersPrinting(long batchID) throws ServerArchipelException;

	/**
	 * The overload below adds lSpecificDelDate, closeBatchNow, printCDN and printRDN.
	 */
	public ArrayList generateResidentialDeliveryNotesForBatch(CallbackObject progress, Batch batch, int presortNumber) throws ServerArchipelException;

	public ArrayList generateResidentialDeliveryNotesForBatch(CallbackObject progress, Batch batch, int presortNumber, long lSpecificDelDate, boolean closeBatchNow, boolean printCDN, boolean printRDN) throws ServerArchipelException;

	public void updateClientDeliveryNotesForBatch(Batch batch, int presortNumber, long lSpecificDelDate) throws ServerArchipelException;

	/**
	 * Presort calls key on batch ID plus an int presortNumber.
	 */
	public PresortBatch getPresortBatch(long batchID, int presortNumber) throws ServerArchipelException;

	public boolean isPresortBatchClosed(long batchID, int presortNumber) throws ServerArchipelException;

	public boolean isPresortDefinedForCustomer(long customerId, int presortNumber) throws ServerArchipelException;

	public boolean existPresortBatchesNotClosed(long batchID, int presortNumber) throws ServerArchipelException;

	public boolean checkPresortBatchesNotClosed(long batchID, int presortNumber) throws ServerArchipelException;

	/**
	 * loadInscanBatch is a flag; getBatchesForScanID below takes the URIScanInfo it returns.
	 */
	public URIScanInfo getURIForScanID(String idCode,boolean loadInscanBatch) throws ServerArchipelException;

	public ArrayList getBatchesForScanID(URIScanInfo uisi, int year, int week, int absDayOfWeek, ArrayList possibleStatuses, boolean forSoilScanID) throws ServerArchipelException;

	/**
	 * Typed list of PackingNote.
	 */
	public ArrayList<PackingNote> getResidentialDeliveryNotesForBatch(long batchID, int presortNumber) throws ServerArchipelException;

	public long getDeliveryDateForClosedPresortBatch(long batchID) throws ServerArchipelException;

	public ArrayList<String> getOutscanWorkstationsCodes(long clientDelNoteID) throws ServerArchipelException;

	public Batch getBatchExtraInfo(long batchID) throws ServerArchipelException;

	public int existsPresortNotClosedWithRDNGenerated(long batchID, int presortNumber) throws ServerArchipelException;

	public int getBatchStatus(long batchID) throws ServerArchipelException;

	/**
	 * Takes Customer and Batch objects and returns a long.
	 */
	public long getNextDeliveryDateAtOutscan(Customer customer, Batch batch) throws ServerArchipelException;

	/**
	 * Returns the Batch for a batch and customer ID.
	 */
	public Batch updateRouteForBatch(long batchID,long customerID) throws ServerArchipelException;

	public ClientDeliveryNote getClientDeliveryNoteForCorrection(long cdnID) throws ServerArchipelException;

	public void reopenPresortBatch(long batchID,int presortNumber) throws ServerArchipelException;

	public ArrayList getPresortBatchDetails(long batchID) throws ServerArchipelException;

	public long getUniquePresortBatch(long batchID,int presortNumber) throws ServerArchipelException;

	/**
	 * Returns a raw HashMap, so key and value types are not checked.
	 */
	public HashMap getWorkstationBoxPosition(long workstationID,int boxNumber) throws ServerArchipelException;

	/**
	 * Returns a raw list for a client, the scanned ID, a language ID and the web user name.
	 */
	public ArrayList processURIScanFromWebAndGetURIAndFlags(long clientID,String scannedID, long languageID, String webUser) throws ServerArchipelException;

	public long addUniqueResidentialItem(UniqueResidentialItem uri) throws ServerArchipelException;

	/**
	 * Returns a DTOCode.
	 */
	public DTOCode getBatchLockedInfo() throws ServerArchipelException;

	public boolean existMultipleDeliveryDatesInBatch(long batchID) throws ServerArchipelException;

	/**
	 * Takes the note IDs as a typed ArrayList<Long>.
	 */
	public boolean clientsHaveSameDepartment(ArrayList<Long> cdnIDs) throws ServerArchipelException;

	public String getFMColor(long fmID) throws ServerArchipelException;

	public boolean shouldPrintCustomerStickersForClientDeliveryNote(long batchID, List<Long> deliveryNoteIDs) throws ServerArchipelException;

	/**
	 * Typed List of DTOCustomerSpecialScansOnBatch; createClientDeliveryNotesForSpecialScans takes
	 * a typed list of the same DTO.
	 */
	public List<DTOCustomerSpecialScansOnBatch> getAllResidentialSpecialScansForBatch(long batchID, boolean outscan) throws ServerArchipelException;

	public ClientContactPerson getContactPersonForType(long clientID) throws ServerArchipelException;

	/**
	 * screenSource is an int code.
	 */
	public int getNumberOfReservedBoxesPerBatch(long batchID, int screenSource) throws ServerArchipelException;

	public boolean existsResidentialSpecialScansForBatch(long batchID) throws ServerArchipelException;

	public void createClientDeliveryNotesForSpecialScans(long batchID, ArrayList<DTOCustomerSpecialScansOnBatch> dtoToProcess) throws ServerArchipelException;

	public ArrayList<Client> getAllClientsForCustomer(long cust_id) throws ServerArchipelException;

	/**
	 * Returns Object with a raw Class parameter, so the caller casts the result to the class it
	 * passed.
	 */
	public Object genericGet(long id, Class entityClass) throws ServerArchipelException;

}
