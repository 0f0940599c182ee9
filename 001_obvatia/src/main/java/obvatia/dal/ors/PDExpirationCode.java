/*
 * Maps ExpirationCode objects to their table and keeps their descriptions in several languages
 * through a DescriptionObjectPDHelper set up for the description table. create and store share one
 * binding routine. After each write, the descriptions are rewritten under the same key. loadInfo
 * reads the row and then the descriptions, and removal clears the descriptions before the row
 * goes.
 */
package obvatia.dal.ors;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import obvatia.bl.ors.ExpirationCode;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The expiration codes of OR packs (EXPIRATIONCODE, descriptions in EXPIRATIONCODE_DESC): the
 * days until a pack expires and the days it may stay in stock.
 */
@Repository
public class PDExpirationCode extends PersistenceDelegate<ExpirationCode> implements IPDExpirationCode {

	/**
	 * Reads and writes the description rows under the key of the expiration code; createOrStore,
	 * loadInfo and the description lookup in loadInfo all go through it.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	public PDExpirationCode() {
		// The key is the last column here, as it is in STORE's where clause, so createOrStore
		// binds the same six values in the same order for both statements.
		CREATE = "insert into EXPIRATIONCODE (CODE, EXPIRATIONDAYS, STOCKEXPIRATIONDAYS, SYSTEMUSER_ID, TIMESTAMP, EXPIRATIONCODE_ID) values (" + getParams(6) + ")";
		LOAD = "select CODE, EXPIRATIONDAYS, STOCKEXPIRATIONDAYS, SYSTEMUSER_ID, TIMESTAMP from EXPIRATIONCODE where EXPIRATIONCODE_ID = ? ";
		STORE = "update EXPIRATIONCODE set CODE = ?, EXPIRATIONDAYS = ?, STOCKEXPIRATIONDAYS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EXPIRATIONCODE_ID = ? ";
		REMOVE = "delete from EXPIRATIONCODE where EXPIRATIONCODE_ID = ? ";
		TABLENAME = "EXPIRATIONCODE";
		TABLENAME_ID = "EXPIRATIONCODE_ID";
		pdDescriptionObject = new DescriptionObjectPDHelper("EXPIRATIONCODE_DESC");
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, ExpirationCode obj, long sysUserID) throws Exception {
		return createOrStore(con, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, ExpirationCode obj, long sysUserID) throws Exception {
		createOrStore(con, stmt, obj, sysUserID, false);
	}

	private long createOrStore(Connection con, PreparedStatement stmt, ExpirationCode obj, long sysUserID, boolean createOperation) throws Exception {
		// A new code takes the next key of the table; an update keeps the key the object already
		// has.
		long id = createOperation ? getTableNextID(con, "EXPIRATIONCODE") : obj.getID();
		int idx = 1;
		stmt.setString(idx++, obj.getCode());
		stmt.setInt(idx++, obj.getExpirationDays());
		stmt.setInt(idx++, obj.getStockExpirationDays());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, id);
		int rows = stmt.executeUpdate();
		// An update that touches no row means the code no longer exists; an insert always adds
		// one, so only updates are checked.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// The key is set on the object before the descriptions are written, so they are stored
		// under it.
		obj.setID(id);
		pdDescriptionObject.storeDescriptions(con, id, sysUserID, obj.getAllDescriptions());
		// Only a create reports the new key; store ignores the 0.
		return createOperation ? id : 0;
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, ExpirationCode obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			obj.setCode(rs.getString(idx++));
			obj.setExpirationDays(rs.getInt(idx++));
			obj.setStockExpirationDays(rs.getInt(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
			obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(con, obj.getID()));
			// the combo boxes show the description in the session's language
			obj.setDescription(pdDescriptionObject.getDescription(con, obj.getID(), getSession().getCurrentLanguage().getID()));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException {
		// The description rows go first, so none are left behind with the key of a removed code.
		removeRecords(trans, "EXPIRATIONCODE_DESC", "EXPIRATIONCODE_ID", id);
	}

}
