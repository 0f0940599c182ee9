/*
 * Maps the links between sterilizers and treatment types to the STERILIZERPROCESS table. create,
 * store and loadInfo bind and read the columns in the order of the statements set in the
 * constructor, and write a missing sterilizer or treatment type as NULL. remove(sterilizerID,
 * treatmentTypeID) deletes by that pair rather than by the row ID. Unlike the other methods, it
 * opens, commits and releases its own transaction.
 */
package obvatia.dal.ors;

import obvatia.bl.ors.Sterilizer;
import obvatia.bl.ors.SterilizerProcess;
import obvatia.bl.product.TreatmentType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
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
 * The processes of the sterilizers.
 */
@Repository
public class PDSterilizerProcess extends PersistenceDelegate<SterilizerProcess> implements IPDSterilizerProcess {

	public PDSterilizerProcess() {
		// Five parameters: the ID, the sterilizer, the treatment type, the system user and the
		// timestamp.
		CREATE = "insert into STERILIZERPROCESS (STERILIZERPROCESS_ID, STERILIZER_ID, TREATMENTTYPE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		LOAD = "select STERILIZER_ID, TREATMENTTYPE_ID, SYSTEMUSER_ID, TIMESTAMP from STERILIZERPROCESS where STERILIZERPROCESS_ID = ? ";
		STORE = "update STERILIZERPROCESS set STERILIZER_ID = ?, TREATMENTTYPE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STERILIZERPROCESS_ID = ? ";
		REMOVE = "delete from STERILIZERPROCESS where STERILIZERPROCESS_ID = ? ";
		TABLENAME = "STERILIZERPROCESS";
		TABLENAME_ID = "STERILIZERPROCESS_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, SterilizerProcess obj, long sysUserID) throws Exception {
		int idx = 1;
		long id = getTableNextID(con, "STERILIZERPROCESS");
		stmt.setLong(idx++, id);
		// A present reference is written with its ID as it is; only a null reference becomes NULL.
		if (obj.getSterilizer() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getSterilizer().getID());
		if (obj.getTreatmentType() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getTreatmentType().getID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, SterilizerProcess obj, long sysUserID) throws Exception {
		int idx = 1;
		if (obj.getSterilizer() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getSterilizer().getID());
		if (obj.getTreatmentType() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getTreatmentType().getID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		// Zero rows changed means no process has that ID, raised as the no-data-found
		// SQLException.
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, SterilizerProcess obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			{ long id = rs.getLong(idx++); obj.setSterilizer(rs.wasNull() ? null : new Sterilizer(id)); }
			{ long id = rs.getLong(idx++); obj.setTreatmentType(rs.wasNull() ? null : new TreatmentType(id)); }
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Removes the treatment type from the processes of the sterilizer.
	 */
	public void remove(long sterilizerID, long treatmentTypeID) throws ServerArchipelException {
		Transaction trans = null;
		PreparedStatement stmt = null;
		try {
			// The transaction comes from TransactionManager for this delegate's session, not from
			// the caller, so the delete is committed on its own.
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Every row with the pair is deleted; no matching row is not an error.
			stmt = trans.getConnection().prepareStatement("delete from STERILIZERPROCESS where STERILIZER_ID = ? and TREATMENTTYPE_ID = ? ");
			stmt.setLong(1, sterilizerID);
			stmt.setLong(2, treatmentTypeID);
			stmt.executeUpdate();
			// The commit happens only after the delete succeeded; on failure the exception goes to
			// ExceptionHandlerServer.handle without a commit.
			trans.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
			// The transaction is released even when the delete or the commit failed.
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

}
