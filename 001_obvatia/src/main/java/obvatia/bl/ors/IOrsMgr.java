/*
 * Declares the server operations for OR packs and cleanroom work: sterilizer processes, carts,
 * pack assembly and contents, label printing, sterilization runs and charges, recalls,
 * cancellations and cleanroom batches. IDs are passed as primitive longs, and results come back as
 * persistent objects, DTOs, PrintQueue entries or raw ArrayLists whose element type the signature
 * leaves to the caller to cast. All but four methods declare the checked ServerArchipelException,
 * and the two customer-container lookups also declare SQLException. Related calls often come as
 * overloads in which the longer version adds status flags or IDs, so the overload a caller picks
 * decides which checks or filters it requests.
 */
package obvatia.bl.ors;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.IGenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.bl.scan.UniqueORPack;
import obvatia.callback.CallbackObject;
import obvatia.dto.DTOActive;
import obvatia.dto.DTODouble;
import obvatia.dto.ors.DTOAssemblePackContents;
import obvatia.dto.ors.DTOAssemblePacks;
import obvatia.dto.ors.DTOCleanroomBatch;
import obvatia.dto.ors.DTOCleanroomBatchContent;
import obvatia.dto.ors.DTOCleanroomBatchDetails;
import obvatia.dto.ors.DTOORPackStatusControlLabels;
import obvatia.dto.ors.DTOORPackStatusControlPacks;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Extends IGenericManager, so an implementation must supply that interface's members as well as
 * the ones declared here.
 */
public interface IOrsMgr extends IGenericManager {

	/**
	 * Keyed by the pair of sterilizer ID and treatment type ID and typed as PersistentObject, so
	 * callers cast to the concrete class; the add and update methods below take the same base
	 * type.
	 */
	public PersistentObject getSterilizerProcess(long SterilizerID, long TreatmentTypeID) throws ServerArchipelException;

	/**
	 * Returns a raw ArrayList, as many methods here do: the compiler cannot check the element
	 * type, so each caller's cast must match what the implementation puts in the list.
	 */
	public ArrayList getAllSterilizerProcess(SelectionCriteria sc) throws ServerArchipelException;

	public long addSterilizerProcess(PersistentObject obj) throws ServerArchipelException;

	/**
	 * Deletion is addressed by two IDs (SterilizerID and TranstActionID), while add and update
	 * work on whole objects.
	 */
	public void deleteSterilizerProcess(long SterilizerID, long TranstActionID) throws ServerArchipelException;

	public void updateSterilizerProcess(PersistentObject obj) throws ServerArchipelException;

	public ArrayList getCurrentContents(SelectionCriteria sc,long cartID) throws ServerArchipelException;

	/**
	 * Returns an int, so a cart number per plant can only take values in the int range.
	 */
	public int getNextValueForCartNumber(long plantID) throws ServerArchipelException;

	public UniqueIdConfiguration getUniqueIdConfiguration(int checkPackageType) throws ServerArchipelException;

	public ArrayList getAllCartTypesForComboBox(SelectionCriteria sc) throws ServerArchipelException;

	public ArrayList getCollectionForCartsTable(SelectionCriteria sc) throws ServerArchipelException;

	public ArrayList getAllBusinessUnits() throws ServerArchipelException;

	public boolean isDeliverToBU(long BUID) throws ServerArchipelException;

	/**
	 * The deliver-to methods work on business-unit IDs; removal needs both the OR unit and the
	 * deliver-to unit to name the one pairing it drops.
	 */
	public ArrayList getAllORDeliverToBU(long orBUID) throws ServerArchipelException;

	public void removeORDeliverToBU(long orBUID, long deliverToBUID) throws ServerArchipelException;

