/*
 * Maps LTXSortingMethod objects to LTXSORTINGMETHOD rows. The constructor sets the four SQL texts,
 * and create, store and loadInfo bind parameters on the prepared statement they receive in the
 * placeholder order of those texts. create takes a new key from getTableNextID before inserting,
 * while store and loadInfo fail with NO_DATA_FOUND when no row has the object's ID.
 * getDBColumnByProperty translates property names to column names.
 */
package obvatia.dal.pwb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import obvatia.bl.pwb.LTXSortingMethod;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

import org.springframework.stereotype.Repository;

/**
 * The sorting methods of the LTX sorter (LTXSORTINGMETHOD): code, description and sort type; the
 * customer's residential settings refer to one (LTXSORTINGMETHOD_ID).
 */
@Repository
public class PDLTXSortingMethod extends PersistenceDelegate<LTXSortingMethod> implements IPDLTXSortingMethod {

	public PDLTXSortingMethod() {
		TABLENAME = "LTXSORTINGMETHOD";
		TABLENAME_ID = "LTXSORTINGMETHOD_ID";
		LOAD = "select CODE, DESCRIPTION, SORTTYPE from LTXSORTINGMETHOD where LTXSORTINGMETHOD_ID = ?";
		CREATE = "insert into LTXSORTINGMETHOD (LTXSORTINGMETHOD_ID, CODE, DESCRIPTION, SORTTYPE) values (" + getParams(4) + ")";
		STORE = "update LTXSORTINGMETHOD set CODE = ?, DESCRIPTION = ?, SORTTYPE = ? where LTXSORTINGMETHOD_ID = ?";
		REMOVE = "delete from LTXSORTINGMETHOD where LTXSORTINGMETHOD_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, LTXSortingMethod obj, long sysUserID) throws Exception {
		// The key comes from getTableNextID and is returned to the caller; create does not set it
		// on obj itself.
		long id = getTableNextID(conn, TABLENAME);
		stmt.setLong(1, id);
		stmt.setString(2, obj.getCode());
		stmt.setString(3, obj.getDescription());
		stmt.setInt(4, obj.getSortType());
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, LTXSortingMethod obj, long sysUserID) throws Exception {
		stmt.setString(1, obj.getCode());
		stmt.setString(2, obj.getDescription());
		stmt.setInt(3, obj.getSortType());
		// The ID is bound last because it is the WHERE parameter that follows the three SET
		// columns.
		stmt.setLong(4, obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, LTXSortingMethod obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			obj.setCode(rs.getString(1));
			obj.setDescription(rs.getString(2));
			obj.setSortType(rs.getInt(3));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Matching is case-insensitive, so "SortType" and "sorttype" both give SORTTYPE; any other
		// name, such as "description", is returned unchanged and used as the column name.
		String p = property.toLowerCase();
		if (p.equals("sorttype"))
			return "SORTTYPE";
		if (p.equals("code"))
			return "CODE";
		return property;
	}
}
