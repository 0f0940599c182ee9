/*
 * Maps label layout prices to and from LABELLAYOUTPRICE and finds the price in force for a layout
 * on a date. create and store share bind, which fills the data columns from a starting position
 * and returns the next free one, so the two statements differ only in where the ID goes.
 * getActualPrice selects a key, then fills a new object through the inherited loadInfo(trans,
 * obj).
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.LabelLayoutPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of label layout price (table LABELLAYOUTPRICE).
 */
@Repository
public final class PDLabelLayoutPrice extends PersistenceDelegate<LabelLayoutPrice> implements IPDLabelLayoutPrice {

	public PDLabelLayoutPrice() {
		CREATE = "insert into LABELLAYOUTPRICE (LABELLAYOUTPRICE_ID, LABELLAYOUT_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
		STORE = "update LABELLAYOUTPRICE set LABELLAYOUT_ID = ?, PRICE = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LABELLAYOUTPRICE_ID = ?";
		LOAD = "select LABELLAYOUTPRICE_ID, LABELLAYOUT_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from LABELLAYOUTPRICE where LABELLAYOUTPRICE_ID = ?";
		REMOVE = "delete from LABELLAYOUTPRICE where LABELLAYOUTPRICE_ID = ?";
	}

	/**
	 * Called from create, bind starts at 2 after the ID and returns 7. Called from store, it
	 * starts at 1 and returns 6, which is the position of the where ID.
	 */
	private int bind(PreparedStatement stmt, int col, LabelLayoutPrice obj, long sysUserID) throws SQLException {
		// A price without a layout is stored with a NULL layout column, and loadInfo maps NULL
		// back to a null layout.
		if (obj.getLabelLayout() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getLabelLayout().getID());
		}
		stmt.setDouble(col++, obj.getPrice());
		stmt.setDate(col++, obj.getStartDate());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, LabelLayoutPrice obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "LABELLAYOUTPRICE");
		stmt.setLong(1, id);
		bind(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, LabelLayoutPrice obj, long sysUserID) throws Exception {
		int col = bind(stmt, 1, obj, sysUserID);
		stmt.setLong(col, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, LabelLayoutPrice obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			long labelLayoutID = rs.getLong(col++);
			// wasNull is needed because getLong returns 0 for NULL. A stored 0 still yields new
			// LabelLayout(0).
			obj.setLabelLayout(rs.wasNull() ? null : new LabelLayout(labelLayoutID));
			obj.setPrice(rs.getDouble(col++));
			obj.setStartDate(rs.getDate(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The price of the label layout valid on the date: the one with the latest start date up to
	 * it; null when there is none.
	 */
	@Override
	public LabelLayoutPrice getActualPrice(Transaction trans, long labelLayoutID, Date date) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = -1;
		try {
			// Only prices starting on or before the date qualify, newest start first, and ties on
			// the same start date go to the higher ID. With prices starting on days 1 and 10, a
			// request for day 7 gets the day-1 price.
			stmt = trans.getConnection().prepareStatement("select LABELLAYOUTPRICE_ID from LABELLAYOUTPRICE where LABELLAYOUT_ID = ? and STARTDATE <= ? "
					+ "order by STARTDATE desc, LABELLAYOUTPRICE_ID desc");
			stmt.setLong(1, labelLayoutID);
			stmt.setDate(2, date);
			rs = stmt.executeQuery();
			if (rs.next()) {
				id = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// -1 means no row matched or handle returned after an exception. The full load runs only
		// after the statement is closed.
		if (id < 0) {
			return null;
		}
		LabelLayoutPrice price = new LabelLayoutPrice(id);
		loadInfo(trans, price);
		return price;
	}
}
