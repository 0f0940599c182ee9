package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.ReasonCodeDialogs;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence of reason code dialogs.
 */
public interface IPDReasonCodeDialogs extends IPersistenceDelegate<ReasonCodeDialogs> {

	long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception;

	String getDBColumnByProperty(String property);
}
