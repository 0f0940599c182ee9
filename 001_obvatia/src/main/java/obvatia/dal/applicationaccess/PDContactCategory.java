/*
 * Persists contact categories. create takes the next ID of CONTACTCATEGORY, store updates by ID
 * and checks that a row matched, and loadInfo fills the description, code, default flag and audit
 * columns. Each hook binds or reads in the column order of the statement the constructor gives it.
 * The default flag is kept as "Y" or "N" text in both directions.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ContactCategory;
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
 * Categories of contacts.
 */
@Repository
public class PDContactCategory extends PersistenceDelegate<ContactCategory> implements IPDContactCategory {

	public PDContactCategory() {
		CREATE = "insert into CONTACTCATEGORY (CONTACTCATEGORY_ID, DESCRIPTION, CODE, DEFAULTCONTACTCATEGORY, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		LOAD = "select DESCRIPTION, CODE, DEFAULTCONTACTCATEGORY, SYSTEMUSER_ID, TIMESTAMP from CONTACTCATEGORY where CONTACTCATEGORY_ID = ? ";
		STORE = "update CONTACTCATEGORY set DESCRIPTION = ?, CODE = ?, DEFAULTCONTACTCATEGORY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTACTCATEGORY_ID = ? ";
		REMOVE = "delete from CONTACTCATEGORY where CONTACTCATEGORY_ID = ? ";
		TABLENAME = "CONTACTCATEGORY";
		TABLENAME_ID = "CONTACTCATEGORY_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, ContactCategory obj, long sysUserID) throws Exception {
		int idx = 1;
		// The ID is taken before binding but put on the object only after the insert ran, so a
		// failed insert leaves the object's ID as it was.
		long id = getTableNextID(con, "CONTACTCATEGORY");
		stmt.setLong(idx++, id);
		stmt.setString(idx++, obj.getDescription());
		stmt.setString(idx++, obj.getCode());
		// Written as "Y" or "N"; loadInfo reads anything other than "Y", NULL included, as false.
		stmt.setString(idx++, obj.isDefaultContactCategory() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, ContactCategory obj, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setString(idx++, obj.getDescription());
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.isDefaultContactCategory() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// The key comes last, after the five set columns, matching the update's where clause.
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		// A category that is not stored is reported as a NO_DATA_FOUND SQLException.
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, ContactCategory obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// The select leaves out the ID, so the object keeps the ID it was loaded by, and the
			// columns are read in LOAD's order.
			int idx = 1;
			obj.setDescription(rs.getString(idx++));
			obj.setCode(rs.getString(idx++));
			obj.setDefaultContactCategory("Y".equals(rs.getString(idx++)));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

}
