/*
 * Maps stock transfer headers to rows of STOCKTRANSFERHEADER and finds a transfer by internal
 * purchase order, stock delivery work order or reference number. The constructor fills the CREATE,
 * STORE, LOAD and REMOVE statements, and create, store and loadInfo bind or read their
 * placeholders in the column order those strings list. Each lookup first selects only a key with
 * its own statement and closes it, then loads the full header through loadInfo. ACCEPTED is
 * written only by updateQuantityReceivedForSDOPush, which derives it from the quantities on the
 * transfer's lines.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.StockTransferHeader;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of stock transfer header (table STOCKTRANSFERHEADER).
 */
@Repository
public final class PDStockTransferHeader extends PersistenceDelegate<StockTransferHeader> implements IPDStockTransferHeader {

	public PDStockTransferHeader() {
		CREATE = "insert into STOCKTRANSFERHEADER (STOCKTRANSFERHEADER_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?)";
		STORE = "update STOCKTRANSFERHEADER set SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKTRANSFERHEADER_ID = ?";
		LOAD = "select STOCKTRANSFERHEADER_ID, SYSTEMUSER_ID, TIMESTAMP from STOCKTRANSFERHEADER where STOCKTRANSFERHEADER_ID = ?";
		REMOVE = "delete from STOCKTRANSFERHEADER where STOCKTRANSFERHEADER_ID = ?";
	}