	public ArrayList getAllProductsByExpirationCode(long expCodeID, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Takes an extra isRaggedItem flag; getUniqueORPack below needs only the unique item ID, and
	 * getORHistory takes the same ragged flag.
	 */
	public UniqueORPack getUniqueORPackWithContents(long uniqueItemID, boolean isRaggedItem) throws ServerArchipelException;

	public UniqueORPack getUniqueORPack(long uniqueItemID) throws ServerArchipelException;

	public ArrayList getORHistory(SelectionCriteria sc, long UniqueItemID,boolean isRagged) throws ServerArchipelException;

	public ProductORPack getProductOrPack(long pID) throws ServerArchipelException;

	/**
	 * All three overloads return a UniqueORPack rather than a boolean. They differ in whether
	 * loadPack is passed and which of the delivered, in-scan, canceled and recalled checks are
	 * requested.
	 */
	public UniqueORPack isORPackContents(boolean loadPack, long uniqueItemID,boolean checkDelivered) throws ServerArchipelException;

	public UniqueORPack isORPackContents(long uniqueItemID, boolean checkDelivered) throws ServerArchipelException;

	/**
	 * The widest overload: each boolean switches one check, and the types give no protection
	 * against swapped flags, so callers must keep this order.
	 */
	public UniqueORPack isORPackContents(long uniqueItemID, boolean checkDelivered, boolean checkinscan, boolean checkcanceled, boolean checkrecalled) throws ServerArchipelException;

	public void updateCartForPackScan(Cart cart) throws ServerArchipelException;

	public CartInfo getCartByIDCodeOrNumberCheck(String IDCodeOrNumber) throws ServerArchipelException;

	/**
	 * The one-argument form above leaves checkForSterilizationProcess to the implementation; this
	 * form lets the caller choose it.
	 */
	public CartInfo getCartByIDCodeOrNumberCheck(String IDCodeOrNumber, boolean checkForSterilizationProcess) throws ServerArchipelException;

	/**
	 * Several long IDs sit next to each other here (load employee, assemble employee, treatment
	 * type, customer), so a swapped argument still compiles.
	 */
	public void loadOnCart(long cartID, String IDCode, long loadEmployeeID, long assembleEmployeeID, Timestamp loadStartTimestamp, Stay currentCartStay, int loadStatus, long treatmentTypeID, long customerID) throws ServerArchipelException;

	public int getNoOfPrintingLabelsPerWorkstation(long workstationID) throws ServerArchipelException;

	/**
	 * Returns a typed PrintQueue list, unlike the raw lists elsewhere; the int noOfORLW has the
	 * same type as the count that getNoOfPrintingLabelsPerWorkstation returns.
	 */
	public ArrayList<PrintQueue> printLabels(CallbackObject co, long workstation, long employeeID, int noOfORLW) throws ServerArchipelException;

	/**
	 * Also returns PrintQueue entries, so approving a charge can hand print jobs back to the
	 * caller in the same call.
	 */
	public ArrayList<PrintQueue> approveCharge(long sterilizationRunID, String chargeNumber, long treatmentTypeID, boolean chargeForCleanRoom, long employeeID) throws ServerArchipelException;

	/**
	 * Takes the same leading parameters as printLabels plus an orLabelsPerWorkstation list whose
	 * element type is not declared.
	 */
	public ArrayList<PrintQueue> printCleanroomLabels(CallbackObject co, long workstation, long employeeID, int noOfORLW, ArrayList orLabelsPerWorkstation) throws ServerArchipelException;

	/**
	 * The two recallPacks overloads share the same trailing employee, reason code and six flags.
	 * This one selects the packs by sterilization run ID; the next one takes an explicit raw list
	 * of packs.
	 */
	public ArrayList recallPacks(CallbackObject co, long sterilizationRunID, Employee employee, ReasonCode reasonCode, boolean orSterilization, boolean orProductSelection, boolean printPackingNote, boolean printRecall, boolean printDirectly) throws ServerArchipelException;

	public ArrayList recallPacks(CallbackObject co, ArrayList packs, Employee employee, ReasonCode reasonCode, boolean orSterilization, boolean orProductSelection, boolean printPackingNote, boolean printRecall, boolean printDirectly) throws ServerArchipelException;

	/**
	 * getORLabelsInfo and getORCustomerInfo take identical parameter lists, with fromDate and
	 * toDate as long values rather than Timestamp, so callers must use the same date encoding for
	 * both.
	 */
	public ArrayList getORLabelsInfo(SelectionCriteria sc, int type, int showLabels, long customerID, long deliveryPointID, long procBUID, long deliverToBUID, int showForOr, long fromDate, long toDate) throws ServerArchipelException;

	public ArrayList getORCustomerInfo(SelectionCriteria sc, int type, int showLabels, long customerID, long deliveryPointID, long procBUID, long deliverToBUID, int showForOr, long fromDate, long toDate) throws ServerArchipelException;

	public ArrayList getORCustomerDetailsInfo(long packingNoteID) throws ServerArchipelException;

	public ArrayList getOROrders(long orPackID, long sizeDefinitionID, long finishingMethod, long procBUID, long packerI, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Takes a deleteAll flag alongside the info, whereas deleteOrLabelsPerWorkstation below
	 * removes entries by workstation ID only.
	 */
	public void saveOrUpdateORLabelsPerWorkstation(DTOORPackStatusControlLabels info, boolean deleteAll) throws ServerArchipelException;

	/**
	 * packSequence is a short, so sequence values outside -32768 to 32767 cannot be passed.
	 */
	public int countUniqueORPackUniqueContentsCreatedForUniqueItemInPack(short packSequence, long uniqueItemID) throws ServerArchipelException;

	/**
	 * Takes a typed UniqueORPackContents, whereas addUniqueORPackContents below accepts any
	 * PersistentObject and returns a long, so there the compiler won't catch an object of the
	 * wrong type.
	 */
	public void assembleORPackContents(UniqueORPackContents uniqueORPackContents, UniqueItemScanInfo uisi) throws ServerArchipelException;

	public long addUniqueORPackContents(PersistentObject uniqueORPackContents) throws ServerArchipelException;

	/**
	 * The unique-pack path takes scan info for one item. processTSORSNonUniquePackContent instead
	 * takes a lot number and an int quantity. Both return DTOActive and accept a
	 * PackContentsAlternative.
	 */
	public DTOActive processTSORSUniquePack(UniqueItemScanInfo uisi, DTOAssemblePacks packingNoteLine, long uniqueORPackIDToUpdate, DTOAssemblePackContents packContentToBeProcessed, PackContentsAlternative alternativePackContents) throws ServerArchipelException;

	public PrintQueue printORSPackLabel(long uniqueORPackID) throws ServerArchipelException;

	public DTOActive processTSORSNonUniquePackContent(long uniqueORPackIDToUpdate, DTOAssemblePacks packingNoteLine, long deliveryDate, DTOAssemblePackContents packContent, PackContentsAlternative alternativePackContents, String lotNr, int qty) throws ServerArchipelException;

	/**
	 * Adds packContentsID to the product, size and lot key used by lotNumberDefinedForPackContent;
	 * both return an int rather than a boolean.
	 */
	public int lotNumberDefined(long packContentsID, long productID, long sizeDefinitionID,String lotNumber) throws ServerArchipelException;

	public int lotNumberDefinedForPackContent(long productID, long sizeDefinitionID,String lotNumber) throws ServerArchipelException;

	/**
	 * Each inner List<Object> is untyped, so caller and implementation must agree on the position
	 * and type of every element in it.
	 */
	public void cancelPacks(CallbackObject callbackObject, List<List<Object>> useIDs, long cancelReasonID, long employeeCancel) throws ServerArchipelException;

	public ArrayList<PrintQueue> reprintLabels(CallbackObject co, ArrayList IDs) throws ServerArchipelException;

	public void stopAssembleORPackContents(long uniqueORPackID) throws ServerArchipelException;

	public ArrayList getORPacks(SelectionCriteria sc, long deliverToBU, long procBU,int dateSelection, long fromDate, long toDate) throws ServerArchipelException;

	public ArrayList getORPackContents(SelectionCriteria sc) throws ServerArchipelException;

	public UniqueItemScanInfo getUniqueItemInfoForScanInPack(String IDCode, int packageType, long packContentsID, byte allowPackContents, long parentPackID) throws ServerArchipelException;

	/**
	 * The three overloads each add parameters: first useForMultiScan and packID, then
	 * checkPackContents. allowPackContents is a byte, so callers pass a small numeric value rather
	 * than a boolean.
	 */
	public UniqueItemScanInfo getUniqueItemInfoForScanInPack(String IDCode, int packageType, long packContentsID, byte allowPackContents, boolean useForMultiScan, long parentPackID, long packID) throws ServerArchipelException;

	public UniqueItemScanInfo getUniqueItemInfoForScanInPack(String IDCode, int packageType, long packContentsID, byte allowPackContents, boolean useForMultiScan, long parentPackID, long packID, boolean checkPackContents) throws ServerArchipelException;

	/**
	 * packingDate is a boxed Long, so callers can pass null here, unlike the primitive long dates
	 * used elsewhere.
	 */
	public ArrayList getORProcessOrders(long BUID, long productID, int sterile, Long packingDate) throws ServerArchipelException;

	public ArrayList getAllORProductsMinimalInfo() throws ServerArchipelException;

	public ArrayList getPackContentsForScanUniqueItemInGivenPack(long packID, long uniqueItemID) throws ServerArchipelException;

	public ArrayList getPackContentsAlternativeForScanUniqueItemInGivenPack(long packID, long productID, long sizeDefID) throws ServerArchipelException;

	public CartInfo getCartByIDCodeOrNumberCheckForConfirmStrilization(String IDCode, int cartNumber, long sterilizerID, CartInfo firstCart) throws ServerArchipelException;

	/**
	 * Takes raw lists for the carts and the process characteristic values together with an int
	 * action, and returns a long.
	 */
	public long processingConfirmSterilization(ArrayList carts, ArrayList processCharacteristicValues, long sterilizerID, String chargeNumber, long treatmentTypeID, long employeeID, long rejectReasonCodeID, int action) throws ServerArchipelException;

	public boolean isPackCompleted(long productPackID, long uniqueORPackID) throws ServerArchipelException;

	public boolean packHasOnlyUniquelyCodedItems(long productID) throws ServerArchipelException;

	public void processOrders(ArrayList listOrders, boolean showAll, boolean deleteAllOrders, long productID, int sterileType) throws ServerArchipelException;

	/**
	 * Adds deliveryPointID; otherwise it takes the same list, flags, product and sterileType as
	 * the overload above.
	 */
	public void processOrders(ArrayList listOrders, boolean showAll, boolean deleteAllOrders, long productID, int sterileType, long deliveryPointID) throws ServerArchipelException;

	public void deleteOrLabelsPerWorkstation(long workstationID) throws ServerArchipelException;

	public boolean existsEmployeeForNumberAndPlant(long employeeNumber, long plantID, boolean checkActive) throws ServerArchipelException;

	public boolean isChargeNumberUnique(String chargeNumber) throws ServerArchipelException;

	public boolean isCartLoaded(long treatmentTypeID) throws ServerArchipelException;

	public int getLabelsPerORPack(long productPackID) throws ServerArchipelException;

	public long getFirstDateWithAssemblePacksData(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * This method and unregisterPackingNoteLinePerSession declare no checked exception, and
	 * unregister takes no ID, so a caller cannot name which line it releases.
	 */
	public void registerPackingNoteLinePerSession(long packingNoteLineID);

	public void unregisterPackingNoteLinePerSession();

	public ArrayList<DTOAssemblePacks> getDataForAssemblePacks(SelectionCriteria sc) throws ServerArchipelException;

	public DTOAssemblePacks putPackingNoteInProgressForTSORS(long packingNoteLineID) throws ServerArchipelException;

	/**
	 * deliveryDate is a long here, as it is in processTSORSNonUniquePackContent, rather than a
	 * Timestamp.
	 */
	public ArrayList<DTOAssemblePackContents> getAllPackConetntsForAssemblePack(long uniqueORPackID, long productID, long deliveryDate) throws ServerArchipelException;

	public long findUniqueORPackIdForAssemblePackingNoteLine(long packingNoteLineID) throws ServerArchipelException;

	public ArrayList getCollectionForProductLotNumber(long productID, String lotNumber, boolean showOnlyAvailable, long businessUnitID) throws ServerArchipelException;

	/**
	 * receivedOrUsed is passed as an int rather than a boolean or an enum.
	 */
	public ArrayList getCollectionForProductLotNumberDetails(long businessUnitID, long productID, String lotNumber, long sizeDefinitionID, int receivedOrUsed) throws ServerArchipelException;

	public ArrayList getAllSterilizationRun(SelectionCriteria sc) throws ServerArchipelException;

	public ArrayList getAllPacksForSterilizationRun(long srID) throws ServerArchipelException;

	public DTOORPackStatusControlPacks loadPackForSterilizationRunStatusControl(long uniqueORPackID) throws ServerArchipelException;

	public ArrayList loadPacksPrintRecallReportForSterilizatioRun(long sterilizationRunID) throws ServerArchipelException;

	public void updateSterilizationRunReprintRecallReport(long sterilizationRunID) throws ServerArchipelException;

	public void unloadFromCart(long uniqueORPackID, long employeeID) throws ServerArchipelException;

	public void loadOrLAbelsPerWorkstation(PersistentObject obj) throws ServerArchipelException;

	public void removeOrLAbelsPerWorkstation(PersistentObject obj) throws ServerArchipelException;

	/**
	 * Takes the new and the previous OrLabelsPerWorkstation as typed objects, while the load and
	 * remove methods above take PersistentObject.
	 */
	public void updateORLabelForWorkstation(OrLabelsPerWorkstation obj, OrLabelsPerWorkstation prev) throws ServerArchipelException;

	public void completeCharge(long sterilizationRun) throws ServerArchipelException;

	public void disconnectCart(long cartID) throws ServerArchipelException;

	/**
	 * rejectCancelPacks, rejectUnloadCarts, rejectSR and resterilizeSR share one signature (run
	 * ID, charge number, reason code ID, employee ID), so the method chosen, not the arguments,
	 * decides what happens to the run.
	 */
	public void rejectCancelPacks(long sterilizationRunID, String chargeNumber, long reasonCodeID, long employeeID) throws ServerArchipelException;

	public void rejectUnloadCarts(long sterilizationRunID, String chargeNumber, long reasonCodeID, long employeeID) throws ServerArchipelException;

	public void rejectSR(long sterilizationRunID, String chargeNumber, long reasonCodeID, long employeeID) throws ServerArchipelException;

	public void resterilizeSR(long sterilizationRunID, String chargeNumber, long reasonCodeID, long employeeID) throws ServerArchipelException;

	public void completeChargeSR(long sterilizationRunID) throws ServerArchipelException;

	public PrintQueue scanPacks(SterilizationRun sr, UniqueItemScanInfo uisi) throws ServerArchipelException;

	/**
	 * Names the sterilizer and the treatment types by code strings and the time by a long, unlike
	 * the ID-based methods around it.
	 */
	public void addSterilizationRunForChargeFile(String sterilizerCode, String chargeNumber, String[] tratmentTypeCodes, boolean sterilizationOK, long timestamp) throws ServerArchipelException;

	public void updateCoolDownTime(long srID, int coolDownTime) throws ServerArchipelException;

	public void connectCartToSterilizationRun(long srID, ArrayList cartIDs) throws ServerArchipelException;

	public Cart getFirstCartForSterilizationRun(long srID) throws ServerArchipelException;

	public ArrayList<Workstation> getWorkstationsForTCPListen() throws ServerArchipelException;

	public ArrayList<Workstation> getWorkstationsForTCPListenForSterilizers() throws ServerArchipelException;

	public SterilizationRun getSterilizationRunForDock(long cartID) throws ServerArchipelException;

	public int getSRStatus(long srID) throws ServerArchipelException;

	/**
	 * Takes the network endpoint as an IP string and a long port, together with the cart ID.
	 */
	public SterilizationRun getSterilizationRunForSterilizerScan(String ipAddress, long port, long cartID) throws ServerArchipelException;

	public long createSterilizationRunWithCartsAttached(SterilizationRun sr, ArrayList cartsToBeAdded) throws ServerArchipelException;

	public boolean isFMDefinedInPackContents(long packContentsID, long uniqueItemID) throws ServerArchipelException;

	/**
	 * Returns the stored UniqueItemsPerSterilizationRun. getQtyIDCodesPerSterilizationRun and
	 * disconnectUniqueItem both key on product, size and finishing method IDs alongside the run.
	 */
	public UniqueItemsPerSterilizationRun storeIDCodePerSterilizationRun(String IDCode, SterilizationRun sr, Workstation workstation) throws ServerArchipelException;

	public int getQtyIDCodesPerSterilizationRun(SterilizationRun sr, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException;

	public void disconnectUniqueItem(long sterilizationRunID, long uniqueItemID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException;

	public ArrayList<CleanroomBatch> getAllCleanroomBatches(SelectionCriteria sc) throws ServerArchipelException;

	public void updateAassembleTimestamp(long uniqueORPackID, boolean endAssemble) throws ServerArchipelException;

	public String getChargeNumberForUniqueItem(long uniqueItemID) throws ServerArchipelException;

	public void updateChargeNumber(long srID, String chargeNumber) throws ServerArchipelException;

	public int getNumberOfCarts(long srID) throws ServerArchipelException;

	public ArrayList<UniqueORPackUniqueContents> getUniqueORPackUniqueContentsForUniqueItem(long uniqueItemID) throws ServerArchipelException;

	public boolean isCartStillAvailable(long cartID) throws ServerArchipelException;

	public List<Cart> getCollectionForCartComboBox(SelectionCriteria sc) throws ServerArchipelException;

	public List<Cart> getCollectionForCartComboBoxModifyBatch(SelectionCriteria sc, long cleanroomBatchID) throws ServerArchipelException;

	public List<DTOCleanroomBatchContent> getCleanroomBatchContent(long cleanroomBatchID) throws ServerArchipelException;

	/**
	 * Both this method and getMaxAndCurrentWeight return a DTODouble for one batch and machine
	 * compartment; getMaxLoadForMachineCompartment gives its limit as an int instead.
	 */
	public DTODouble getPiecesAndWeight(long cleanroomBatchID, long machineCompartmentID) throws ServerArchipelException;

	public DTODouble getMaxAndCurrentWeight(long cleanroomBatchID, long machineCompartmentID) throws ServerArchipelException;

	public int getMaxLoadForMachineCompartment(long machineCompartmentID) throws ServerArchipelException;

	/**
	 * Takes the total weight as a double, while the maximum load above is an int.
	 */
	public String getColorFromMachineCompartmentLimit(long machineCompartmentID, double totalWeight) throws ServerArchipelException;

	public ArrayList<DTOCleanroomBatch> getCollectionForCleanroomBatchSearchField(SelectionCriteria sc) throws ServerArchipelException;

	public List<DTOCleanroomBatch> getCollectionForCleanroomBatchControl(SelectionCriteria sc) throws ServerArchipelException;

	public List<DTOCleanroomBatchDetails> getCleanroomBatchViewDetails(long cleanroomBatchID) throws ServerArchipelException;

	/**
	 * Adds a cleanroom batch customer ID to the one-argument overload above.
	 */
	public List<DTOCleanroomBatchDetails> getCleanroomBatchViewDetails(long cleanroomBatchID,long cleanroomBatchCustomerId) throws ServerArchipelException;

	/**
	 * This method and getCustomerContainerForOutscan also declare SQLException, so callers must
	 * handle that checked exception as well.
	 */
	public String getCustomerContainerForCleanroombatch(long cleanroomBatchId,long customerNo) throws ServerArchipelException,SQLException;

	public String getCustomerContainerForOutscan(UniqueItemScanInfo uis,long cleanroomBatchID) throws ServerArchipelException,SQLException;

	public void updateCleanroomBatch(DTOCleanroomBatch dto) throws ServerArchipelException;

	public void updateRejectedCleanroomBatch(CleanroomBatch batch) throws ServerArchipelException;

	/**
	 * Returns a boolean, so the caller learns the result of the disconnect without an exception.
	 */
	public boolean disconnectCartFromCleanroomBatch(long cleanroomBatchID, long cartID) throws ServerArchipelException;

	public long addCleanroomBatch(CleanroomBatch batch) throws ServerArchipelException;

	/**
	 * cartChanged is passed by the caller rather than worked out from the batch.
	 */
	public void storeCleanroomBatch(CleanroomBatch crb, boolean cartChanged) throws ServerArchipelException;

	/**
	 * Takes eight arguments, including a Scan, a double weight, a CleanroomBatchCustomer and a
	 * customer container string.
	 */
	public void updateAfterInscanCleanroombatch(CleanroomBatch crb, UniqueItem uniqueItem, Workstation PC, Scan soilCountScan, double weight, CleanroomBatchCustomer customer, String customerContainer) throws ServerArchipelException;

	public void getCleanroombatchId(long cleanroombatchNo) throws ServerArchipelException;

	public void updatePrintedCleanroomBatch(CleanroomBatch batch) throws ServerArchipelException;

	/**
	 * Returns a type nested in CleanroomBatch, as validateOutscannedItemInCleanroomBatch does with
	 * ItemValidation.
	 */
	public CleanroomBatch.CustomerValidation validateCustomerForCleanroomBatch(long customerID, long cleanroomBatchID) throws ServerArchipelException;

	public boolean isWashingProcesAlternative(String washingProcessCode, String cleanroomWashingProcessCode) throws ServerArchipelException;

	/**
	 * Takes the same arguments as updateCleanroomBatchToPreviousStatus: a list of batch IDs, the
	 * current status and a completion type, each given as an int.
	 */
	public void updateCleanroomBatchToNextStatus(List<Long> cleanroomBatchIDList, int currentStatus,int cleanroomBatchCompletionType) throws ServerArchipelException;

	public boolean existsPickUpContainersForThisDateAndCustomer(long collectionDate, long distrPointID) throws ServerArchipelException;

	public void updateCleanroomBatchToPreviousStatus(List<Long> cleanroomBatchIDList, int currentStatus,int cleanroomBatchCompletionType) throws ServerArchipelException;

	public void updateRepairBatch(long cleanroomBatchID,boolean repairBatch) throws ServerArchipelException;

	public boolean validateWashingProcessForBatchItems(long cleanroomBatchID, long washingProcessID) throws ServerArchipelException;

	public boolean existsCustomerInBatch(long cleanroomBatchID, long customerID) throws ServerArchipelException;

	/**
	 * Returns a long, not a boolean, despite the is- prefix.
	 */
	public long isItemScannedInOtherBatch(long uniqueItemId, long cleanroomBatchID) throws ServerArchipelException;

	/**
	 * Declares no checked exception, as validateGarmentInCleanroomBatch doesn't, so failures can
	 * surface only through the return value or unchecked exceptions.
	 */
	public CleanroomBatch.ItemValidation validateOutscannedItemInCleanroomBatch(UniqueItemScanInfo uisi, CleanroomBatch batch);

	public int getCleanroomBatchStatus(long cleanroomBatchID) throws ServerArchipelException;

	/**
	 * forPacking selects between two views of the same batch contents.
	 */
	public List<DTOCleanroomBatchDetails> getCleanroomBatchViewContents(long cleanroomBatchID, boolean forPacking) throws ServerArchipelException;

	public void deleteCleanroomBatchContent(List<DTOCleanroomBatchDetails> list) throws ServerArchipelException;

	/**
	 * updateBatchStatus lets the caller decide whether the batch status changes together with the
	 * counts.
	 */
	public void updateCleanCountsForCleanroomBatch(long CleanroomBatchID, List<DTOCleanroomBatchDetails> dtoList, boolean updateBatchStatus) throws ServerArchipelException;

	public List<CleanroomBatchCountContent> getCleanroomBatchCountContents(long cleanroomBatchCustomerID) throws ServerArchipelException;

	public void deleteCleanroomBatchCountContent(List<CleanroomBatchCountContent> list) throws ServerArchipelException;

	public void modifyCleanroomBatchCountContent(CleanroomBatchCountContent crbcc) throws ServerArchipelException;

	public boolean checkCartLinkedToCleanroomBatch(long cleanroomBatchId) throws ServerArchipelException;

	public void updateBatchWhenReopen(long cleanroomBatchID) throws ServerArchipelException;

	public void updateDeliveryDateForCleanroomBatchCustomer(CleanroomBatchCustomer cleanroomBatchCustomer) throws ServerArchipelException;

	public int getQuantityForSoilCountLine(long cleanroomBatchID, SoilCountLine scl, String customerContainer) throws ServerArchipelException;

	public boolean validateGarmentInCleanroomBatch(UniqueItemScanInfo uisi, CleanroomBatch cleanroomBatch);

	public List<DTOCleanroomBatch> getCollectionForCleanroomBatchPacking(SelectionCriteria sc) throws ServerArchipelException;

	public List<TreatmentType> getTreatmentTypesForSterilizer(Sterilizer s) throws ServerArchipelException;

	public SterilizationRun findSterilizationRunForCleanroomBatchOrItem(long cleaningID, DTOCleanroomBatchDetails filters, boolean redisplaySterilizationForCurrentProduct) throws ServerArchipelException;

	/**
	 * Takes the new run, the details DTO and the batch ID in one call.
	 */
	public void createSterilizationRunAndUpdateCleanRoomBatch(SterilizationRun sr, DTOCleanroomBatchDetails cbc, long cleanroomBatchID) throws ServerArchipelException;

	public boolean isSterilizationRequired(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	public void updateAfterBatchRejection(CleanroomBatch cleanroomBatch, long cartID) throws ServerArchipelException;

	/**
	 * Takes two separate DTO lists: the batch details and the clean counts.
	 */
	public void updateSterilizationRunAndCountForAutocomplete(SterilizationRun sr, List<DTOCleanroomBatchDetails> dtoList, long cleanroomBatchID, List<DTOCleanroomBatchDetails> cleanCountDTOList) throws ServerArchipelException;

	/**
	 * This method and getCleanroomBatchContentWithoutSterilizationRun return typed List<Long>
	 * results, unlike the raw lists elsewhere.
	 */
	public List<Long> getCleanroomBatchCountContentWithoutSterilizationRun(long cleanroomBatchID) throws ServerArchipelException;

	public List<Long> getCleanroomBatchContentWithoutSterilizationRun(long cleanroomBatchID) throws ServerArchipelException;

	public void updateCleanCountDeliveryForAutocomplete(long cleanroomBatchID, List<DTOCleanroomBatchDetails> dtoList) throws ServerArchipelException;

	public void updateBatchStatusToCompleted(long cleanroomBatchID) throws ServerArchipelException;

	/**
	 * The target status is passed as an int.
	 */
	public void closeCleanroomBatch(CleanroomBatch cleanroomBatch, int status) throws ServerArchipelException;

}
