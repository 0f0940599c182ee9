/*
 * Persistence contract for NonUniqueItem. Its method names mirror the replaced, substitute and COG
 * flag updates of IPDUniqueItemFlag, but here they work on wearer inventories and quantities.
 * Lists travel as raw ArrayLists whose element type the signatures do not fix; the one typed list
 * holds the cost price lists of the internal value run. Every call runs in the caller's
 * Transaction and fails with ServerArchipelException.
 */
package obvatia.dal.scan;

import java.io.OutputStreamWriter;
import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.CostPriceListPerPlant;
import obvatia.bl.scan.InternalValueCalculationProcess;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.ScanProcedures;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDNonUniqueItem extends IPersistenceDelegate<NonUniqueItem>
{
	ArrayList getUsedSequencesWI(Transaction trans, long wearerInventoryID) throws ServerArchipelException;

	ArrayList getNonUniqueItemsToRag(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * The replaced and substitute updates take work order and line IDs with a quantity and return
	 * an int. The replaced form takes the line ID before the work order ID, while
	 * activateNonUniqueItemFlagForSubstitute takes the work order ID first, so the arguments are
	 * easy to swap.
	 */
	int updateNonUniqueItemFlagWhenReplaced(Transaction trans, long replacementWorkOrderLineID, long replacementWorkOrderID, int quantity) throws ServerArchipelException;

	int activateNonUniqueItemFlagForSubstitute(Transaction trans, long substituteWorkOrderID, long substituteWorkOrderLineID, int quantity) throws ServerArchipelException;

	int updateNonUniqueItemFlagWhenSubstitute(Transaction trans, long workOrderLineID, int quantity) throws ServerArchipelException;

	/**
	 * Three ragInBatch overloads. The two list forms take a raw list of wearer inventories and
	 * return nothing; the longer one adds an onlyReplacedItems switch and an invoice date. The
	 * single WearerInventory form also takes ScanProcedures and returns an int.
	 */
	void ragInBatch(Transaction trans, ArrayList wiList, ReasonCode adjustmentReason, RagReason ragReason) throws ServerArchipelException;

	void ragInBatch(Transaction trans, ArrayList wiList, ReasonCode adjustmentReason, RagReason ragReason, boolean onlyReplacedItems, Date invoiceDate) throws ServerArchipelException;

	int ragInBatch(Transaction trans, WearerInventory wInv, ReasonCode adjustmentReason, RagReason ragReason, ScanProcedures scanProcedures) throws ServerArchipelException;

	void updateNonUniqueItemFlagWhenMakeCOG(Transaction trans, ArrayList wiList, long flagID, Date invoiceDate) throws ServerArchipelException;

	/**
	 * The second overload adds removeFlag. Both identify the wearer inventory by ID and take the
	 * flag, the reason code and the flag date as IDs and a date.
	 */
	void updateNonUniqueItemFlagWhenUpdWearerInv(Transaction trans, long flagID, long reasoncodeID, Date flagDate, long wearerInvID) throws ServerArchipelException;

	void updateNonUniqueItemFlagWhenUpdWearerInv(Transaction trans, long flagID, long reasoncodeID, Date flagDate, long wearerInvID, boolean removeFlag) throws ServerArchipelException;

	ArrayList getAllNonUniqueItemsPerWearerInv(Transaction trans, long wInvID, boolean lock) throws ServerArchipelException;

	/**
	 * The charged-for-loss family differs in its lists. updateChargedForLoss takes both the wearer
	 * inventories and their replacements, the DecreaseInv form takes only replacements, and the
	 * ToNo form takes only wearer inventories. All of them carry an invoice date.
	 */
	void updateChargedForLoss(Transaction trans, ArrayList wearerInventories, ArrayList wearerInventoriesReplacement, Date invoiceDate) throws ServerArchipelException;

	void updateChargedForLossDecreaseInv(Transaction trans, ArrayList wearerInventoriesReplacement, Date invoiceDate) throws ServerArchipelException;

	void updateChargedForLossToNo(Transaction trans, ArrayList wearerInventories, Date invoiceDate) throws ServerArchipelException;

	boolean existsAutomaticFlagForNonUnique(Transaction trans, int automaticFlag, long nonUniqueItem_ID) throws ServerArchipelException;

	/**
	 * waitForLock is passed as a String, not as a number or a boolean.
	 */
	POUpdateInfo lockAndGetUpdateInfo(Transaction trans, NonUniqueItem obj, String waitForLock) throws ServerArchipelException;

	/**
	 * Unlike the other methods, this one takes an OutputStreamWriter for the processing log before
	 * the Transaction. It also takes a typed list of CostPriceListPerPlant and the
	 * InternalValueCalculationProcess for one plant ID.
	 */
	public void processAllNonUniqueItemsForInternalValue(OutputStreamWriter logProcessing, Transaction trans, long plantID, ArrayList<CostPriceListPerPlant> priceLists, InternalValueCalculationProcess internalValueCalculationProcess) throws ServerArchipelException;
}
