/*
 * Keeps ordered lists of supplier keys per parent and grade category in INTERNALSUPPLYCHAIN. Each
 * row names its parent through one of three key columns, chosen by its definition level. The
 * delegate is typed on PersistentObject: create and store cast to InternalSupplyChain, and
 * loadInfo fills the chain fields only for that type. updateInternalSupplyChains sends each list
 * element to the inherited create, store or remove according to its flag. getInternalSupplyChain
 * picks the parent column for a level from LEVEL_PARENT_COLUMNS.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.InternalSupplyChain;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomProduct;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of the internal supply chains (table INTERNALSUPPLYCHAIN): the internal suppliers,
 * in order, of a stock room (definition level 1), a stock room product (2) or a stock definition
 * per item (3), per grade category.
 */
@Repository
public final class PDInternalSupplyChain extends PersistenceDelegate<PersistentObject> implements IPDInternalSupplyChain {

	/** The key column of the parent of each definition level. */
	private static final String[] LEVEL_PARENT_COLUMNS = { null, "STOCKROOM_ID", "STOCKROOMPRODUCT_ID", "STOCKDEFINITIONPERITEM_ID" };

	public PDInternalSupplyChain() {
		TABLENAME = "INTERNALSUPPLYCHAIN";
		TABLENAME_ID = "INTERNALSUPPLYCHAIN_ID";
		// The key is the last column in both the insert and the update, so bind puts it at
		// position 10 for both.
		CREATE = "insert into INTERNALSUPPLYCHAIN (STOCKROOM_ID, STOCKROOMPRODUCT_ID, STOCKDEFINITIONPERITEM_ID, DEFINITIONLEVEL, GRADECATEGORY, SEQUENCENUMBER, "
				+ "SUPPLIER_ID, SYSTEMUSER_ID, TIMESTAMP, INTERNALSUPPLYCHAIN_ID) values (" + getParams(10) + ")";
		STORE = "update INTERNALSUPPLYCHAIN set STOCKROOM_ID = ?, STOCKROOMPRODUCT_ID = ?, STOCKDEFINITIONPERITEM_ID = ?, DEFINITIONLEVEL = ?, GRADECATEGORY = ?, "
				+ "SEQUENCENUMBER = ?, SUPPLIER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INTERNALSUPPLYCHAIN_ID = ?";
		LOAD = "select INTERNALSUPPLYCHAIN_ID, STOCKROOM_ID, STOCKROOMPRODUCT_ID, STOCKDEFINITIONPERITEM_ID, DEFINITIONLEVEL, GRADECATEGORY, SEQUENCENUMBER, SUPPLIER_ID, "
				+ "SYSTEMUSER_ID, TIMESTAMP from INTERNALSUPPLYCHAIN where INTERNALSUPPLYCHAIN_ID = ?";
		REMOVE = "delete from INTERNALSUPPLYCHAIN where INTERNALSUPPLYCHAIN_ID = ?";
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
			// Any other PersistentObject only gets its user and timestamp.
			if (obj instanceof InternalSupplyChain) {
				InternalSupplyChain isc = (InternalSupplyChain) obj;
				int col = 2;
				long id = rs.getLong(col++);
				isc.setStockRoom(rs.wasNull() ? null : new StockRoom(id));
				id = rs.getLong(col++);
				isc.setStockRoomProduct(rs.wasNull() ? null : new StockRoomProduct(id));
				id = rs.getLong(col++);
				isc.setStockDefinitionPerItem(rs.wasNull() ? null : new StockDefinitionPerItem(id));
				isc.setDefinitionLevel(rs.getInt(col++));
				isc.setGradeCategory(rs.getInt(col++));
				isc.setSequenceNumber(rs.getInt(col++));
				id = rs.getLong(col++);
				isc.setSupplier(rs.wasNull() ? null : new Supplier(id));
			}
			// The user and timestamp are read at fixed positions 9 and 10, so they are right
			// whether or not the branch above ran.
			obj.setSystemUserID(rs.getLong(9));
			obj.setTimestamp(rs.getTimestamp(10));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, PersistentObject obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "INTERNALSUPPLYCHAIN");
		// The object must be an InternalSupplyChain; any other type fails the cast before anything
		// is written.
		bind(stmt, (InternalSupplyChain) obj, sysUserID, id);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, PersistentObject obj, long sysUserID) throws Exception {
		bind(stmt, (InternalSupplyChain) obj, sysUserID, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/**
	 * Binds ten values in the order shared by CREATE and STORE, with the key always last. The
	 * timestamp written to the row is also stored back on the object, so its timestamp matches the
	 * row afterwards; the user is not stored back.
	 */
	private void bind(PreparedStatement stmt, InternalSupplyChain isc, long sysUserID, long id) throws SQLException {
		int col = 1;
		setKey(stmt, col++, isc.getStockRoom());
		setKey(stmt, col++, isc.getStockRoomProduct());
		setKey(stmt, col++, isc.getStockDefinitionPerItem());
		stmt.setInt(col++, isc.getDefinitionLevel());
		stmt.setInt(col++, isc.getGradeCategory());
		stmt.setInt(col++, isc.getSequenceNumber());
		setKey(stmt, col++, isc.getSupplier());
		stmt.setLong(col++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(col++, now);
		stmt.setLong(col++, id);
		isc.setTimestamp(now);
	}

	private static void setKey(PreparedStatement stmt, int col, PersistentObject po) throws SQLException {
		// Both null and a key of 0 or less are written as SQL NULL, so a reference that was never
		// saved is never stored as a key.
		if (po != null && po.getID() > 0) {
			stmt.setLong(col, po.getID());
		} else {
			stmt.setNull(col, Types.NUMERIC);
		}
	}

	/**
	 * Removes the internal supply chain of the grade category of the stock definition per item
	 * (when given) or else of the stock room.
	 */
	@Override
	public void deleteInternalSupplyChains(Transaction trans, long stockRoomID, long stockDefinitionPerItemID, int gradeCategory) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// A positive stockDefinitionPerItemID selects level-3 rows; otherwise level-1 rows of
			// the stock room are removed. Level 2 is never removed here. For example, (5, 0, 2)
			// removes the level-1 rows of stock room 5 for grade category 2.
			if (stockDefinitionPerItemID > 0) {
				stmt = trans.getConnection().prepareStatement("delete from INTERNALSUPPLYCHAIN where STOCKDEFINITIONPERITEM_ID = ? and DEFINITIONLEVEL = 3 and GRADECATEGORY = ?");
				stmt.setLong(1, stockDefinitionPerItemID);
			} else {
				stmt = trans.getConnection().prepareStatement("delete from INTERNALSUPPLYCHAIN where STOCKROOM_ID = ? and DEFINITIONLEVEL = 1 and GRADECATEGORY = ?");
				stmt.setLong(1, stockRoomID);
			}
			stmt.setInt(2, gradeCategory);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * The internal suppliers of the parent at the definition level for the grade category, in
	 * their order.
	 */
	@Override
	public ArrayList<Long> getInternalSupplyChain(Transaction trans, long parentID, int definitionLevel, int gradeCategory) throws ServerArchipelException {
		ArrayList<Long> result = new ArrayList<Long>();
		// Levels outside 1–3 return an empty list without a query, which also keeps the array
		// lookup in range.
		if (definitionLevel < 1 || definitionLevel > 3) {
			return result;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The column name comes from the fixed array, never from the caller; for example,
			// level 2 gives STOCKROOMPRODUCT_ID.
			stmt = trans.getConnection().prepareStatement("select SUPPLIER_ID from INTERNALSUPPLYCHAIN where " + LEVEL_PARENT_COLUMNS[definitionLevel]
					+ " = ? and DEFINITIONLEVEL = ? and GRADECATEGORY = ? order by SEQUENCENUMBER");
			stmt.setLong(1, parentID);
			stmt.setInt(2, definitionLevel);
			stmt.setInt(3, gradeCategory);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// A NULL supplier key reads as 0 from getLong and is added as 0.
				result.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Writes the internal supply chains (InternalSupplyChain) by their flag: 'I' added, 'U'
	 * changed, 'D' removed.
	 */
	@Override
	public void updateInternalSupplyChains(Transaction trans, ArrayList iscList) throws ServerArchipelException {
		if (iscList == null) {
			return;
		}
		for (Object o : iscList) {
			InternalSupplyChain isc = (InternalSupplyChain) o;
			// Every element must be an InternalSupplyChain. Any flag other than 'I', 'U' or 'D'
			// leaves the element alone.
			if (isc.getDbFlag() == 'I') {
				create(trans, isc);
			} else if (isc.getDbFlag() == 'U') {
				store(trans, isc);
			} else if (isc.getDbFlag() == 'D' && isc.getID() > 0) {
				remove(trans, isc.getID());
			}
		}
	}
}
