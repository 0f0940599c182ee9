/*
 * Keeps the special charges of client invoice categories in CLIENTINVOICECATEGORYCHARGE, one row
 * per category and special charge, with the pair as the key. PDPOChild drives create, store and
 * remove, taking the parent key from getParentID, which is the charge's category. The object's own
 * key is the special charge key, so create generates none. Loads join SPECIALCHARGE for the charge
 * code, and readData and select share the COLUMNS layout. getLinesToInvoice narrows the same query
 * to fixed-amount charges that have already started.
 */
package obvatia.dal.pwb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import obvatia.bl.PersistentObject;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.bl.pwb.ClientInvoiceCategoryCharge;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of ClientInvoiceCategoryCharge: the rows of table CLIENTINVOICECATEGORYCHARGE, the
 * special charges (key: SPECIALCHARGE_ID) of a client invoice category with their amounts.
 */
@Repository
public class PDClientInvoiceCategoryCharge extends PDPOChild<ClientInvoiceCategoryCharge> implements IPDClientInvoiceCategoryCharge {

	/**
	 * Special charge key first (the object key), then the category key and the joined special
	 * charge code at columns 2 and 3, as readData expects.
	 */
	private static final String COLUMNS = "CICC.SPECIALCHARGE_ID, CICC.CLIENTINVOICECATEGORY_ID, SC.CODE, CICC.FIXEDAMOUNT, CICC.FREQUENCY, CICC.STARTDATE, CICC.NEWAMOUNT, "
			+ "CICC.OLDAMOUNT, CICC.PRICEONDELNOTE, CICC.SYSTEMUSER_ID, CICC.TIMESTAMP ";

	public PDClientInvoiceCategoryCharge() {
		// Category and special charge keys close both the insert column list and the update where
		// clause, so bind fills both statements in the same order.
		super("insert into CLIENTINVOICECATEGORYCHARGE (FIXEDAMOUNT, FREQUENCY, STARTDATE, NEWAMOUNT, OLDAMOUNT, PRICEONDELNOTE, SYSTEMUSER_ID, TIMESTAMP, "
				+ "CLIENTINVOICECATEGORY_ID, SPECIALCHARGE_ID) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				"update CLIENTINVOICECATEGORYCHARGE set FIXEDAMOUNT = ?, FREQUENCY = ?, STARTDATE = ?, NEWAMOUNT = ?, OLDAMOUNT = ?, PRICEONDELNOTE = ?, "
						+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTINVOICECATEGORY_ID = ? and SPECIALCHARGE_ID = ?",
				"delete from CLIENTINVOICECATEGORYCHARGE where CLIENTINVOICECATEGORY_ID = ? and SPECIALCHARGE_ID = ?");
		REMOVE_ALL = "delete from CLIENTINVOICECATEGORYCHARGE where CLIENTINVOICECATEGORY_ID = ?";
		TABLENAME = "CLIENTINVOICECATEGORYCHARGE";
		LOAD = "select " + COLUMNS + "from CLIENTINVOICECATEGORYCHARGE CICC, SPECIALCHARGE SC where CICC.CLIENTINVOICECATEGORY_ID = ? and CICC.SPECIALCHARGE_ID = ? "
				+ "and SC.SPECIALCHARGE_ID = CICC.SPECIALCHARGE_ID";
	}

