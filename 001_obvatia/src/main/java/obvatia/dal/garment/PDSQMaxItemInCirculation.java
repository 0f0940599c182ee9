/*
 * Maps SQMaxItemInCirculation objects to rows of SQMAXITEMINCIRCULATION and back. The constructor
 * supplies the four SQL texts. create, store and loadInfo fill the parameters of a statement the
 * caller has already prepared and then run it, so the caller owns that statement and closes it.
 * create and store share bindFields, so the insert and the update always write the same twelve
 * columns in the same order, and loadInfo reads them back in that order from column 2. Every write
 * records the calling user and the current time, whatever the object holds.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.SQMaxItemInCirculation;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of sqmax item in circulation (table SQMAXITEMINCIRCULATION).
 */
@Repository
public final class PDSQMaxItemInCirculation extends PersistenceDelegate<SQMaxItemInCirculation> implements IPDSQMaxItemInCirculation {

	/**
	 * create, store and loadInfo bind and read purely by position, so the column order in these
	 * strings is their contract. Adding a column means changing all three strings together with
	 * bindFields and loadInfo.
	 */
	public PDSQMaxItemInCirculation() {
		CREATE = "insert into SQMAXITEMINCIRCULATION (SQMAXITEMINCIRCULATION_ID, COSTCENTER_ID, FINISHINGMETHOD_ID, PRODUCT_ID, QTYMINADJUST, QTYPLUSADJUST, QTYPLUSADJUSTRENTSTOP, QTYRENTSTOP, QTYRENTEDPERPIECE, SIZEDEFINITION_ID, STATUSQUOHEADER_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update SQMAXITEMINCIRCULATION set COSTCENTER_ID = ?, FINISHINGMETHOD_ID = ?, PRODUCT_ID = ?, QTYMINADJUST = ?, QTYPLUSADJUST = ?, QTYPLUSADJUSTRENTSTOP = ?, QTYRENTSTOP = ?, QTYRENTEDPERPIECE = ?, SIZEDEFINITION_ID = ?, STATUSQUOHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SQMAXITEMINCIRCULATION_ID = ?";
		LOAD = "select SQMAXITEMINCIRCULATION_ID, COSTCENTER_ID, FINISHINGMETHOD_ID, PRODUCT_ID, QTYMINADJUST, QTYPLUSADJUST, QTYPLUSADJUSTRENTSTOP, QTYRENTSTOP, QTYRENTEDPERPIECE, SIZEDEFINITION_ID, STATUSQUOHEADER_ID, SYSTEMUSER_ID, TIMESTAMP from SQMAXITEMINCIRCULATION where SQMAXITEMINCIRCULATION_ID = ?";
		REMOVE = "delete from SQMAXITEMINCIRCULATION where SQMAXITEMINCIRCULATION_ID = ?";
	}

	/**
	 * Binds the twelve non-key columns starting at col and returns the next free index, so the
	 * caller can append more. Called with col 2 by create, it fills 2 to 13 and returns 14. Called
	 * with col 1 by store, it fills 1 to 12 and returns 13, where store puts the key for the where
	 * clause.
	 */
	private int bindFields(PreparedStatement stmt, int col, SQMaxItemInCirculation obj, long sysUserID) throws SQLException {
		// A missing reference is written as SQL NULL rather than as an ID.
		if (obj.getCostCenter() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCostCenter().getID());
		}
		if (obj.getFinishingMethod() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getFinishingMethod().getID());
		}
		if (obj.getProduct() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProduct().getID());
		}
		stmt.setLong(col++, obj.getQtyMinAdjust());
		stmt.setLong(col++, obj.getQtyPlusAdjust());
		stmt.setLong(col++, obj.getQtyPlusAdjustRentStop());
		stmt.setLong(col++, obj.getQtyRentStop());
		// QTYRENTEDPERPIECE is the only fractional value; the other quantities are bound as longs.
		stmt.setDouble(col++, obj.getQtyRentedPerPiece());
		if (obj.getSizeDefinition() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getSizeDefinition().getID());
		}
		if (obj.getStatusQuoHeader() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStatusQuoHeader().getID());
		}
		// The user and time come from the call, not from obj, and obj is not updated with them.
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, SQMaxItemInCirculation obj, long sysUserID) throws Exception {
		// The key is drawn for the table before the insert. It takes parameter 1, and bindFields
		// fills the rest.
		long id = getTableNextID(conn, "SQMAXITEMINCIRCULATION");
		stmt.setLong(1, id);
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, SQMaxItemInCirculation obj, long sysUserID) throws Exception {
		int col = bindFields(stmt, 1, obj, sysUserID);
		stmt.setLong(col++, obj.getID());
		// No row matched the ID. The update is reported as an SQLException carrying the
		// NO_DATA_FOUND code instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, SQMaxItemInCirculation obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the key that obj already holds, so reading starts at 2.
			int col = 2;
			// getLong gives 0 for SQL NULL, so wasNull must be checked straight after each read to
			// tell a missing reference from ID 0.
			long costCenterID = rs.getLong(col++);
			// Only objects holding the ID are built here; the referenced records themselves are
			// not loaded.
			obj.setCostCenter(rs.wasNull() ? null : new CostCenter(costCenterID));
			long finishingMethodID = rs.getLong(col++);
			obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(finishingMethodID));
			long productID = rs.getLong(col++);
			obj.setProduct(rs.wasNull() ? null : new Product(productID));
			obj.setQtyMinAdjust(rs.getLong(col++));
			obj.setQtyPlusAdjust(rs.getLong(col++));
			obj.setQtyPlusAdjustRentStop(rs.getLong(col++));
			obj.setQtyRentStop(rs.getLong(col++));
			obj.setQtyRentedPerPiece(rs.getDouble(col++));
			long sizeDefinitionID = rs.getLong(col++);
			obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
			long statusQuoHeaderID = rs.getLong(col++);
			obj.setStatusQuoHeader(rs.wasNull() ? null : new StatusQuoHeader(statusQuoHeaderID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			// Only the result set is closed; the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}
}
