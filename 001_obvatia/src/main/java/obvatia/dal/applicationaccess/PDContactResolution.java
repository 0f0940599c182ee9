/*
 * Maps ContactResolution objects to rows of CONTACTRESOLUTION, binding and reading by position in
 * the order of the SQL strings set in the constructor. It follows the same pattern as the contact
 * cause delegate, but without a description column. The default flag is stored as "Y" or "N", and
 * each write records the system user and the current time.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ContactResolution;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

/**
 * Resolutions of contacts.
 */
@Repository
public class PDContactResolution extends PersistenceDelegate<ContactResolution> implements IPDContactResolution {

	public PDContactResolution() {
		// getParams(5) gives the five placeholders: the key plus four data columns.
		CREATE = "insert into CONTACTRESOLUTION (CONTACTRESOLUTION_ID, CODE, DEFAULTRESOLUTION, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		LOAD = "select CODE, DEFAULTRESOLUTION, SYSTEMUSER_ID, TIMESTAMP from CONTACTRESOLUTION where CONTACTRESOLUTION_ID = ? ";
		STORE = "update CONTACTRESOLUTION set CODE = ?, DEFAULTRESOLUTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTACTRESOLUTION_ID = ? ";
		REMOVE = "delete from CONTACTRESOLUTION where CONTACTRESOLUTION_ID = ? ";
		TABLENAME = "CONTACTRESOLUTION";
		TABLENAME_ID = "CONTACTRESOLUTION_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, ContactResolution obj, long sysUserID) throws Exception {
		int idx = 1;
		// A fresh key is drawn for every insert and is set on the object only after the statement
		// has executed.
		long id = getTableNextID(con, "CONTACTRESOLUTION");
		stmt.setLong(idx++, id);
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.isDefaultResolution() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, ContactResolution obj, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.isDefaultResolution() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// The key goes into the sixth position, not the first, because STORE names it in the where
		// clause after the four set columns.
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		// When no row has the key, the update touches nothing and the NO_DATA_FOUND SQLException
		// is raised.
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, ContactResolution obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			obj.setCode(rs.getString(idx++));
			// Only the exact text "Y" reads as true; "N", other text and NULL all read as false.
			obj.setDefaultResolution("Y".equals(rs.getString(idx++)));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			// The result set is closed even when the missing-row exception leaves the try block.
			DbUtils.close(rs);
		}
	}

}
