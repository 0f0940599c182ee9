/*
 * Persists OrLabelsPerWorkstation rows, storing the five references as nullable keys and the
 * quantity as a number. create and store bind the shared columns through bind and differ only in
 * where the row key goes: first for the insert, last for the update's where clause. loadInfo turns
 * each NULL key back into a null reference. updateORLabelForWorkstation chooses between create and
 * store from the previous row.
 */
package obvatia.dal.ors;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.ors.OrLabelsPerWorkstation;
import obvatia.bl.ors.SterilizationRun;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The OR labels still to print per workstation (ORLABELSPERWORKSTATION): per product, size and
 * finishing method (and sterilization run) the quantity.
 */
@Repository
public class PDOrLabelsPerWorkstation extends PersistenceDelegate<OrLabelsPerWorkstation> implements IPDOrLabelsPerWorkstation {

	/**
	 * This column order sets the order in which bind writes the values and loadInfo reads them.
	 */
	private static final String FIELDS = "WORKSTATION_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STERILIZATIONRUN_ID, QUANTITY";

	public PDOrLabelsPerWorkstation() {
		// Nine parameters: the row key, the six FIELDS, the system user and the timestamp.
		CREATE = "insert into ORLABELSPERWORKSTATION (ORLABELSPERWORKSTATION_ID, " + FIELDS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		LOAD = "select " + FIELDS + ", SYSTEMUSER_ID, TIMESTAMP from ORLABELSPERWORKSTATION where ORLABELSPERWORKSTATION_ID = ? ";
		// Replacing each comma turns the list into assignments: "WORKSTATION_ID, PRODUCT_ID, ...,
		// QUANTITY" becomes "WORKSTATION_ID = ?, PRODUCT_ID = ?, ..., QUANTITY", and the appended
		// " = ?" completes the last one.
		STORE = "update ORLABELSPERWORKSTATION set " + FIELDS.replace(",", " = ?,") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ORLABELSPERWORKSTATION_ID = ? ";
		REMOVE = "delete from ORLABELSPERWORKSTATION where ORLABELSPERWORKSTATION_ID = ? ";
		TABLENAME = "ORLABELSPERWORKSTATION";
		TABLENAME_ID = "ORLABELSPERWORKSTATION_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, OrLabelsPerWorkstation obj, long sysUserID) throws Exception {
		long id = getTableNextID(con, "ORLABELSPERWORKSTATION");
		stmt.setLong(1, id);
		// bind fills parameters 2 to 7 and returns 8 for the system user; the timestamp goes to 9.
		int idx = bind(stmt, 2, obj);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, OrLabelsPerWorkstation obj, long sysUserID) throws Exception {
		// Here bind fills 1 to 6 and returns 7; the user and timestamp take 7 and 8, and the key
		// fills the where clause at 9.
		int idx = bind(stmt, 1, obj);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Returns the next free parameter index, which is idx plus six.
	 */
	private int bind(PreparedStatement stmt, int idx, OrLabelsPerWorkstation obj) throws SQLException {
		setID(stmt, idx++, obj.getWorkstation());
		setID(stmt, idx++, obj.getProduct());
		setID(stmt, idx++, obj.getSize());
		setID(stmt, idx++, obj.getFinishingMethod());
		setID(stmt, idx++, obj.getSterilizationRun());
		stmt.setInt(idx++, obj.getQuantity());
		return idx;
	}

	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException {
		// A missing reference, or one without a positive key such as an unsaved object, is written
		// as NULL.
		if (po != null && po.getID() > 0)
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, OrLabelsPerWorkstation obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			long id = rs.getLong(idx++);
			// wasNull refers to the value read last, so it is checked right after each getLong and
			// before the next column; getLong gives 0 for NULL, and this turns it into a null
			// reference.
			obj.setWorkstation(rs.wasNull() ? null : new Workstation(id));
			id = rs.getLong(idx++);
			obj.setProduct(rs.wasNull() ? null : new Product(id));
			id = rs.getLong(idx++);
			obj.setSize(rs.wasNull() ? null : new SizeDefinition(id));
			id = rs.getLong(idx++);
			obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(id));
			id = rs.getLong(idx++);
			obj.setSterilizationRun(rs.wasNull() ? null : new SterilizationRun(id));
			obj.setQuantity(rs.getInt(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Removes the labels row of the object. */
	public void removeObject(Transaction trans, PersistentObject obj) throws ServerArchipelException {
		remove(trans, obj.getID());
	}

	/**
	 * The labels row of the previous values (its product, size, finishing method on the
	 * workstation) takes the new values; without a previous row the new one is added.
	 */
	public void updateORLabelForWorkstation(Transaction trans, OrLabelsPerWorkstation obj, OrLabelsPerWorkstation prev) throws ServerArchipelException {
		// Without a previous row, or with one that was never saved, a new row is inserted.
		if (prev == null || prev.getID() <= 0) {
			create(trans, obj);
			return;
		}
		// The object takes over the previous row's key, so store overwrites that row with all the
		// new values instead of adding a second one.
		obj.setID(prev.getID());
		store(trans, obj);
	}
}
