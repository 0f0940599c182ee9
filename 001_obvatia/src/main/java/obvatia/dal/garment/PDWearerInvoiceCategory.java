/*
 * Maps WearerInvoiceCategory objects (a code and a description, plus the usual user and timestamp)
 * to rows of WEARERINVOICECATEGORY and back. create and store share bindFields. That works because
 * the code, description, user and timestamp come in the same order in both the CREATE and the
 * STORE string; only the place of the key differs.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.WearerInvoiceCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of wearer invoice category (table WEARERINVOICECATEGORY).
 */
@Repository
public final class PDWearerInvoiceCategory extends PersistenceDelegate<WearerInvoiceCategory> implements IPDWearerInvoiceCategory {

	public PDWearerInvoiceCategory() {
		CREATE = "insert into WEARERINVOICECATEGORY (WEARERINVOICECATEGORY_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
		STORE = "update WEARERINVOICECATEGORY set CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVOICECATEGORY_ID = ?";
		LOAD = "select WEARERINVOICECATEGORY_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from WEARERINVOICECATEGORY where WEARERINVOICECATEGORY_ID = ?";
		REMOVE = "delete from WEARERINVOICECATEGORY where WEARERINVOICECATEGORY_ID = ?";
	}

	/**
	 * Binds the four shared columns starting at col and returns the next free index. Example:
	 * started at 1, it fills 1 to 4 and returns 5, where store puts the key for the where clause.
	 * create starts it at 2, after the key.
	 */
	private int bindFields(PreparedStatement stmt, int col, WearerInvoiceCategory obj, long sysUserID) throws SQLException {
		stmt.setString(col++, obj.getCode());
		stmt.setString(col++, obj.getDescription());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, WearerInvoiceCategory obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "WEARERINVOICECATEGORY");
		stmt.setLong(1, id);
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, WearerInvoiceCategory obj, long sysUserID) throws Exception {
		int col = bindFields(stmt, 1, obj, sysUserID);
		stmt.setLong(col++, obj.getID());
		// No row updated means the key is unknown. That is reported as an SQLException with
		// ExceptionHandlerServer.NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, WearerInvoiceCategory obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the key the object already holds, so reading starts at 2.
			int col = 2;
			obj.setCode(rs.getString(col++));
			obj.setDescription(rs.getString(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}
}
