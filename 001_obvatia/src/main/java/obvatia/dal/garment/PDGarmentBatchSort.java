/*
 * Maps garment batch sorts, the boxes of a batch with their box number, customer link, sort string
 * and sorting value, to rows of GARMENTBATCHSORT. create and store share bindFields, so both SQL
 * strings must keep the same seven-column order, with the key bound first on insert and last on
 * update. loadInfo rebuilds the batch and customer link as objects holding only their keys.
 * getDBColumnByProperty maps three property names to columns and leaves all others to the base
 * class.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.garment.GarmentBatch;
import obvatia.bl.garment.GarmentBatchSort;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of garment batch sort (table GARMENTBATCHSORT): a box of a garment batch, holding
 * the items of one customer with one sort string.
 */
@Repository
public final class PDGarmentBatchSort extends PersistenceDelegate<GarmentBatchSort> implements IPDGarmentBatchSort {

	public PDGarmentBatchSort() {
		CREATE = "insert into GARMENTBATCHSORT (GARMENTBATCHSORT_ID, GARMENTBATCH_ID, BOXNUMBER, CUSTOMER_LINK_ID, SORTSTRING, GARMENTBATCHSORTING, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update GARMENTBATCHSORT set GARMENTBATCH_ID = ?, BOXNUMBER = ?, CUSTOMER_LINK_ID = ?, SORTSTRING = ?, GARMENTBATCHSORTING = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GARMENTBATCHSORT_ID = ?";
		LOAD = "select GARMENTBATCHSORT_ID, GARMENTBATCH_ID, BOXNUMBER, CUSTOMER_LINK_ID, SORTSTRING, GARMENTBATCHSORTING, SYSTEMUSER_ID, TIMESTAMP from GARMENTBATCHSORT where GARMENTBATCHSORT_ID = ?";
		REMOVE = "delete from GARMENTBATCHSORT where GARMENTBATCHSORT_ID = ?";
	}

	/**
	 * From col on, binds the batch key or SQL NULL, box number, customer link key or SQL NULL,
	 * sort string, sorting value, sysUserID and the current time, and returns the next index, 8
	 * when col is 1.
	 */
	private int bindFields(PreparedStatement stmt, int col, GarmentBatchSort obj, long sysUserID) throws SQLException {
		if (obj.getGarmentBatch() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getGarmentBatch().getID());
		}
		stmt.setInt(col++, obj.getBoxNumber());
		if (obj.getCustomerLink() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomerLink().getID());
		}
		stmt.setString(col++, obj.getSortString());
		stmt.setInt(col++, obj.getGarmentBatchSorting());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, GarmentBatchSort obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "GARMENTBATCHSORT");
		stmt.setLong(1, id);
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		// the batch keeps this box as its current one
		obj.setID(id);
		// The new key is both written into obj and returned, so obj and the return value agree.
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, GarmentBatchSort obj, long sysUserID) throws Exception {
		int col = bindFields(stmt, 1, obj, sysUserID);
		stmt.setLong(col++, obj.getID());
		// An update touching no row raises NO_DATA_FOUND, so storing a box whose row is gone fails
		// rather than passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, GarmentBatchSort obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the key obj already holds.
			int col = 2;
			long refID = rs.getLong(col++);
			obj.setGarmentBatch(rs.wasNull() ? null : new GarmentBatch(refID));
			obj.setBoxNumber(rs.getInt(col++));
			refID = rs.getLong(col++);
			// The link is tested with wasNull straight after its getLong; a NULL link leaves the
			// box without a customer link.
			obj.setCustomerLink(rs.wasNull() ? null : new CustomerLink(refID));
			obj.setSortString(rs.getString(col++));
			obj.setGarmentBatchSorting(rs.getInt(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Matches ignore case, so GarmentBatch and garmentbatch both give GARMENTBATCH_ID; the
		// property customer maps to the link column, not to a customer key.
		if ("garmentbatch".equalsIgnoreCase(property)) {
			return "GARMENTBATCH_ID";
		}
		if ("customer".equalsIgnoreCase(property)) {
			return "CUSTOMER_LINK_ID";
		}
		if ("sortString".equalsIgnoreCase(property)) {
			return "SORTSTRING";
		}
		return super.getDBColumnByProperty(property);
	}
}
