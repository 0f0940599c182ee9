/*
 * Maps treatment scans to and from the TREATMENTSCAN table through the SQL strings the constructor
 * sets on the inherited fields, with loadInfo, create and store working on a statement prepared
 * from them. Loading fills the plain columns and turns each nullable foreign key into an object
 * holding only its ID. It then reads the characteristic values from TREATMENTSCANCHARACTERISTIC on
 * the same connection. Creating and storing share createOrStore, which binds in the column order
 * of CREATE or STORE; only create writes characteristic rows, and they carry the parent's user and
 * timestamp. Storing a scan leaves its characteristic rows as they are.
 */
package obvatia.dal.scan;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.garment.Characteristic;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.TreatmentScan;
import obvatia.bl.scan.TreatmentScanCharacteristic;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of TreatmentScan: the rows of table TREATMENTSCAN.
 */
@Repository
public class PDTreatmentScan extends PersistenceDelegate<TreatmentScan> implements IPDTreatmentScan
{
	public PDTreatmentScan()
	{
		// The SQL strings below must list columns in exactly the order loadInfo reads them and
		// createOrStore binds them; a column added to one must be added to all three places.
		TABLENAME = "TREATMENTSCAN";
		TABLENAME_ID = "TREATMENTSCAN_ID";
		// Seven placeholders, bound as key, notes, scan, treatment date, treatment type, user,
		// timestamp.
		CREATE = "insert into TREATMENTSCAN (TREATMENTSCAN_ID, NOTES, SCAN_ID, TREATMENTDATE, TREATMENTTYPE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		LOAD = "select TREATMENTSCAN_ID, NOTES, SCAN_ID, TREATMENTDATE, TREATMENTTYPE_ID, SYSTEMUSER_ID, TIMESTAMP from TREATMENTSCAN where TREATMENTSCAN_ID = ?";
		// Six values, then the key in the where clause; createOrStore binds the same values and
		// only moves the key to the end.
		STORE = "update TREATMENTSCAN set NOTES = ?, SCAN_ID = ?, TREATMENTDATE = ?, TREATMENTTYPE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TREATMENTSCAN_ID = ?";
		REMOVE = "delete from TREATMENTSCAN where TREATMENTSCAN_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, TreatmentScan obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// The one parameter of LOAD is the key obj already holds.
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// No row means the ID is unknown; the error carries
			// ExceptionHandlerServer.NO_DATA_FOUND as its error code.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// column 1 is the key, which the object holds already
			int index = 2;
			obj.setNotes(rs.getString(index++));
			long scanID = rs.getLong(index++);
			// getLong returns 0 for SQL NULL, so wasNull right after the read is what tells an
			// absent scan (null) from one with ID 0.
			obj.setScan(rs.wasNull() ? null : new Scan(scanID));
			obj.setTreatmentDate(rs.getDate(index++));
			long treatmentTypeID = rs.getLong(index++);
			obj.setTreatmentType(rs.wasNull() ? null : new TreatmentType(treatmentTypeID));
			// A NULL user column comes back as 0.
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
			// Characteristics are read on the same connection while rs is still open, and they
			// replace whatever list obj held before.
			obj.setAllTreatmentScanCharacteristics(loadCharacteristics(conn, obj));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	private static final String LOAD_CHARACTERISTICS = "select TREATMENTSCANCHARACTERISTIC_ID, CHARACTERISTIC_ID, DATEVALUE, NUMBERVALUE, STRINGVALUE "
			+ "from TREATMENTSCANCHARACTERISTIC where TREATMENTSCAN_ID = ? order by TREATMENTSCANCHARACTERISTIC_ID";

	private static final String CREATE_CHARACTERISTIC = "insert into TREATMENTSCANCHARACTERISTIC (TREATMENTSCANCHARACTERISTIC_ID, TREATMENTSCAN_ID, CHARACTERISTIC_ID, "
			+ "DATEVALUE, NUMBERVALUE, STRINGVALUE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * The values that were registered for the characteristics of the treatment.
	 */
	private ArrayList loadCharacteristics(Connection conn, TreatmentScan treatmentScan) throws SQLException
	{
		// Raw list of TreatmentScanCharacteristic; it stays empty when the scan has no rows.
		ArrayList characteristics = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = conn.prepareStatement(LOAD_CHARACTERISTICS);
			stmt.setLong(1, treatmentScan.getID());
			rs = stmt.executeQuery();
			// Rows arrive ordered by their own key.
			while (rs.next())
			{
				TreatmentScanCharacteristic tsc = new TreatmentScanCharacteristic(rs.getLong(1));
				long characteristicID = rs.getLong(2);
				tsc.setCharacteristic(rs.wasNull() ? null : new Characteristic(characteristicID));
				tsc.setDateValue(rs.getDate(3));
				{ double v = rs.getDouble(4); tsc.setNumberValue(rs.wasNull() ? null : Double.valueOf(v)); }
				// The number value above is kept as a Double, so a NULL column stays null instead
				// of becoming 0.0.
				tsc.setStringValue(rs.getString(5));
				// Every row points back to the same parent object passed in, not a new stub.
				tsc.setTreatmentScan(treatmentScan);
				characteristics.add(tsc);
			}
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return characteristics;
	}

	/**
	 * Stores the registered characteristic values of a new treatment scan.
	 */
	private void createCharacteristics(Connection conn, TreatmentScan treatmentScan, long sysUserID, Timestamp now) throws SQLException
	{
		// For a null or empty list nothing is prepared and nothing is written.
		if (treatmentScan.getAllTreatmentScanCharacteristics() == null || treatmentScan.getAllTreatmentScanCharacteristics().isEmpty())
			return;
		PreparedStatement stmt = null;
		try
		{
			// One statement is prepared and reused for every row, with all eight parameters bound
			// again each time.
			stmt = conn.prepareStatement(CREATE_CHARACTERISTIC);
			for (Object o : treatmentScan.getAllTreatmentScanCharacteristics())
			{
				TreatmentScanCharacteristic tsc = (TreatmentScanCharacteristic) o;
				// Each characteristic gets its own key from the TREATMENTSCANCHARACTERISTIC
				// counter, written into the object before its insert.
				long id = getTableNextID(conn, "TREATMENTSCANCHARACTERISTIC");
				tsc.setID(id);
				tsc.setTreatmentScan(treatmentScan);
				int index = 1;
				stmt.setLong(index++, id);
				// The parent key is the one createOrStore has just assigned, so this must run
				// after the parent row is inserted.
				stmt.setLong(index++, treatmentScan.getID());
				if (tsc.getCharacteristic() != null)
					stmt.setLong(index++, tsc.getCharacteristic().getID());
				else
					stmt.setNull(index++, Types.NUMERIC);
				stmt.setDate(index++, tsc.getDateValue());
				if (tsc.getNumberValue() != null) stmt.setDouble(index++, tsc.getNumberValue()); else stmt.setNull(index++, Types.NUMERIC);
				stmt.setString(index++, tsc.getStringValue());
				// User and timestamp are the parent's, so a scan and its characteristics carry the
				// same TIMESTAMP.
				stmt.setLong(index++, sysUserID);
				stmt.setTimestamp(index++, now);
				stmt.executeUpdate();
			}
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		// Criteria property names map to columns here; any other name passes through unchanged and
		// must already be a TREATMENTSCAN column.
		if ("scan".equals(property))
			return "SCAN_ID";
		if ("treatmentType".equals(property))
			return "TREATMENTTYPE_ID";
		return property;
	}

	/**
	 * The treatment scans the criteria select (columns of TREATMENTSCAN, e.g. SCAN_ID), with
	 * their characteristic values, in the order they were registered.
	 */
	@Override
	public ArrayList getAllTreatmentScansForMaintainTreatmentScan(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		return getCollection(trans, sc);
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, TreatmentScan obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, TreatmentScan obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Insert and update bind the same values; the key comes first for an insert and last, in the
	 * where clause, for an update.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, TreatmentScan obj, long sysUserID, boolean createOperation) throws Exception
	{
		// Stays 0 for an update; only create returns a real key.
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			// The key is taken from the table's counter and set on obj before the insert runs.
			id = getTableNextID(conn, "TREATMENTSCAN");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		stmt.setString(index++, obj.getNotes());
		if (obj.getScan() != null)
			stmt.setLong(index++, obj.getScan().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setDate(index++, obj.getTreatmentDate());
		if (obj.getTreatmentType() != null)
			stmt.setLong(index++, obj.getTreatmentType().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, sysUserID);
		// One clock reading serves the row, its characteristics and obj's timestamp.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		// An update that matched no row raises the same NO_DATA_FOUND error as a failed load.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// Characteristics are inserted only on create, after the parent row exists.
		if (createOperation)
			createCharacteristics(conn, obj, sysUserID, now);
		// An exception in any write above leaves obj's timestamp unchanged.
		obj.setTimestamp(now);
		return id;
	}
}
