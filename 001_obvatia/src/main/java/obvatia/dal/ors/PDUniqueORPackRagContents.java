/*
 * Gives the PersistenceDelegate base the load and delete SQL for UNIQUEORPACKRAGCONTENTS and reads
 * a row into a plain PersistentObject. Only LOAD and REMOVE are set here, and a row carries
 * nothing but its key, its user and its time.
 */
package obvatia.dal.ors;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import obvatia.bl.PersistentObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

import org.springframework.stereotype.Repository;

/**
 * Persistence of the ragged items in a content line of an OR pack (table UNIQUEORPACKRAGCONTENTS).
 */
@Repository
public class PDUniqueORPackRagContents extends PersistenceDelegate<PersistentObject> implements IPDUniqueORPackRagContents {

	public PDUniqueORPackRagContents() {
		TABLENAME = "UNIQUEORPACKRAGCONTENTS";
		TABLENAME_ID = "UNIQUEORPACKRAGCONTENTS_ID";
		LOAD = "select UNIQUEORPACKRAGCONTENTS_ID, SYSTEMUSER_ID, TIMESTAMP from UNIQUEORPACKRAGCONTENTS where UNIQUEORPACKRAGCONTENTS_ID = ?";
		REMOVE = "delete from UNIQUEORPACKRAGCONTENTS where UNIQUEORPACKRAGCONTENTS_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PersistentObject obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 repeats the key already on obj, so reading starts at column 2; no row
			// raises NO_DATA_FOUND.
			obj.setSystemUserID(rs.getLong(2));
			obj.setTimestamp(rs.getTimestamp(3));
		} finally {
			DbUtils.close(rs);
		}
	}
}
