package obvatia.dal.pwb;

import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteLineScan;
import obvatia.bl.pwb.URIScanInfo;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.pwb.DTOCustomerSpecialScansOnBatch;
import obvatia.dto.pwb.DTOUniqueResidentialItemWeb;
import obvatia.dto.si.SIUniqueResidentialItemDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Persistence contract for unique residential items. Each item carries a primary ID code and may
 * carry a secondary one. Lookups exist by code, client, batch and plant.
 */
public interface IPDUniqueResidentialItem extends IPersistenceDelegate<UniqueResidentialItem> {

	/** This method moves a unique residential item, stored in uniqueResidentialItem, to a client.
	 *
	 * @param t
	 * @param clientID
	 * @param batchID
	 * @param uniqueResidentialItem
	 * @param includeSecondary
	 * @throws ServerArchipelException
	 */
	public abstract void moveToClient(Transaction t, long clientID, long batchID, UniqueResidentialItem uniqueResidentialItem, boolean includeSecondary)
			throws ServerArchipelException;

	/** This method gets all the uniqueResidentialItems for a certain client.
	 *
	 * @param t
	 * @param clientID
	 * @throws ServerArchipelException
	 */

	public abstract ArrayList getAllForClient(Transaction t, long clientID) throws ServerArchipelException;

	/** This method gets a unique residential item for Bar Code id code
	 *
	 * @param t
	 * @param idCode
	 * @throws ServerArchipelException
	 */
	public abstract long getUniqueResidentialItemID(Transaction t, String idCode) throws ServerArchipelException;

	/** This method gets a unique residential item for Bar Code id code
	 *
	 * @param t
	 * @param idCode
	 * @param checkBusinessUnit is true to restrict the search to the current business unit
	 * @throws ServerArchipelException
	 */
	public abstract long getUniqueResidentialItemID(Transaction t, String idCode, boolean checkBusinessUnit) throws ServerArchipelException;

	/**
	 * The widest overload of getUniqueResidentialItemID. checkForPrimaryID and checkForSecondaryID
	 * choose which ids are searched. Returns a primitive long, so "not found" can only be
	 * signalled by a value, not by null.
	 */
	public abstract long getUniqueResidentialItemID(Transaction t, String idCode, boolean checkBusinessUnit, boolean checkForPrimaryID, boolean checkForSecondaryID)
			throws ServerArchipelException;

	/** This method gets all Products that a customer has
	 *
	 * @param t
	 * @param customerID
	 * @throws ServerArchipelException
	 */
	public abstract ArrayList getAllProductsPerCustomerForResidentialItems(Transaction t, long customerID) throws ServerArchipelException;

	/** This method gets all finishingmethods that a client has for a product and size
	 *
	 * @param t
	 * @param product_ID
	 * @param sizeDefinition_ID
	 * @param client_ID contains the client
	 * @throws ServerArchipelException
	 */
	public abstract ArrayList getAllFinishingMethods(Transaction t, long product_ID, long sizeDefinition_ID, long client_ID) throws ServerArchipelException;

	/** This method gets primary or secondary id code for UniqueResidentialItem. If boolean primary is true then primary id code else secondary(not guaranteed)
	 * id code.
	 * 
	 * @param t
	 * @param lngIDuniqueItem
	 * @param primary
	 * @throws ServerArchipelException
	 */
	public abstract String getPrimaryOrSecondaryID(Transaction t, long lngIDuniqueItem, boolean primary) throws ServerArchipelException;

	/**
	 * Method for adding secondary idcode to the unique item.
	 * 
	 * @param transaction
	 *            transaction
	 * @param lngIDuniqueitem
	 *            id of the unique res. item
	 * @param newIDCode
	 *            id code
	 * @throws ServerArchipelException
	 */
	public abstract void addSecondaryID(Transaction transaction, long lngIDuniqueitem, String newIDCode) throws ServerArchipelException;

