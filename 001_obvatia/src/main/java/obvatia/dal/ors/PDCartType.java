/*
 * Reads and writes CARTTYPE rows, each holding a maximum volume and a category, and hands the
 * request for the cart table rows to the cart delegate. create and store share bind, so the
 * columns that follow the key in CREATE and the set list of STORE must stay in bind's order.
 */
package obvatia.dal.ors;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import obvatia.bl.ors.CartType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/**
 * The types of the carts (CARTTYPE): their maximum volume and category (OR or cleanroom).
 */
@Repository
public class PDCartType extends PersistenceDelegate<CartType> implements IPDCartType {

	public PDCartType() {
		// The five values are key, volume, category, user and timestamp, in the order create binds
		// them.
		CREATE = "insert into CARTTYPE (CARTTYPE_ID, MAXVOLUME, CATEGORY, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		LOAD = "select MAXVOLUME, CATEGORY, SYSTEMUSER_ID, TIMESTAMP from CARTTYPE where CARTTYPE_ID = ? ";
		STORE = "update CARTTYPE set MAXVOLUME = ?, CATEGORY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CARTTYPE_ID = ? ";
		REMOVE = "delete from CARTTYPE where CARTTYPE_ID = ? ";
		TABLENAME = "CARTTYPE";
		TABLENAME_ID = "CARTTYPE_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, CartType obj, long sysUserID) throws Exception {
		long id = getTableNextID(con, "CARTTYPE");
		stmt.setLong(1, id);
		// bind fills positions 2 and 3 and returns 4, so the user goes to 4 and the timestamp to
		// 5.
		int idx = bind(stmt, 2, obj);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, CartType obj, long sysUserID) throws Exception {
		// From 1: volume at 1, category at 2, user at 3, timestamp at 4, key at 5.
		int idx = bind(stmt, 1, obj);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static int bind(PreparedStatement stmt, int idx, CartType obj) throws SQLException {
		// The volume goes through its text form, so a Double of 12.5 binds as exactly 12.5 rather
		// than the binary expansion that new BigDecimal(double) gives; a volume that is not a
		// Number is stored as NULL.
		if (obj.getMaxVolume() instanceof Number)
			stmt.setBigDecimal(idx++, new BigDecimal(obj.getMaxVolume().toString()));
		else
			stmt.setNull(idx++, Types.NUMERIC);
		stmt.setInt(idx++, obj.getCategory());
		return idx;
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, CartType obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			BigDecimal maxVolume = rs.getBigDecimal(idx++);
			// A NULL volume stays null; any other value comes back as a Double.
			obj.setMaxVolume(maxVolume != null ? Double.valueOf(maxVolume.doubleValue()) : null);
			// A NULL category reads as 0.
			obj.setCategory(rs.getInt(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/** The cart types of the criteria. */
	public ArrayList getAllCartTypesForComboBox(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(trans, sc);
	}

	/** The rows of the list of the carts of the criteria (see PDCart.getCollection). */
	public ArrayList getCollectionForCartsTable(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		// The rows come from the cart delegate's list query over CART, not from CARTTYPE.
		return pdCart.getCollection(trans, sc);
	}

	private IPDCart pdCart;
}
