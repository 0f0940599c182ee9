/*
 * Maps rows of UNIQUEORPACKCART, each linking a unique item to a cart, to UniqueORPackCart
 * objects, and answers two lookups for a unique item. The constructor fills the SQL strings that
 * the PersistenceDelegate base works with. The binding order in create, store and loadInfo must
 * follow the placeholders and columns of those strings. Both lookups go through queryLong, which
 * turns a missing row or a null value into -1.
 */
package obvatia.dal.ors;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import obvatia.bl.ors.Cart;
import obvatia.bl.ors.UniqueORPackCart;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The OR packs loaded on a cart (UNIQUEORPACKCART).
 */
@Repository
public class PDUniqueORPackCart extends PersistenceDelegate<UniqueORPackCart> implements IPDUniqueORPackCart {

	public PDUniqueORPackCart() {
		// The placeholder order here is the order that create binds: new key, cart, unique item,
		// user, time.
		CREATE = "insert into UNIQUEORPACKCART (UNIQUEORPACKCART_ID, CART_ID, UNIQUEITEM_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		LOAD = "select CART_ID, UNIQUEITEM_ID, SYSTEMUSER_ID, TIMESTAMP from UNIQUEORPACKCART where UNIQUEORPACKCART_ID = ? ";
		STORE = "update UNIQUEORPACKCART set CART_ID = ?, UNIQUEITEM_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEORPACKCART_ID = ? ";
		REMOVE = "delete from UNIQUEORPACKCART where UNIQUEORPACKCART_ID = ? ";
		TABLENAME = "UNIQUEORPACKCART";
		TABLENAME_ID = "UNIQUEORPACKCART_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, UniqueORPackCart obj, long sysUserID) throws Exception {
		int idx = 1;
		// The new key comes from getTableNextID, not from the database on insert, and is bound
		// first to match the column list of CREATE.
		long id = getTableNextID(con, "UNIQUEORPACKCART");
		stmt.setLong(idx++, id);
		stmt.setLong(idx++, obj.getCart().getID());
		stmt.setLong(idx++, obj.getUniqueItem().getID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		// The ID is set on obj only after execute returns, so an insert that throws leaves obj's
		// ID unchanged.
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, UniqueORPackCart obj, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setLong(idx++, obj.getCart().getID());
		stmt.setLong(idx++, obj.getUniqueItem().getID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// The key is bound last because it is the WHERE placeholder of STORE. Zero rows updated
		// means no row has that ID, which is reported as NO_DATA_FOUND.
		stmt.setLong(idx++, obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, UniqueORPackCart obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			// Only the IDs are read; this method sets nothing on the Cart and UniqueItemPool built
			// around them but their ID.
			obj.setCart(new Cart(rs.getLong(idx++)));
			obj.setUniqueItem(new UniqueItemPool(rs.getLong(idx++)));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/** True when the unique item is on the cart. */
	public boolean existUniqueORPackCartForUniqueItem(Transaction trans, long uniqueItemID, long cartID) throws ServerArchipelException {
		// A matching row yields 1; no row yields -1 from queryLong, so the result is false.
		return queryLong(trans, "select 1 from UNIQUEORPACKCART where UNIQUEITEM_ID = ? and CART_ID = ? ", uniqueItemID, cartID) == 1;
	}

	/** The cart the unique item is on; -1 when it is on none. */
	public long existUniqueORPackForUniqueItem(Transaction trans, long uniqueItemID) throws ServerArchipelException {
		// The second placeholder is bound to -1, so "? = -1" always holds and only the unique item
		// filters; this lets the query use the two-parameter queryLong. max returns one row even
		// when nothing matches, holding a null that queryLong turns into -1. With rows on several
		// carts, the highest CART_ID is returned.
		return queryLong(trans, "select max(CART_ID) from UNIQUEORPACKCART where UNIQUEITEM_ID = ? and ? = -1 ", uniqueItemID, -1);
	}

	private long queryLong(Transaction trans, String sql, long param1, long param2) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			stmt.setLong(1, param1);
			stmt.setLong(2, param2);
			rs = stmt.executeQuery();
			if (rs.next()) {
				long value = rs.getLong(1);
				// wasNull is checked after getLong because a SQL null reads as 0; returning -1
				// keeps "none" apart from a stored 0.
				return rs.wasNull() ? -1 : value;
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached when the query returns no row, or when the handler returns after an
		// SQLException.
		return -1;
	}
}
