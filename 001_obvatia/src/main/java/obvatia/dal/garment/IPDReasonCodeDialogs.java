/*
 * Declares persistence for ReasonCodeDialogs: a JDBC-level create-or-store, a property-to-column
 * mapping, and two operations keyed by reason code ID that run inside the caller's Transaction.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.ReasonCodeDialogs;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of reason code dialogs.
 */
public interface IPDReasonCodeDialogs extends IPersistenceDelegate<ReasonCodeDialogs> {

	/**
	 * The caller owns conn and stmt; createOperation picks the create or the store path, and plain
	 * Exception is thrown.
	 */
	long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception;

	String getDBColumnByProperty(String property);

	/**
	 * Returns nothing; its effect is on the stored dialog rows for reasonCodeID.
	 */
	void fillDialogsPerReasonCodeTable(Transaction trans, long reasonCodeID) throws ServerArchipelException;

	/**
	 * Returns a typed list of ReasonCodeDialogs for the given reason code ID.
	 */
	ArrayList<ReasonCodeDialogs> getDialogsForNewReasonCode(Transaction trans, long reasonCodeID) throws ServerArchipelException;

}