	/**
	 * Binds the two fields shared by CREATE and STORE from position col and returns the next free
	 * position. From col 2 (create) it fills 2 and 3 and returns 4; from col 1 (store) it fills 1
	 * and 2 and returns 3. The timestamp is always the current clock time, not the one held by the
	 * object.
	 */
	private int bindFields(PreparedStatement stmt, int col, StockTransferHeader obj, long sysUserID) throws SQLException {
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, StockTransferHeader obj, long sysUserID) throws Exception {
		// The key is drawn before binding because CREATE takes it as its first value, and it is
		// returned to the caller.
		long id = getTableNextID(conn, "STOCKTRANSFERHEADER");
		stmt.setLong(1, id);
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, StockTransferHeader obj, long sysUserID) throws Exception {
		// col comes back as 3, the position of the key in the where clause of STORE.
		int col = bindFields(stmt, 1, obj, sysUserID);
		stmt.setLong(col++, obj.getID());
		// No updated row means no header with that key; this is reported as an SQLException
		// carrying NO_DATA_FOUND as its vendor code.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, StockTransferHeader obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the key that was bound, so reading starts at column 2.
			int col = 2;
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * After a change of the quantities received on its lines (stock delivery order push), the
	 * transfer is accepted when every line has accepted or rejected what was shipped, and open otherwise.
	 */
	@Override
	public void updateQuantityReceivedForSDOPush(Transaction trans, long stockTransferHeaderID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// nvl counts a missing quantity as zero. Example: a line with 10 shipped, 7 accepted
			// and 2 rejected gives 9 < 10, so the header becomes 'N'; with 8 accepted it gives 10
			// and, if no other line falls short, 'Y'. A header without lines becomes 'Y'. The line
			// quantities must be changed before this runs, since it reads them.
			stmt = trans.getConnection().prepareStatement("update STOCKTRANSFERHEADER STH set STH.ACCEPTED = case when exists (select 1 from STOCKTRANSFERLINE STL "
					+ "where STL.STOCKTRANSFERHEADER_ID = STH.STOCKTRANSFERHEADER_ID and nvl(STL.QTYACCEPTED, 0) + nvl(STL.QTYREJECTED, 0) < nvl(STL.QTYSHIPPED, 0)) then 'N' else 'Y' end "
					+ "where STH.STOCKTRANSFERHEADER_ID = ?");
			stmt.setLong(1, stockTransferHeaderID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * The transfer of the internal purchase order to its stock room of the business unit; null
	 * when there is none.
	 */
	@Override
	public StockTransferHeader getStockTransferHeaderForPurchaseOrder(Transaction trans, long businessUnitID, long stockRoomID, long purchaseOrderID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = -1;
		try {
			// The order by makes the lowest key win when several transfers match.
			stmt = trans.getConnection().prepareStatement("select STOCKTRANSFERHEADER_ID from STOCKTRANSFERHEADER where INTERNALPURCHASEORDERHEADER_ID = ? "
					+ "and TARGETSTOCKROOM_ID = ? and TARGETBUSINESSUNIT_ID = ? order by STOCKTRANSFERHEADER_ID");
			stmt.setLong(1, purchaseOrderID);
			stmt.setLong(2, stockRoomID);
			stmt.setLong(3, businessUnitID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				id = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Also reached when handle returns without throwing, since id is then still -1.
		if (id < 0) {
			return null;
		}
		StockTransferHeader header = new StockTransferHeader(id);
		loadInfo(trans, header);
		return header;
	}

	/**
	 * The key of the first transfer that the statement selects with the parameter; -1 when none.
	 */
	private long selectID(Transaction trans, String sql, long... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = -1;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			// Parameters are bound as longs from position 1 in the order given; their count must
			// equal the placeholders in sql.
			for (int i = 0; i < params.length; i++) {
				stmt.setLong(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				id = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return id;
	}

	private StockTransferHeader loadHeader(Transaction trans, long id) throws ServerArchipelException {
		// Turns the -1 from selectID into null without another query.
		if (id < 0) {
			return null;
		}
		StockTransferHeader header = new StockTransferHeader(id);
		loadInfo(trans, header);
		return header;
	}

	/**
	 * The transfer of the stock delivery work order; null when there is none.
	 */
	@Override
	public StockTransferHeader getStockTransferHeaderForWorkOrder(Transaction trans, long workOrderID) throws ServerArchipelException {
		return loadHeader(trans, selectID(trans, "select STOCKTRANSFERHEADER_ID from STOCKTRANSFERHEADER where STOCKDELIVERYWORKORDER_ID = ? "
				+ "order by STOCKTRANSFERHEADER_ID", workOrderID));
	}

	/**
	 * The key of the transfer of the internal purchase order; -1 when there is none.
	 */
	@Override
	public long getStockTransferHeaderID(Transaction trans, long purchaseOrderHeaderID) throws ServerArchipelException {
		return selectID(trans, "select STOCKTRANSFERHEADER_ID from STOCKTRANSFERHEADER where INTERNALPURCHASEORDERHEADER_ID = ? "
				+ "order by STOCKTRANSFERHEADER_ID", purchaseOrderHeaderID);
	}

	/**
	 * The transfer to the stock room, not accepted yet, whose reference (the number of its stock
	 * delivery work order or of its internal purchase order) is the number given; null when none.
	 */
	@Override
	public StockTransferHeader verifyReferenceNrStockTransfer(Transaction trans, long referenceNr, long stockRoomId) throws ServerArchipelException {
		// stockRoomId is bound first and referenceNr twice, matching the placeholders: stock room,
		// work order number, purchase order number. A transfer with neither reference never
		// matches, and a missing ACCEPTED counts as 'N'.
		return loadHeader(trans, selectID(trans, "select STH.STOCKTRANSFERHEADER_ID from STOCKTRANSFERHEADER STH where STH.TARGETSTOCKROOM_ID = ? "
				+ "and nvl(STH.ACCEPTED, 'N') = 'N' and (exists (select 1 from WORKORDER WO where WO.WORKORDER_ID = STH.STOCKDELIVERYWORKORDER_ID "
				+ "and WO.WORKORDERNUMBER = ?) or exists (select 1 from PURCHASEORDERHEADER POH where POH.PURCHASEORDERHEADER_ID = STH.INTERNALPURCHASEORDERHEADER_ID "
				+ "and POH.PURCHASEORDERNUMBER = ?)) order by STH.STOCKTRANSFERHEADER_ID", stockRoomId, referenceNr, referenceNr));
	}
}
