/*
 * Keeps one email setting per plant and document type: copy and blind-copy addresses, sender
 * account, subject, body and delay. The plant is an optional reference stored as PLANT_ID. On load
 * it becomes a Plant built from the ID alone, or null when the column is NULL. Beyond the usual
 * create, store and load, getDBColumnByProperty translates property names to columns, and
 * existEmailSettingForDocType checks whether a plant already has a setting for a type.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.plant.Plant;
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
 * The email settings of the plants per document type: sender, copies, subject and body.
 */
@Repository
public class PDEmailSetting extends PersistenceDelegate<EmailSetting> implements IPDEmailSetting {

	public PDEmailSetting() {
		// Eleven placeholders: the key, eight data columns, the user and the time.
		CREATE = "insert into EMAILSETTING (EMAILSETTING_ID, PLANT_ID, DOCUMENTTYPE, TOCC, TOBCC, FROMACCOUNT, SUBJECT, BODY, DELAY, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(11) + ")";
		LOAD = "select PLANT_ID, DOCUMENTTYPE, TOCC, TOBCC, FROMACCOUNT, SUBJECT, BODY, DELAY, SYSTEMUSER_ID, TIMESTAMP from EMAILSETTING where EMAILSETTING_ID = ? ";
		STORE = "update EMAILSETTING set PLANT_ID = ?, DOCUMENTTYPE = ?, TOCC = ?, TOBCC = ?, FROMACCOUNT = ?, SUBJECT = ?, BODY = ?, DELAY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EMAILSETTING_ID = ? ";
		REMOVE = "delete from EMAILSETTING where EMAILSETTING_ID = ? ";
		TABLENAME = "EMAILSETTING";
		TABLENAME_ID = "EMAILSETTING_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, EmailSetting obj, long sysUserID) throws Exception {
		int idx = 1;
		long id = getTableNextID(con, "EMAILSETTING");
		stmt.setLong(idx++, id);
		// A setting without a plant stores PLANT_ID as SQL NULL; otherwise it stores the plant's
		// ID.
		if (obj.getPlant() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getPlant().getID());
		stmt.setInt(idx++, obj.getDocumentType());
		stmt.setString(idx++, obj.getToCC());
		stmt.setString(idx++, obj.getToBCC());
		stmt.setString(idx++, obj.getFromAccount());
		stmt.setString(idx++, obj.getSubject());
		stmt.setString(idx++, obj.getBody());
		stmt.setInt(idx++, obj.getDelay());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, EmailSetting obj, long sysUserID) throws Exception {
		int idx = 1;
		// The same null handling as in create keeps store from clearing or rewriting the plant in
		// a different way.
		if (obj.getPlant() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getPlant().getID());
		stmt.setInt(idx++, obj.getDocumentType());
		stmt.setString(idx++, obj.getToCC());
		stmt.setString(idx++, obj.getToBCC());
		stmt.setString(idx++, obj.getFromAccount());
		stmt.setString(idx++, obj.getSubject());
		stmt.setString(idx++, obj.getBody());
		stmt.setInt(idx++, obj.getDelay());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// The key is the eleventh parameter, after the ten set columns.
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, EmailSetting obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			{ long id = rs.getLong(idx++); obj.setPlant(rs.wasNull() ? null : new Plant(id)); }
			obj.setDocumentType(rs.getInt(idx++));
			obj.setToCC(rs.getString(idx++));
			obj.setToBCC(rs.getString(idx++));
			obj.setFromAccount(rs.getString(idx++));
			obj.setSubject(rs.getString(idx++));
			obj.setBody(rs.getString(idx++));
			obj.setDelay(rs.getInt(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only documentType and plant are translated; any other name is returned unchanged, so it
		// must already equal a column name.
		if (property.equals("documentType")) return "DOCUMENTTYPE";
		if (property.equals("plant")) return "PLANT_ID";
		return property;
	}

	/**
	 * Whether the plant has an email setting for the document type.
	 */
	public boolean existEmailSettingForDocType(Transaction trans, long plantID, int docType) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// count(*) always yields one row, so the method returns true exactly when at least one
			// setting matches the plant and type.
			stmt = trans.getConnection().prepareStatement("select count(*) from EMAILSETTING where PLANT_ID = ? and DOCUMENTTYPE = ? ");
			stmt.setLong(1, plantID);
			stmt.setInt(2, docType);
			rs = stmt.executeQuery();
			return rs.next() && rs.getInt(1) > 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only through the catch, when the query failed and the handler returned instead
		// of throwing.
		return false;
	}

}
