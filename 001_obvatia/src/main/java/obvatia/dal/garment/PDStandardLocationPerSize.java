/*
 * Reads and writes STANDARDLOCATIONPERSIZE rows, each linking a standard location per product to a
 * size definition. The constructor sets the single-row SQL texts. create, store and loadInfo fill
 * the statements they are given in the column order of those texts, and create and store share
 * bindFields for the columns they have in common. loadAll gets the keys of one parent through
 * selectIDs and then loads each row on its own. remove and removeAll delete by parent key, and by
 * size for remove, using statements they prepare themselves.
 */
package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.util.ArrayList;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.StandardLocationPerSize;
import obvatia.bl.garment.StandardLocationPerProduct;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of standard location (table STANDARDLOCATIONPERSIZE).
 */
@Repository
public final class PDStandardLocationPerSize extends PersistenceDelegate<StandardLocationPerSize> implements IPDStandardLocationPerSize {

	/**
	 * The four SQL texts fix the parameter positions that create, store and loadInfo rely on.
	 * Adding or reordering a column means changing both the text and the binding code.
	 */
	public PDStandardLocationPerSize() {
		CREATE = "insert into STANDARDLOCATIONPERSIZE (STANDARDLOCATIONPERSIZE_ID, STANDARDLOCATIONPERPRODUCT_ID, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
		STORE = "update STANDARDLOCATIONPERSIZE set STANDARDLOCATIONPERPRODUCT_ID = ?, SIZEDEFINITION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STANDARDLOCATIONPERSIZE_ID = ?";
		LOAD = "select STANDARDLOCATIONPERSIZE_ID, STANDARDLOCATIONPERPRODUCT_ID, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP from STANDARDLOCATIONPERSIZE where STANDARDLOCATIONPERSIZE_ID = ?";
		REMOVE = "delete from STANDARDLOCATIONPERSIZE where STANDARDLOCATIONPERSIZE_ID = ?";
	}

	/**
	 * Binds the parent key, size key, user and current time starting at col and returns the next
	 * free position. Create starts at 2 after the new key, binds 2 to 5 and gets 6 back. Store
	 * starts at 1, binds 1 to 4 and gets 5 back, where it puts the key for its WHERE clause.
	 */
	private int bindFields(PreparedStatement stmt, int col, StandardLocationPerSize obj, long sysUserID) throws SQLException {
		// A missing parent or size is written as SQL NULL rather than as a key.
		if (obj.getStandardLocationPerProduct() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStandardLocationPerProduct().getID());
		}
		if (obj.getSizeDefinition() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getSizeDefinition().getID());
		}
		stmt.setLong(col++, sysUserID);
		// The timestamp is always the server clock at binding time, never a value held by the
		// object.
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, StandardLocationPerSize obj, long sysUserID) throws Exception {
		// The key is taken from getTableNextID before the insert, and the caller learns it only
		// from the return value.
		long id = getTableNextID(conn, "STANDARDLOCATIONPERSIZE");
		stmt.setLong(1, id);
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, StandardLocationPerSize obj, long sysUserID) throws Exception {
		int col = bindFields(stmt, 1, obj, sysUserID);
		stmt.setLong(col++, obj.getID());
		// Zero updated rows means no row has this key. It is raised as an SQLException with
		// NO_DATA_FOUND as vendor code instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, StandardLocationPerSize obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Position 1 is the key already set on obj, so reading starts at 2 in the column order
			// of LOAD.
			int col = 2;
			long standardLocationPerProductID = rs.getLong(col++);
			// getLong returns 0 for SQL NULL, so wasNull alone decides whether the reference is
			// absent.
			obj.setStandardLocationPerProduct(rs.wasNull() ? null : new StandardLocationPerProduct(standardLocationPerProductID));
			long sizeDefinitionID = rs.getLong(col++);
			obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Runs a query with one key parameter and collects the first column of every row as a Long;
	 * the list is empty when nothing matches. If ExceptionHandlerServer.handle returns, the keys
	 * gathered before the failure are returned.
	 */
	private ArrayList selectIDs(Transaction trans, String sql, long id) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList ids = new ArrayList();
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ids;
	}

	/**
	 * The sizes of a standard location per product.
	 */
	@Override
	public ArrayList loadAll(Transaction trans, long standardLocationPerProductID) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		// The key query is followed by one separate load per row. The result keeps the order in
		// which the keys came back, and the query sets no order.
		for (Object id : selectIDs(trans, "select STANDARDLOCATIONPERSIZE_ID from STANDARDLOCATIONPERSIZE where STANDARDLOCATIONPERPRODUCT_ID = ?", standardLocationPerProductID)) {
			StandardLocationPerSize size = new StandardLocationPerSize(((Long) id).longValue());
			loadInfo(trans, size);
			result.add(size);
		}
		return result;
	}

	/**
	 * Removes one size of a standard location per product.
	 */
	@Override
	public void remove(Transaction trans, long standardLocationPerProductID, long sizeID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Deletes by parent and size definition rather than by row key, so duplicate pairings
			// all go at once. No match is not treated as an error.
			stmt = trans.getConnection().prepareStatement("delete from STANDARDLOCATIONPERSIZE where STANDARDLOCATIONPERPRODUCT_ID = ? and SIZEDEFINITION_ID = ?");
			stmt.setLong(1, standardLocationPerProductID);
			stmt.setLong(2, sizeID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Removes all sizes of a standard location per product.
	 */
	@Override
	public void removeAll(Transaction trans, long standardLocationPerProductID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Deleting nothing is not reported, so this can run for a parent that has no sizes.
			stmt = trans.getConnection().prepareStatement("delete from STANDARDLOCATIONPERSIZE where STANDARDLOCATIONPERPRODUCT_ID = ?");
			stmt.setLong(1, standardLocationPerProductID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
