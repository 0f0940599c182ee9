/*
 * Declares SDOrderLineDetail persistence: listing by criteria, a JDBC-level create-or-store, and
 * creation of a detail line from a PurchaseOrderLineDetail for the given wolID.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import obvatia.bl.garment.PurchaseOrderLineDetail;
import obvatia.bl.garment.SDOrderLineDetail;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of sdorder line detail.
 */
public interface IPDSDOrderLineDetail extends IPersistenceDelegate<SDOrderLineDetail> {

	ArrayList<SDOrderLineDetail> getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * The caller owns con and stmt; createOperation picks the create or the store path, and plain
	 * Exception is thrown.
	 */
	long createOrStore(Connection con, PreparedStatement stmt, SDOrderLineDetail po, long sysUserID, boolean createOperation) throws Exception;

	/**
	 * Returns the created SDOrderLineDetail, built from pold and wolID inside the caller's
	 * Transaction.
	 */
	SDOrderLineDetail createSDOrderLineForPOLineDetail(Transaction trans, long wolID, PurchaseOrderLineDetail pold) throws ServerArchipelException;

}