	/**
	 * Method for changing secondary or primary idcode of the unique item.
	 * 
	 * @param transaction
	 *            transaction
	 * @param uniqueId
	 *            id of the unique res. item
	 * @param strNewCode
	 *            id code
	 * @param primary
	 *            which ID is update? true the primary, false the secondary
	 * @throws ServerArchipelException
	 */
	public abstract void changeUniqueItemIDCode(Transaction transaction, long uniqueId, String strNewCode, boolean primary) throws ServerArchipelException;

	/**
	 * Method to load UniqueResidentialItem object with information about secondary id for given idcode.
	 * 
	 * @param transaction
	 *            transaction
	 * @param uniqueItem
	 *            instance of UniqueResidentialItem type
	 * @throws ServerArchipelException
	 */
	public abstract void loadSecondaryIDInfo(Transaction transaction, UniqueResidentialItem uniqueItem) throws ServerArchipelException;

	/**
	 * This method creates a new String Sequence Next Value
	 * 
	 * @param sequenceName
	 *            name of the sequence
	 */
	public abstract String getStringSequenceNextVal(Transaction t, String sequenceName) throws Exception;

	/**
	 * Overload keyed on the unique residential item id uid; returns its latest line scan.
	 */
	public abstract ClientDeliveryNoteLineScan getProductionInformation(Transaction t, long uid) throws ServerArchipelException;

	/**
	 * Narrows the production lookup to one box of the item.
	 */
	public abstract ClientDeliveryNoteLineScan getProductionInformation(Transaction t, long uniqueItemID, long clientDeliveryNoteLineScan_ID) throws ServerArchipelException;

	/**
	 * Returns the note from the item's most recent in-scan. The next method is the out-scan
	 * counterpart.
	 */
	public abstract ClientDeliveryNote getLastInScanDeliveryNote(Transaction t, long lngUniqueItemID) throws ServerArchipelException;

	/**
	 * Out-scan counterpart of getLastInScanDeliveryNote.
	 */
	public abstract ClientDeliveryNote getLastOutScanDeliveryNote(Transaction t, long lngUniqueItemID) throws ServerArchipelException;

	/**
	 * Returns the business unit of one item as a String.
	 */
	public abstract String getBusinessUnit(Transaction t, long uriID) throws ServerArchipelException;

	/**
	 * Counts the items scanned in for a whole batch. The overload below limits the count to one
	 * sequence number.
	 */
	public abstract int countItemsScannedInForBatch(Transaction t, long batchID) throws ServerArchipelException;

	/** This method check if item is scaned in for batch and the sequence nunber, so is sequence number intterupted or not.
	 *
	 * @param t
	 * @param batchID
	 * @param sequenceNumber
	 * @throws ServerArchipelException
	 */
	public abstract int countItemsScannedInForBatch(Transaction t, long batchID, int sequenceNumber) throws ServerArchipelException;

	/** Checks if the item is not already present on another CRI
	 *
	 * @param t
	 * @param scannedString
	 * @param uriToCheck
	 * @throws ServerArchipelException
	 */
	public abstract String checksForImportProdAssign(Transaction t, String scannedString, long uriToCheck) throws ServerArchipelException;

	/**
	 * Declared to throw Exception rather than ServerArchipelException. Callers must catch or
	 * declare the broader type.
	 */
	public abstract void loadInfoForOUTSCAN(Transaction t, UniqueResidentialItem item) throws Exception;

	/**
	 * Per-client variant of getAllProductsPerCustomerForResidentialItems.
	 */
	public abstract ArrayList getAllProductsPerClientForResidentialItems(Transaction t, long clientID) throws ServerArchipelException;

	/**
	 * Returns an int rather than a boolean. Callers should use the value as the implementation
	 * defines it, not as a flag.
	 */
	public abstract int existsURIForCustomerScreenOutscan(Transaction t, long customerID, int mode) throws ServerArchipelException;

	/**
	 * Fills batch details into the URIScanInfo that is passed in instead of returning a new
	 * object.
	 */
	public abstract void loadBatchInfo(Transaction t, URIScanInfo uriScanInfo) throws ServerArchipelException;

	/**
	 * delayedProducts is a flag controlling whether the delayed products of the client are listed
	 * instead of its garments.
	 */
	public abstract ArrayList getGarmentsPerClient(Transaction t, long clientID, boolean delayedProducts) throws ServerArchipelException;

