/*
 * Reads and writes LTX sort sessions: a batch, a customer, a sorting station, the used and unused
 * counts and a sort type. create and store bind the references as IDs, or as NUMERIC nulls when
 * absent. loadInfo does not read the stored USED and UNUSED columns. It counts the session's
 * locations with and without items, and it joins the batch and the customer to fill their code,
 * number and name. A loaded session therefore shows counts that follow its locations, while store
 * writes whatever counts the object carries.
 */
package obvatia.dal.pwb;

import obvatia.bl.customer.Customer;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.LTXSortSession;
import obvatia.bl.pwb.LTXSortingStation;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

/**
 * Sort sessions of the LTX sorting devices.
 */
@Repository
public class PDLTXSortSession extends PersistenceDelegate<LTXSortSession> implements IPDLTXSortSession {

	public PDLTXSortSession() {
		// The ID is the first of nine columns here; in STORE it is the last parameter, after the
		// same eight values.
		CREATE = "insert into LTXSORTSESSION (LTXSORTSESSION_ID, BATCH_ID, CUSTOMER_ID, USED, UNUSED, LTXSORTINGSTATION_ID, SORTTYPE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		LOAD = "select S.BATCH_ID, S.CUSTOMER_ID, "
				// the session's locations that hold items (used) and that hold none (unused, what Release unused removes)
				+ "(select count(*) from LTXSORTSESSIONLOCATION L where L.LTXSORTSESSION_ID = S.LTXSORTSESSION_ID and nvl(L.ITEMSINLOCATION, 0) > 0), "
				+ "(select count(*) from LTXSORTSESSIONLOCATION L where L.LTXSORTSESSION_ID = S.LTXSORTSESSION_ID and nvl(L.ITEMSINLOCATION, 0) = 0), S.LTXSORTINGSTATION_ID, S.SORTTYPE, S.SYSTEMUSER_ID, S.TIMESTAMP, B.BATCHCODE, B.BATCHNUMBER, C.CUSTOMERNUMBER, C.NAME "
				+ "from LTXSORTSESSION S left outer join BATCH B on B.BATCH_ID = S.BATCH_ID left outer join CUSTOMER C on C.CUSTOMER_ID = S.CUSTOMER_ID where S.LTXSORTSESSION_ID = ? ";
		STORE = "update LTXSORTSESSION set BATCH_ID = ?, CUSTOMER_ID = ?, USED = ?, UNUSED = ?, LTXSORTINGSTATION_ID = ?, SORTTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LTXSORTSESSION_ID = ? ";
		REMOVE = "delete from LTXSORTSESSION where LTXSORTSESSION_ID = ? ";
		TABLENAME = "LTXSORTSESSION";
		TABLENAME_ID = "LTXSORTSESSION_ID";
	}

	/**
	 * The ID comes from getTableNextID and is bound first. It is set on obj only after execute
	 * returns, so a failed insert leaves obj's ID unchanged.
	 */
	@Override
	public long create(Connection con, PreparedStatement stmt, LTXSortSession obj, long sysUserID) throws Exception {
		int idx = 1;
		long id = getTableNextID(con, "LTXSORTSESSION");
		stmt.setLong(idx++, id);
		// An absent batch, customer or sorting station is written as a NUMERIC null.
		if (obj.getBatch() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getBatch().getID());
		if (obj.getCustomer() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getCustomer().getID());
		stmt.setInt(idx++, obj.getUsed());
		stmt.setInt(idx++, obj.getUnused());
		if (obj.getLtxSortingStation() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getLtxSortingStation().getID());
		stmt.setInt(idx++, obj.getSortType());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, LTXSortSession obj, long sysUserID) throws Exception {
		int idx = 1;
		if (obj.getBatch() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getBatch().getID());
		if (obj.getCustomer() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getCustomer().getID());
		stmt.setInt(idx++, obj.getUsed());
		stmt.setInt(idx++, obj.getUnused());
		if (obj.getLtxSortingStation() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getLtxSortingStation().getID());
		stmt.setInt(idx++, obj.getSortType());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, obj.getID());
		// No row updated means no session with this ID, reported as NO_DATA_FOUND.
		int rows = stmt.executeUpdate();
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, LTXSortSession obj) throws Exception {
		// The single parameter of LOAD is the session's ID.
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			{ long id = rs.getLong(idx++); obj.setBatch(rs.wasNull() ? null : new Batch(id)); }
			{ long id = rs.getLong(idx++); obj.setCustomer(rs.wasNull() ? null : new Customer(id)); }
			// Columns 3 and 4 are the two location counts in LOAD, not the USED and UNUSED
			// columns.
			obj.setUsed(rs.getInt(idx++));
			obj.setUnused(rs.getInt(idx++));
			{ long id = rs.getLong(idx++); obj.setLtxSortingStation(rs.wasNull() ? null : new LTXSortingStation(id)); }
			obj.setSortType(rs.getInt(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
			// the batch's code and number and the customer's number and name, as the sessions' grid shows them
			if (obj.getBatch() != null) {
				// idx is 9 here: columns 9 and 10 are batch code and number, and 11 and 12 are
				// customer number and name. idx is not advanced, so the customer offsets stay the
				// same whether or not a batch is present.
				obj.getBatch().setBatchCode(rs.getString(idx));
				obj.getBatch().setBatchNumber(rs.getLong(idx + 1));
			}
			if (obj.getCustomer() != null) {
				// Through the left outer joins these columns are null when the session has no
				// customer, but they are read only when a customer was found.
				obj.getCustomer().setNumber(rs.getLong(idx + 2));
				obj.getCustomer().setName(rs.getString(idx + 3));
			}
		} finally {
			DbUtils.close(rs);
		}
	}

}
