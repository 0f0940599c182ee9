/*
 * Declares persistence for ProductListPerDistributionPoint rows, adding sequence handling, row
 * swaps, inventory and LA DTO queries to IPersistenceDelegate. Most methods take the caller's
 * Transaction, but getMaxSequenceForDistributionPoint and swapRows also have overloads without
 * one, so they can be called outside a caller transaction. Lists returned as raw ArrayList leave
 * their element type to the implementation, while the LA DTO methods use typed lists.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.la.LACountTransactionDTO;
import obvatia.dto.la.LAProductSeqChangesTransactionDTO;
import obvatia.dto.la.LAProductsPerDistributionPointDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDProductListPerDistributionPoint extends IPersistenceDelegate<ProductListPerDistributionPoint>
{
	// generated members
	public void changeCountSequenceForDistribPoint(Transaction trans, ArrayList<LAProductSeqChangesTransactionDTO> productParams, int value, boolean flag) throws ServerArchipelException;

	public void changeCountSequenceForDistribPoint(Transaction trans, long consumptionPointID, int value, int value2) throws ServerArchipelException;

	/**
	 * Takes eleven values after the Transaction, nine of them long ids told apart only by
	 * position, so swapping two ids compiles silently and still selects the wrong rows.
	 */
	public ArrayList changeFinishingMethod(Transaction trans, long dipID, long id, long id2, long id3, long id4, String str, long id5, long id6, long id7, long id8) throws ServerArchipelException;

	public boolean existsProductListPerDistributionPoint(Transaction trans, long productID, long sdID, long distributionPointID) throws ServerArchipelException;

	public ArrayList getAllPLPDP(Transaction trans, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	public ProductListPerDistributionPoint getLastPLPDP(Transaction trans, long customerID, long productID, long sizeDefID, long finMethID) throws ServerArchipelException;

	/**
	 * Overloaded with the next method, which takes no Transaction; both return a primitive int, so
	 * an empty distribution point cannot be shown as null.
	 */
	public int getMaxSequenceForDistributionPoint(Transaction trans, long id) throws ServerArchipelException;

	public int getMaxSequenceForDistributionPoint(long distributionpoint_id) throws ServerArchipelException;

	public int getNoOfDependentSDL(Transaction trans, long plpdpID) throws ServerArchipelException;

	/**
	 * The four long ids and the int are distinguished only by position in the call.
	 */
	public int getNormStockAmount(Transaction trans, long id, long id2, long id3, long id4, int value) throws ServerArchipelException;

	public ProductListPerDistributionPoint getPLPD(Transaction trans, long id, long productID, long id2, long id3) throws ServerArchipelException;

	/**
	 * Combines SelectionCriteria with a separate distribPointID, so the distribution point is
	 * fixed by the caller, not inside the criteria.
	 */
	public ArrayList getPLPDCollectionForInventoryTab(Transaction trans, SelectionCriteria sc, long distribPointID) throws ServerArchipelException;

	/**
	 * Returns a primitive long id, so a missing row cannot be reported as null.
	 */
	public long getPLPDPID(Transaction trans, long distribPointID, long productID, long sizeID, long finMethID) throws ServerArchipelException;

	public ProductListPerDistributionPoint getProductListPerDistributionPointForInventory(Transaction trans, long plpdID) throws ServerArchipelException;

	/**
	 * Returns a typed ArrayList of LAProductsPerDistributionPointDTO, unlike the raw lists
	 * elsewhere in this interface.
	 */
	public ArrayList<LAProductsPerDistributionPointDTO> getProductsPerDistributionPointLA(Transaction trans, long customerID) throws ServerArchipelException;

	public int getSeqPLPDP_PDA(Transaction trans, long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	public void loadSumOfOnSiteQty(Transaction trans, LACountTransactionDTO ct) throws ServerArchipelException;

	/**
	 * Returns void, so it is called for its effect on the passed Transaction, not for data.
	 */
	public void selectWithLockCountSequenceForDistribPoint(Transaction trans, long consumptionPointID) throws ServerArchipelException;

	/**
	 * Overloaded with the next method: this one takes a Transaction and a webUserId and returns
	 * nothing, while the other takes neither and returns a POUpdateInfo.
	 */
	public void swapRows(Transaction trans, long plpdpId1, long plpdpId2, long webUserId) throws ServerArchipelException;

	public POUpdateInfo swapRows(long plpdpID1, long plpdpID2) throws ServerArchipelException;

	public void updatePLPDForPlannedData(Transaction trans, long objID) throws ServerArchipelException;

	/** The number of products of the consumption point (of the replenishment schedule, any with -999) not allocated for the delivery date. */
	public int getNoOfProductsNotAllocated(Transaction trans, java.util.Date deliveryDate, long consumptionPointID, long replenishmentScheduleID) throws ServerArchipelException;
}
