/*
 * Declares persistence for PurchaseRequest: listing and deleting by SelectionCriteria, and a
 * lookup that returns the long ID for a given request. It also has a lower-level create-or-store
 * step that works on a caller-supplied JDBC Connection and PreparedStatement instead of a
 * Transaction.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.PurchaseRequest;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of purchase request.
 */
public interface IPDPurchaseRequest extends IPersistenceDelegate<PurchaseRequest> {

	ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * The caller owns conn and stmt; createOperation picks the create or the store path, and plain
	 * Exception is thrown, so callers must catch broadly.
	 */
	long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception;

	String getDBColumnByProperty(String property);

	/**
	 * Deletes whatever rows the criteria select, so empty or broad criteria widen the deletion.
	 */
	void deleteRecords(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	long getUnique(Transaction trans, PurchaseRequest po) throws ServerArchipelException;

	void setLockAndGetUpdateInfo(boolean notNull);

}
