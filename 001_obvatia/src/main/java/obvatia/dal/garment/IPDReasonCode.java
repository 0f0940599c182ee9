/*
 * Declares ReasonCode persistence. It covers lookups of the reason code used by particular
 * processes: delivery notes, labeling, garments, SDO push, web services, stock replenishment and
 * PDA. It also has list queries for combos and web screens, bulk flag updates and a JDBC-level
 * create-or-store. Many lookups take only the caller's Transaction, so which code comes back is
 * decided inside the query, not by the caller.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of reason code.
 */
public interface IPDReasonCode extends IPersistenceDelegate<ReasonCode> {

	/**
	 * Returns a raw ArrayList built from the Transaction alone, so callers cast the elements.
	 */
	ArrayList getCollectionForPLPCPerReasonCode(Transaction trans) throws ServerArchipelException;

	/**
	 * Takes a language ID and two flags and returns a typed ReasonCode list.
	 */
	ArrayList<ReasonCode> getGarmReasonCodesForWEB(Transaction trans, long languageID, boolean sales, boolean replacement) throws ServerArchipelException;

	/**
	 * Works on a caller-supplied Connection and PreparedStatement and throws plain Exception;
	 * createOperation picks the create or the store path.
	 */
	long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception;

	String getDBColumnByProperty(String property);

	ReasonCode getReasonCodeForIssueFromDeliveryNote(Transaction trans, long packingNoteLineId) throws ServerArchipelException;

	ReasonCode getReasonCodeForDeliveryNote(Transaction trans) throws ServerArchipelException;

	ArrayList getReasonGroupsForCombo(Transaction trans) throws ServerArchipelException;

	ReasonCode getReasonCodeForImportShuttleProcess(Transaction trans) throws ServerArchipelException;

	ReasonCode getReasonCodeForCode(Transaction trans, String code) throws ServerArchipelException;

	ReasonCode getReasonCodeForCancelORPacksForDN(Transaction trans, boolean loadInfo) throws ServerArchipelException;

	/**
	 * Pairs with getDefaultReasonForLabeling below, which returns the stored default as a long ID
	 * rather than a ReasonCode.
	 */
	void updateDefaultReasonForLabeling(Transaction trans, ReasonCode rc) throws ServerArchipelException;

	long getDefaultReasonForLabeling(Transaction trans) throws ServerArchipelException;

	long getDefaultReasonForGarment(Transaction trans) throws ServerArchipelException;

	long getDefaultReasonForSDOPush(Transaction trans) throws ServerArchipelException;

	/**
	 * Looks up by code string and an int inventoryTrigger; getReasonCodeForCode takes the code
	 * string only.
	 */
	ReasonCode getReasonCodeForWebService(Transaction trans, String code, int inventoryTrigger) throws ServerArchipelException;

	ReasonCode getFixedDeliveryAdjustCircRC(Transaction trans) throws ServerArchipelException;

	ArrayList<ReasonCode> getReasonCodesForWebMoveToEmployment(Transaction trans, long langID) throws ServerArchipelException;

	ReasonCode getFirstReasonCodeForORS(Transaction trans) throws ServerArchipelException;

	ReasonCode getReasonCodeAndDesc(Transaction trans, long reasonCodeID) throws ServerArchipelException;

	/**
	 * Declared to throw SQLException rather than ServerArchipelException, so callers need a
	 * separate catch for it.
	 */
	long getReasonCodeIDForPrintLabels(Transaction trans) throws SQLException;

	long getReasonCodeIDForStockReplenishment(Transaction trans) throws ServerArchipelException;

	/**
	 * Takes no ID or filter, so the rows it changes are chosen inside the update;
	 * updateReasonsAdjustReturnedToN has the same shape.
	 */
	void updateReasonsAdjustLossToN(Transaction trans) throws ServerArchipelException;

	void updateReasonsAdjustReturnedToN(Transaction trans) throws ServerArchipelException;

	List<ReasonCode> getAllReasonCodesForPDA(Transaction trans) throws ServerArchipelException;

}