	@Override
	protected long getParentID(PersistentObject po) {
		ClientInvoiceCategory cic = ((ClientInvoiceCategoryCharge) po).getClientInvoiceCategory();
		// A charge without a category gives parent key 0 rather than failing.
		return cic == null ? 0 : cic.getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "CLIENTINVOICECATEGORYCHARGE " + po.getID();
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ClientInvoiceCategoryCharge obj) throws Exception {
		// The category comes from the object's own reference, so it must be set before loading;
		// the second placeholder takes the special charge key.
		stmt.setLong(1, getParentID(obj));
		stmt.setLong(2, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			readData(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	private void readData(ResultSet rs, ClientInvoiceCategoryCharge obj) throws SQLException {
		int col = 2;
		// Rebuilds the category reference from column 2, holding only its key.
		obj.setClientInvoiceCategory(new ClientInvoiceCategory(rs.getLong(col++)));
		obj.setCode(rs.getString(col++));
		// Only Y counts as a fixed amount; null or any other value does not.
		obj.setFixedAmount("Y".equals(rs.getString(col++)));
		obj.setFrequency(rs.getInt(col++));
		obj.setStartDate(rs.getDate(col++));
		obj.setNewAmount(rs.getDouble(col++));
		obj.setOldAmount(rs.getDouble(col++));
		// A NULL delivery note price stays null instead of becoming 0 through getDouble.
		double price = rs.getDouble(col++);
		obj.setPriceondelnote(rs.wasNull() ? null : Double.valueOf(price));
		obj.setSystemUserID(rs.getLong(col++));
		obj.setTimestamp(rs.getTimestamp(col++));
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ClientInvoiceCategoryCharge po, long sysUserID) throws Exception {
		bind(stmt, parentID, po, sysUserID);
		stmt.executeUpdate();
		// No key is generated: the row's key is the special charge key the object already holds.
		return po.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ClientInvoiceCategoryCharge po, long sysUserID) throws Exception {
		bind(stmt, parentID, po, sysUserID);
		// No row updated means the pair is gone, and this is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	private void bind(PreparedStatement stmt, long parentID, ClientInvoiceCategoryCharge po, long sysUserID) throws SQLException {
		int col = 1;
		stmt.setString(col++, po.isFixedAmount() ? "Y" : "N");
		stmt.setInt(col++, po.getFrequency());
		// A missing start date is stored as NULL, which getLinesToInvoice treats as already
		// started.
		if (po.getStartDate() != null) {
			stmt.setDate(col++, po.getStartDate());
		} else {
			stmt.setNull(col++, Types.DATE);
		}
		stmt.setDouble(col++, po.getNewAmount());
		stmt.setDouble(col++, po.getOldAmount());
		if (po.getPriceondelnote() != null) {
			stmt.setDouble(col++, po.getPriceondelnote().doubleValue());
		} else {
			stmt.setNull(col++, Types.NUMERIC);
		}
		stmt.setLong(col++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(col++, now);
		stmt.setLong(col++, parentID);
		stmt.setLong(col++, po.getID());
		// Only the timestamp is written back; the object's key already equals the special charge
		// key.
		po.setTimestamp(now);
	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, ClientInvoiceCategoryCharge po) throws SQLException {
		stmt.setLong(1, parentID);
		stmt.setLong(2, po.getID());
		stmt.executeUpdate();
	}

	private ArrayList<ClientInvoiceCategoryCharge> select(Transaction trans, String condition, long clientInvoiceCategoryID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ClientInvoiceCategoryCharge> result = new ArrayList<ClientInvoiceCategoryCharge>();
		try {
			// condition is inserted between the join and the ordering, so it must be empty or
			// begin with " and". Results are ordered by special charge code.
			stmt = trans.getConnection().prepareStatement("select " + COLUMNS + "from CLIENTINVOICECATEGORYCHARGE CICC, SPECIALCHARGE SC where CICC.CLIENTINVOICECATEGORY_ID = ? "
					+ "and SC.SPECIALCHARGE_ID = CICC.SPECIALCHARGE_ID" + condition + " order by SC.CODE");
			stmt.setLong(1, clientInvoiceCategoryID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ClientInvoiceCategoryCharge cicc = new ClientInvoiceCategoryCharge(rs.getLong(1));
				readData(rs, cicc);
				result.add(cicc);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The special charges of the client invoice category, in the order of their code.
	 */
	@Override
	public ArrayList<ClientInvoiceCategoryCharge> loadAll(Transaction trans, long clientInvoiceCategoryID) throws ServerArchipelException {
		return select(trans, "", clientInvoiceCategoryID);
	}

	/**
	 * The special charges of the category charged with a fixed amount that have started.
	 */
	@Override
	public ArrayList getLinesToInvoice(Transaction trans, long clientInvoiceCategoryID) throws ServerArchipelException {
		// A charge with no start date, or one starting at or before the database's current date
		// and time (sysdate), is included.
		return select(trans, " and CICC.FIXEDAMOUNT = 'Y' and (CICC.STARTDATE is null or CICC.STARTDATE <= sysdate)", clientInvoiceCategoryID);
	}

	@Override
	public void remove(Transaction trans, long clientInvoiceCategoryID, long specialChargeID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareStatement(REMOVE);
			// Category key, then special charge key, matching the two placeholders of the delete
			// by the pair.
			stmt.setLong(1, clientInvoiceCategoryID);
			stmt.setLong(2, specialChargeID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
