/*
 * Loads sorting definitions from SORTINGDEFINITION. The constructor sets the table name, key
 * column, load and delete statements, and loadInfo fills in only the audit fields: system user ID
 * and timestamp.
 */
package obvatia.dal.garment;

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
 * Persistence of the sorting definitions (table SORTINGDEFINITION).
 */
@Repository
public final class PDSortingDefinition extends PersistenceDelegate<PersistentObject> implements IPDSortingDefinition {

	public PDSortingDefinition() {
		TABLENAME = "SORTINGDEFINITION";
		TABLENAME_ID = "SORTINGDEFINITION_ID";
		LOAD = "select SORTINGDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP from SORTINGDEFINITION where SORTINGDEFINITION_ID = ?";
		REMOVE = "delete from SORTINGDEFINITION where SORTINGDEFINITION_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PersistentObject obj) throws Exception {
		// The select reads the ID in column 1, the user ID in column 2 and the timestamp in column
		// 3. When no row matches, an SQLException with NO_DATA_FOUND as its vendor code is thrown.
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			obj.setSystemUserID(rs.getLong(2));
			obj.setTimestamp(rs.getTimestamp(3));
		} finally {
			DbUtils.close(rs);
		}
	}
}
