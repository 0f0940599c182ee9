package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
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

	long createOrStore(Connection conn, PreparedStatement stmt, PurchaseRequisition purchaserequisition, long sysUserID, boolean createOperation) throws Exception;

	String getDBColumnByProperty(String property);

	BackOrderExecutionWOL getBackOrderLinesForPurchaseRequisition(Transaction trans, long purchaseRequisitionID) throws ServerArchipelException;

	void buildWOLEmblemPurchaseRequisitions(Transaction trans, long id, SelectionCriteria sc) throws ServerArchipelException;

	void buildWOLPurchaseRequisitions(Transaction trans, long id, SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getAllPurchaseRequisitions(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	PurchaseRequisition getDetailedPurchaseRequisition(Transaction trans, long id) throws ServerArchipelException;

	ArrayList getExistingPurchaseRequisitionsWOL(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getExistingPurchaseRequisitionsWOLEmblem(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	void updateQuantityRequested(Transaction trans, long id, int value) throws ServerArchipelException;
}
