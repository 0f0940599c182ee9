/*
 * Persists stay rows, each identified by a stay type and a stay number, together with their
 * translated descriptions. create, store and loadInfo follow the column order of the constructor's
 * SQL, with flags stored as "Y"/"N". loadInfo also fills the descriptions through a helper bound
 * to STAY_DESC. getStayID looks up one key by type and number, and getInnitialCollection loads
 * every key at once into a two-level map by type and number.
 */
package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.util.Hashtable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.Stay;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of stay (table STAY).
 */
@Repository
public final class PDStay extends PersistenceDelegate<Stay> implements IPDStay {

	/**
	 * Helper for the STAY_DESC table that supplies the stay's descriptions when loadInfo runs.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject = new DescriptionObjectPDHelper("STAY_DESC");

	public PDStay() {
		CREATE = "insert into STAY (STAY_ID, STAYNR, CODE, STAYTYPE, FACTORYDESCRIPTION, INCLUDEDRAGINBATCH, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update STAY set STAYNR = ?, CODE = ?, STAYTYPE = ?, FACTORYDESCRIPTION = ?, INCLUDEDRAGINBATCH = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STAY_ID = ?";
		LOAD = "select STAY_ID, STAYNR, CODE, STAYTYPE, FACTORYDESCRIPTION, INCLUDEDRAGINBATCH, SYSTEMUSER_ID, TIMESTAMP from STAY where STAY_ID = ?";
		REMOVE = "delete from STAY where STAY_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, Stay obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "STAY");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setInt(col++, obj.getStayNr());
		stmt.setString(col++, obj.getCode());
		stmt.setShort(col++, obj.getStayType());
		stmt.setString(col++, obj.getFactoryDescription());
		// The boolean is stored as "Y" or "N"; loadInfo reads back only "Y" as true.
		stmt.setString(col++, obj.isIncludedRagInBatch() ? "Y" : "N");
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, Stay obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setInt(col++, obj.getStayNr());
		stmt.setString(col++, obj.getCode());
		stmt.setShort(col++, obj.getStayType());
		stmt.setString(col++, obj.getFactoryDescription());
		stmt.setString(col++, obj.isIncludedRagInBatch() ? "Y" : "N");
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		// Zero updated rows means the key is missing; it is raised as an SQLException with
		// NO_DATA_FOUND as vendor code.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, Stay obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			obj.setStayNr(rs.getInt(col++));
			obj.setCode(rs.getString(col++));
			obj.setStayType(rs.getShort(col++));
			obj.setFactoryDescription(rs.getString(col++));
			// Anything other than "Y", including SQL NULL, reads as false.
			obj.setIncludedRagInBatch("Y".equals(rs.getString(col++)));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
			// Descriptions are loaded over the same connection while the result set is still open,
			// so they are part of every load of a stay.
			obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, obj.getID()));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The ID of the stay with the type and number, or -1.
	 */
	@Override
	public long getStayID(Transaction trans, int stayType, int stayNr) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// -1 means no stay has this type and number. If several match, the first row returned
		// wins.
		long result = -1;
		try {
			stmt = trans.getConnection().prepareStatement("select STAY_ID from STAY where STAYTYPE = ? and STAYNR = ?");
			stmt.setInt(1, stayType);
			stmt.setInt(2, stayNr);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Every stay ID, by stay type and stay number.
	 */
	@Override
	public Hashtable<Integer, Hashtable<Integer, Long>> getInnitialCollection(Transaction trans) throws ServerArchipelException {
		// Map of stay type to a map of stay number to key. A lookup of type t and number n is
		// result.get(t).get(n), and the inner get is null when no stay exists for that type.
		Hashtable<Integer, Hashtable<Integer, Long>> result = new Hashtable<Integer, Hashtable<Integer, Long>>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement("select STAYTYPE, STAYNR, STAY_ID from STAY");
			rs = stmt.executeQuery();
			while (rs.next()) {
				// getInt returns 0 for SQL NULL, so a row with no type or number is filed under 0,
				// and Hashtable never receives a null key.
				Integer type = Integer.valueOf(rs.getInt(1));
				Hashtable<Integer, Long> perNr = result.get(type);
				if (perNr == null) {
					perNr = new Hashtable<Integer, Long>();
					result.put(type, perNr);
				}
				// A later row with the same type and number replaces the earlier key.
				perNr.put(Integer.valueOf(rs.getInt(2)), Long.valueOf(rs.getLong(3)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