	/**
	 * Method used to check if the client has issued any invoices
	 * 
	 * @param clientID
	 * @return false if the client has never been invoiced and true otherwise
	 * @throws ServerArchipelException
	 */
	public abstract boolean clientHasInvoices(Transaction t, long clientID) throws ServerArchipelException;

	/**
	 * Method used to get the invoices of a client.
	 * 
	 * @param clientID
	 * @return the list of invoices
	 * @throws ServerArchipelException
	 */

	public abstract ArrayList getClientInvoices(Transaction t, long clientID) throws ServerArchipelException;

	/**
	 * Resolves the owning client of one unique item.
	 */
	public abstract Client getClientInfoForUniqueResidentialItem(Transaction t, long uniqueItemID) throws ServerArchipelException;

	/**
	 * Returns a long, presumably the item ID when found. The plant, PPS-scan flag and
	 * UniqueIdConfiguration all affect the match.
	 */
	public long existsUniqueResidentialItemForIDcode(Transaction t, String idCode, long webUserPlantID, long clientID, boolean seqOne, long customerID,
			UniqueIdConfiguration uniqueIdConfig) throws ServerArchipelException;

	/**
	 * Secondary-code counterpart of existsUniqueResidentialItemForIDcode. It takes no PPS flag and
	 * no configuration.
	 */
	public long existsSecondaryUniqueResidentialItemForIDcode(Transaction t, String idCode, long webUserPlantID, long clientID, long customerID)
			throws ServerArchipelException;

	/**
	 * scriptArguments is a raw List that is passed through alongside the criteria.
	 * addInactiveTools widens the result to include inactive items.
	 */
	public List getUniqueGarmentsForWeb(Transaction t, SelectionCriteria sc, List scriptArguments, boolean addInactiveTools) throws ServerArchipelException;

	/**
	 * Overload that returns a web DTO instead of an ID. Interface members without a modifier are
	 * still implicitly public and abstract.
	 */
	DTOUniqueResidentialItemWeb existsUniqueResidentialItemForIDcode(Transaction t, String idCode, long customerID, boolean seqOne)
			throws ServerArchipelException;

	/**
	 * Secondary-code variant that returns a web DTO and takes no plant check.
	 */
	DTOUniqueResidentialItemWeb existsSecondaryUniqueResidentialItemForIDcode(Transaction t, String idCode, long customerID) throws ServerArchipelException;

	/**
	 * Plant-scoped lookup. seqOne lets only items with sequence number 1 match.
	 */
	DTOUniqueResidentialItemWeb existsUniqueResidentialItemForIDcodeAndPlant(Transaction t, String idCode, long plantID, boolean seqOne)
			throws ServerArchipelException;

	/**
	 * Plant-scoped lookup by secondary code. Unlike the primary-code variant, it has no inactive
	 * flag.
	 */
	DTOUniqueResidentialItemWeb existsSecondaryUniqueResidentialItemForIDcodeAndPlant(Transaction t, String idCode, long plantID)
			throws ServerArchipelException;

	/**
	 * Loads one item as a web DTO, scoped to the given customer.
	 */
	DTOUniqueResidentialItemWeb loadUniqueResidentialItemForWeb(Transaction t, long uniqueItemResidentialID, long languageID)
			throws ServerArchipelException;

	/**
	 * Barcode lookup for one customer that returns SI application DTOs.
	 */
	List<SIUniqueResidentialItemDTO> retrieveUniqueResItemsForSIApp(Transaction t, long webUserID, String lastChars) throws ServerArchipelException;

	/**
	 * outscan tells whether the reserve boxes are checked for outscan.
	 */
	List<DTOCustomerSpecialScansOnBatch> getAllResidentialSpecialScansForBatch(Transaction t, long batchID, boolean outscan)
			throws ServerArchipelException;

	/**
	 * Existence check matching getAllResidentialSpecialScansForBatch, for when only a yes/no
	 * answer is needed.
	 */
	public boolean existsResidentialSpecialScansForBatch(Transaction t, long batchID) throws ServerArchipelException;

}
