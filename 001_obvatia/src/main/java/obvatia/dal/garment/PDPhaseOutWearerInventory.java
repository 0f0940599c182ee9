/*
 * Maps rows of PHASEOUTWEARERINVENTORY to PhaseOutWearerInventory objects; each row points to a
 * wearer inventory through PHASEINWEARERINVENTORY_ID and to a product conversion size. create
 * takes a new key and inserts, store rewrites the non-key columns of an existing key, and loadInfo
 * fills an object that holds only its key. All three bind or read in the column order of the texts
 * set in the constructor, and every write stamps the user passed in and the current time.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.WearerInventory;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.PhaseOutWearerInventory;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of phase out wearer inventory (table PHASEOUTWEARERINVENTORY).
 */
@Repository
public final class PDPhaseOutWearerInventory extends PersistenceDelegate<PhaseOutWearerInventory> implements IPDPhaseOutWearerInventory {

	public PDPhaseOutWearerInventory() {
		CREATE = "insert into PHASEOUTWEARERINVENTORY (PHASEOUTWEARERINVENTORY_ID, PHASEINWEARERINVENTORY_ID, PRODUCTCONVERSIONSIZE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
		STORE = "update PHASEOUTWEARERINVENTORY set PHASEINWEARERINVENTORY_ID = ?, PRODUCTCONVERSIONSIZE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PHASEOUTWEARERINVENTORY_ID = ?";
		LOAD = "select PHASEOUTWEARERINVENTORY_ID, PHASEINWEARERINVENTORY_ID, PRODUCTCONVERSIONSIZE_ID, SYSTEMUSER_ID, TIMESTAMP from PHASEOUTWEARERINVENTORY where PHASEOUTWEARERINVENTORY_ID = ?";
		REMOVE = "delete from PHASEOUTWEARERINVENTORY where PHASEOUTWEARERINVENTORY_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, PhaseOutWearerInventory obj, long sysUserID) throws Exception {
		// The key is fetched before binding, bound first and returned to the caller.
		long id = getTableNextID(conn, "PHASEOUTWEARERINVENTORY");
		int col = 1;
		stmt.setLong(col++, id);
		// References missing on the object are written as SQL NULL, here and for the conversion
		// size.
		if (obj.getPhaseInWearerInventory() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPhaseInWearerInventory().getID());
		}
		if (obj.getProductConversionSize() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProductConversionSize().getID());
		}
		stmt.setLong(col++, sysUserID);
		// The timestamp is always the time of the write.
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, PhaseOutWearerInventory obj, long sysUserID) throws Exception {
		int col = 1;
		if (obj.getPhaseInWearerInventory() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPhaseInWearerInventory().getID());
		}
		if (obj.getProductConversionSize() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProductConversionSize().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		// The key fills the where clause, after the four set columns.
		stmt.setLong(col++, obj.getID());
		// No updated row means the key does not exist; it is reported as an SQLException carrying
		// NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PhaseOutWearerInventory obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the key the object already holds.
			int col = 2;
			long phaseInWearerInventoryID = rs.getLong(col++);
			// The phase-in reference is loaded as a WearerInventory, and 0 counts as none as well
			// as NULL; the conversion size below becomes null only on SQL NULL.
			obj.setPhaseInWearerInventory((rs.wasNull() || phaseInWearerInventoryID == 0) ? null : new WearerInventory(phaseInWearerInventoryID));
			long productConversionSizeID = rs.getLong(col++);
			obj.setProductConversionSize(rs.wasNull() ? null : new ProductConversionSize(productConversionSizeID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}
}
