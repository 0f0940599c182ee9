/*
 * Persistence contract for UniqueItemFlag as a child delegate (IPDPOChild) whose rows hang under a
 * parent ID. Most methods change flags in bulk for one workflow step: replacement, substitution,
 * COG, PLPC, treatment types or wearer inventory. They name their targets by IDs, take the
 * caller's Transaction and throw ServerArchipelException. The exceptions are the statement-level
 * create and store and the filter-driven count and put pair.
 */
package obvatia.dal.scan;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.garment.Flag;
import obvatia.bl.scan.RepairPointerInfo;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemsSelectFilter;
import obvatia.callback.CallbackObject;
import obvatia.dal.IPDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDUniqueItemFlag extends IPDPOChild<UniqueItemFlag>
{
	ArrayList<UniqueItemFlag> loadAll(Transaction trans, long parentID, boolean justActive) throws ServerArchipelException;

	String getFreeTextRepairFlag(Transaction trans, long uniqueItemId) throws ServerArchipelException;

	/**
	 * create and store run on a PreparedStatement the caller prepared and take the parent ID and
	 * the system user. They let SQLException through instead of ServerArchipelException, and
	 * create returns a long.
	 */
	long create(PreparedStatement stmtCreate, long parentID, UniqueItemFlag po, long sysUserID) throws SQLException;

	void store(PreparedStatement stmtStore, long parentID, UniqueItemFlag po, long sysUserID) throws SQLException;

	/**
	 * The count and put methods share one argument list: the put-or-remove switch, Flag, remark,
	 * date and a UniqueItemsSelectFilter. Unlike the rest, they take the Transaction last and
	 * declare plain Exception; putUniqueItemsFlag also takes a CallbackObject.
	 */
	long getCountForUniqueItemsFlag(boolean bPutFlag, Flag flag, String flagRemark, Date flagDate, UniqueItemsSelectFilter filter, Transaction trans) throws Exception;

	void putUniqueItemsFlag(CallbackObject pl, boolean bPutFlag, Flag flag, String flagRemark, Date flagDate, UniqueItemsSelectFilter filter, Transaction trans) throws Exception;

	/**
	 * Three overloads of updateUniqueItemFlagWhenReplaced, each returning an int. The second adds
	 * inscan. The widest adds a java.sql.Connection alongside the Transaction, the rent start
	 * settings (startRentFrom, startRentDate, the not-at-generation switch) and whether to remove
	 * the unique item flag before replacement.
	 */
	int updateUniqueItemFlagWhenReplaced(Transaction trans, long replacementWorkOrderLineID, long replacementWorkOrderID, int quantity) throws ServerArchipelException;

	int updateUniqueItemFlagWhenReplaced(Transaction trans, long replacementWorkOrderLineID, long replacementWorkOrderID, int quantity, boolean inscan) throws ServerArchipelException;

	int updateUniqueItemFlagWhenReplaced(Transaction trans, Connection con, long replacementWorkOrderLineID, long replacementWorkOrderID, int quantity, boolean inscan, int startRentFrom, Date startRentDate, boolean detStartRentNotAtMomentOfGenerationWO, boolean removeUniqueItemFlagBeforeReplacement) throws ServerArchipelException;

	void removeUniqueItemFlagWhenReplaced(Transaction trans, long issuedByWorkOrderID, long workOrderLineID, int quantity, boolean cancelWO) throws ServerArchipelException;

	List<UniqueItemFlag> loadAllForWEB(Transaction trans, long uiID, long languageID) throws ServerArchipelException;

	UniqueItemFlag getUniqueItemFlag(Transaction trans, long uniqueItemID, long flagID) throws ServerArchipelException;

	UniqueItemFlag getUniqueItemFlag(Transaction trans, long uniqueItemID, long flagID, boolean loadInfo) throws ServerArchipelException;

	int activateUniqueItemFlagForSubstitute(Transaction trans, long substituteWorkOrderID, long substituteWorkOrderLineID, int quantity) throws ServerArchipelException;

	int updateUniqueItemFlagWhenSubstitute(Transaction trans, long workOrderLineID, int quantity) throws ServerArchipelException;

	/**
	 * Both creation methods take a flag ID and an invoice date. The COG form works from a raw
	 * wearer inventory list, the replaced-items form from one loss charge invoice line ID.
	 */
	void createUniqueItemFlagWhenMakeCOG(Transaction trans, ArrayList wiList, long flagID, Date invoiceDate) throws ServerArchipelException;

	void remove(Transaction trans, long uniqueItemID, long uifID) throws ServerArchipelException;

	void createUniqueItemFlagWhenForReplacedItems(Transaction trans, long lossChargeInvoiceLineID, long flagID, Date invoiceDate) throws ServerArchipelException;

	void updateUniqueItemFlagReplacementOnDeliveryNoteProcessing(Transaction trans, long packingNoteID, Date deliveryDate) throws ServerArchipelException;

	/**
	 * The PLPC pair is keyed by customer, product, finishing method and size definition IDs, and
	 * the pair below it by customer alone. In each pair only the creation takes a flag start date.
	 */
	void createOrUpdateUniqueItemFlagForPLPC(Transaction trans, long customer_ID, long prodID, long fmID, long sdID, Date flagStartDate) throws ServerArchipelException;

	void removeUniqueItemFlagForPLPC(Transaction trans, long customer_ID, long prodID, long fmID, long sdID) throws ServerArchipelException;

	void createOrUpdateUniqueItemFlag(Transaction trans, long customer_ID, Date flagStartDate) throws ServerArchipelException;

	void removeUniqueItemFlag(Transaction trans, long customer_ID) throws ServerArchipelException;

	void removeUniqueItemFlagForFlag(Transaction trans, long uniqueItemId, long flagId) throws ServerArchipelException;

	/**
	 * getAllTreatmentTypesForUniqueItem returns a raw list. removeForTreatmentTypeIDs takes such a
	 * raw list of treatment type IDs for the same unique item.
	 */
	ArrayList getAllTreatmentTypesForUniqueItem(Transaction trans, long uniqueItemID) throws ServerArchipelException;

	void removeForTreatmentTypeIDs(Transaction trans, long uniqueItemID, ArrayList toBeRemoved) throws ServerArchipelException;

	void deleteUPUCRemovableFlags(Transaction trans, long uniqueItemID) throws ServerArchipelException;

	String getFreeTextReplacementFlagFutureDate(Transaction trans, long uiID) throws ServerArchipelException;

	ArrayList<RepairPointerInfo> getAllRepairPointers(Transaction trans, SelectionCriteria selections) throws ServerArchipelException;

	boolean existsAutomaticFlagForUnique(Transaction trans, int automaticFlag, long uniqueItem_ID) throws ServerArchipelException;

	void removeUniqueItemFlagsForWearerInv(Transaction trans, long wearerInventoryId, long flagId) throws ServerArchipelException;

	void addUniqueItemFlagRA(Transaction trans, long uniqueItem_ID, long flagID, Date startDate, String freeTextItem) throws ServerArchipelException;

	String getStartDateForUniqueItemAutomaticFlag(Transaction transaction, int automaticFlagID, long uniqueItemID) throws ServerArchipelException;
}
