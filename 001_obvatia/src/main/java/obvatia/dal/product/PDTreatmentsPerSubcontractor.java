/*
 * Reads and writes the rows that link a subcontractor to a treatment type, and applies a list of
 * such links edited for one subcontractor. loadInfo, create and store bind by position on
 * statements prepared from LOAD, CREATE and STORE, with create and store sharing createOrStore;
 * storeAll picks remove, create or store for each link by its flag and key.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import obvatia.bl.product.Subcontractor;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.product.TreatmentsPerSubcontractor;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of TreatmentsPerSubcontractor: the rows of table TREATMENTSPERSUBCONTRACTOR.
 */
@Repository
public class PDTreatmentsPerSubcontractor extends PersistenceDelegate<TreatmentsPerSubcontractor> implements IPDTreatmentsPerSubcontractor
{
	public PDTreatmentsPerSubcontractor()
	{
		TABLENAME = "TREATMENTSPERSUBCONTRACTOR";
		TABLENAME_ID = "TREATMENTSPERSUBCONTRACTOR_ID";
		// Insert binds 1 key, 2 subcontractor, 3 treatment type, 4 user, 5 time; update binds the
		// same values from 1 and the key as 5.
		CREATE = "insert into TREATMENTSPERSUBCONTRACTOR (TREATMENTSPERSUBCONTRACTOR_ID, SUBCONTRACTOR_ID, TREATMENTTYPE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		LOAD = "select TREATMENTSPERSUBCONTRACTOR_ID, SUBCONTRACTOR_ID, TREATMENTTYPE_ID, SYSTEMUSER_ID, TIMESTAMP from TREATMENTSPERSUBCONTRACTOR where TREATMENTSPERSUBCONTRACTOR_ID = ?";
		STORE = "update TREATMENTSPERSUBCONTRACTOR set SUBCONTRACTOR_ID = ?, TREATMENTTYPE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TREATMENTSPERSUBCONTRACTOR_ID = ?";
		REMOVE = "delete from TREATMENTSPERSUBCONTRACTOR where TREATMENTSPERSUBCONTRACTOR_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, TreatmentsPerSubcontractor obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// column 1 is the key, which the object holds already
			int index = 2;
			// wasNull right after getLong turns a NULL reference into null rather than an object
			// with ID 0.
			long subcontractorID = rs.getLong(index++);
			obj.setSubcontractor(rs.wasNull() ? null : new Subcontractor(subcontractorID));
			long treatmentTypeID = rs.getLong(index++);
			obj.setTreatmentType(rs.wasNull() ? null : new TreatmentType(treatmentTypeID));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, TreatmentsPerSubcontractor obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, TreatmentsPerSubcontractor obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Insert and update bind the same values; the key comes first for an insert and last, in the
	 * where clause, for an update.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, TreatmentsPerSubcontractor obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			// The new key is put on the object and returned by create; store gets 0 back and drops
			// it.
			id = getTableNextID(conn, "TREATMENTSPERSUBCONTRACTOR");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		if (obj.getSubcontractor() != null)
			stmt.setLong(index++, obj.getSubcontractor().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getTreatmentType() != null)
			stmt.setLong(index++, obj.getTreatmentType().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		// An update that touches no row is reported as NO_DATA_FOUND; the count of an insert is
		// not checked.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setTimestamp(now);
		return id;
	}

	/**
	 * Stores the treatment links of the subcontractor by their flag: 'D' removed, new ones
	 * created, the others updated.
	 */
	@Override
	public void storeAll(Transaction trans, long subcontractorID, ArrayList allTreatmentsType) throws ServerArchipelException
	{
		// A null list stores nothing.
		if (allTreatmentsType == null)
			return;
		for (Iterator it = allTreatmentsType.iterator(); it.hasNext();)
		{
			TreatmentsPerSubcontractor tps = (TreatmentsPerSubcontractor) it.next();
			// A link flagged 'D' with no key yet (0 or less) was never stored, so it is dropped
			// without any statement.
			if (tps.getDbFlag() == 'D')
			{
				if (tps.getID() > 0)
					remove(trans, tps.getID());
			}
			else if (tps.getID() <= 0 || tps.getDbFlag() == 'I')
			{
				// A link with no key, or flagged 'I', is inserted; the subcontractor is set to the
				// given one first, so the link belongs to it whatever it carried before.
				tps.setSubcontractor(new Subcontractor(subcontractorID));
				create(trans, tps);
			}
			else if (tps.getDbFlag() == 'U')
			{
				// Only 'U' updates; any other flag on a stored link leaves it as it is. Example:
				// (D, key 5), (D, key 0), (U, key 0), (U, key 8), (other, key 9) removes 5, skips
				// the second, creates the third, updates 8 and skips 9.
				tps.setSubcontractor(new Subcontractor(subcontractorID));
				store(trans, tps);
			}
		}
	}
}
