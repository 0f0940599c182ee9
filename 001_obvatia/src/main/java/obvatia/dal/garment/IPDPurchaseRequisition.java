/*
 * Declares PurchaseRequisition persistence: criteria queries for listing, building and reading
 * requisitions, a JDBC-level create-or-store, and a single-field quantity update. The build
 * methods take a legal-entity stock room ID plus criteria; the getExisting methods take criteria
 * alone. Each comes in a WOL and a WOL emblem variant. Everything else runs inside the caller's
 * Transaction, while createOrStore uses a caller-supplied Connection and PreparedStatement.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.garment.BackOrderExecutionWOL;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of purchase requisition.
 */
public interface IPDPurchaseRequisition extends IPersistenceDelegate<PurchaseRequisition> {

	ArrayList<PurchaseRequisition> getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Unlike the other methods, it takes a raw Connection and PreparedStatement owned by the
	 * caller and throws plain Exception; createOperation picks the create or the store path.
	 */
	long createOrStore(Connection conn, PreparedStatement stmt, PurchaseRequisition purchaserequisition, long sysUserID, boolean createOperation) throws Exception;

	/**
	 * The legalEntityStockRoomID argument scopes the build, while the criteria narrow it further;
	 * the emblem variant below takes the same arguments.
	 */
	ArrayList<PurchaseRequisition> buildWOLPurchaseRequisitions(Transaction trans, long legalEntityStockRoomID, SelectionCriteria sc) throws ServerArchipelException;

	ArrayList<PurchaseRequisition> buildWOLEmblemPurchaseRequisitions(Transaction trans, long legalEntityStockRoomID, SelectionCriteria sc) throws ServerArchipelException;

	String getDBColumnByProperty(String property);

	ArrayList<PurchaseRequisition> getAllPurchaseRequisitions(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	/** The purchase requisitions of the stock room (and supplier) summed per ordering terms of the level (DTOSupplierOrderingTerm rows). */
	ArrayList getAggregatedPurchaseRequisitions(Transaction trans, long stockRoomID, long supplierID, int level) throws ServerArchipelException;

	ArrayList<PurchaseRequisition> getExistingPurchaseRequisitionsWOL(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	ArrayList<PurchaseRequisition> getExistingPurchaseRequisitionsWOLEmblem(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Loads one requisition by ID; getBackOrderLinesForPurchaseRequisition takes the same ID and
	 * returns a BackOrderExecutionWOL for it.
	 */
	PurchaseRequisition getDetailedPurchaseRequisition(Transaction trans, long purchaseRequisitionID) throws ServerArchipelException;

	BackOrderExecutionWOL getBackOrderLinesForPurchaseRequisition(Transaction trans, long purchaseRequisitionID) throws ServerArchipelException;

	List<PurchaseRequisition> getAllPurchaseRequisitionsForLinkToReplenishmentPO(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Takes the new quantity and the requisition ID directly, so no PurchaseRequisition object is
	 * needed for the update.
	 */
	void updateQuantityRequested(Transaction trans, long purchaseRequisitionID, int qtyRequested) throws ServerArchipelException;

}
