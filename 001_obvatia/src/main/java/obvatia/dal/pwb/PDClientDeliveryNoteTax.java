/*
 * Keeps the tax of a client delivery note per tax group in CLIENTDELIVERYNOTETAX. The object's ID
 * is the note's ID and is not generated. Rows are told apart by the pair of note and tax group:
 * store updates by both, while loadInfo reads the note's rows and picks the one for the object's
 * tax group.
 */
package obvatia.dal.pwb;

import obvatia.bl.billing.TaxGroup;
import obvatia.bl.pwb.ClientDeliveryNoteTax;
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
 * The tax of a client delivery note per tax group; a row's key is the note and the tax group (the
 * object's ID is the note's).
 */
@Repository
public class PDClientDeliveryNoteTax extends PersistenceDelegate<ClientDeliveryNoteTax> implements IPDClientDeliveryNoteTax {

	public PDClientDeliveryNoteTax() {
		// No key is generated; the note's ID fills the first column.
		CREATE = "insert into CLIENTDELIVERYNOTETAX (CLIENTDELIVERYNOTE_ID, TAXGROUP_ID, OVERAMOUNT, TAXPERCENTAGE, TAXAMOUNT, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		LOAD = "select TAXGROUP_ID, OVERAMOUNT, TAXPERCENTAGE, TAXAMOUNT, SYSTEMUSER_ID, TIMESTAMP from CLIENTDELIVERYNOTETAX where CLIENTDELIVERYNOTE_ID = ? ";
		// The update matches both the note and the tax group, which are bound last.
		STORE = "update CLIENTDELIVERYNOTETAX set OVERAMOUNT = ?, TAXPERCENTAGE = ?, TAXAMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTDELIVERYNOTE_ID = ? and TAXGROUP_ID = ? ";
		// Removes the rows of every tax group of the note.
		REMOVE = "delete from CLIENTDELIVERYNOTETAX where CLIENTDELIVERYNOTE_ID = ? ";
		TABLENAME = "CLIENTDELIVERYNOTETAX";
		// The note's key column serves as the ID column.
		TABLENAME_ID = "CLIENTDELIVERYNOTE_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, ClientDeliveryNoteTax obj, long sysUserID) throws Exception {
		int idx = 1;
		// The object's ID is the note's ID. It is inserted and returned unchanged.
		stmt.setLong(idx++, obj.getID());
		if (obj.getTaxgroup() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getTaxgroup().getID());
		stmt.setDouble(idx++, obj.getOveramount());
		stmt.setDouble(idx++, obj.getTaxpercentage());
		stmt.setDouble(idx++, obj.getTaxamount());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, ClientDeliveryNoteTax obj, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setDouble(idx++, obj.getOveramount());
		stmt.setDouble(idx++, obj.getTaxpercentage());
		stmt.setDouble(idx++, obj.getTaxamount());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, obj.getID());
		// A null tax group binds NULL. "TAXGROUP_ID = NULL" matches no row in SQL, so the update
		// then reports NO_DATA_FOUND.
		if (obj.getTaxgroup() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getTaxgroup().getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Loads the tax of the note (of its tax group when the object names one, else the first).
	 */
	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, ClientDeliveryNoteTax obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			boolean found = false;
			// Rows of the note are scanned until one matches. With no tax group named, the first
			// row returned is used, and LOAD has no ordering.
			while (!found && rs.next()) {
				long taxGroupID = rs.getLong(1);
				if (obj.getTaxgroup() != null && obj.getTaxgroup().getID() != taxGroupID)
					continue;
				found = true;
				int idx = 1;
				// When no tax group was named, the object takes the group of the row read.
				if (obj.getTaxgroup() == null)
					obj.setTaxgroup(new TaxGroup(taxGroupID));
				// Skips column 1, the tax group already read above.
				idx++;
				obj.setOveramount(rs.getDouble(idx++));
				obj.setTaxpercentage(rs.getDouble(idx++));
				obj.setTaxamount(rs.getDouble(idx++));
				obj.setSystemUserID(rs.getLong(idx++));
				obj.setTimestamp(rs.getTimestamp(idx++));
			}
			// Raised when the note has no rows or none for the named tax group.
			if (!found)
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Deletes the taxes of the client delivery note.
	 */
	public void deleteAll(Transaction trans, long clientDeliveryNoteID) throws ServerArchipelException {
		// Removes the rows of every tax group of the note in one call.
		removeRecords(trans, "CLIENTDELIVERYNOTETAX", "CLIENTDELIVERYNOTE_ID", clientDeliveryNoteID);
	}

}
