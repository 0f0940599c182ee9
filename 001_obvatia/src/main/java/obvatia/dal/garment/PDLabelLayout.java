/*
 * Maps label layouts to and from the LABELLAYOUT table and answers two lookups on it. The
 * constructor fills the inherited CREATE, STORE, LOAD and REMOVE statements. create, store and
 * loadInfo bind or read their values by position, so each must follow the column order of its
 * string. getDefaultLabelLayout first finds a key, then fills the object through the inherited
 * loadInfo(trans, obj).
 */
package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.LabelLayout;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of label layout (table LABELLAYOUT).
 */
@Repository
public final class PDLabelLayout extends PersistenceDelegate<LabelLayout> implements IPDLabelLayout {

	/**
	 * The placeholders in these strings are bound by position in the methods below, so adding or
	 * reordering a column here means changing the matching setter or getter sequence too.
	 */
	public PDLabelLayout() {
		CREATE = "insert into LABELLAYOUT (LABELLAYOUT_ID, CODE, LABELTYPE, STERILE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
		STORE = "update LABELLAYOUT set CODE = ?, LABELTYPE = ?, STERILE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LABELLAYOUT_ID = ?";
		LOAD = "select LABELLAYOUT_ID, CODE, LABELTYPE, STERILE, SYSTEMUSER_ID, TIMESTAMP from LABELLAYOUT where LABELLAYOUT_ID = ?";
		REMOVE = "delete from LABELLAYOUT where LABELLAYOUT_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, LabelLayout obj, long sysUserID) throws Exception {
		// The key comes from getTableNextID before the insert and is returned; obj itself is not
		// given the new ID here.
		long id = getTableNextID(conn, "LABELLAYOUT");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setString(col++, obj.getCode());
		stmt.setInt(col++, obj.getLabelType());
		// The sterile flag is stored as the text Y or N, and loadInfo reads any other value,
		// including NULL, back as false.
		stmt.setString(col++, obj.isSterile() ? "Y" : "N");
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, LabelLayout obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setString(col++, obj.getCode());
		stmt.setInt(col++, obj.getLabelType());
		stmt.setString(col++, obj.isSterile() ? "Y" : "N");
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		// The ID goes last because it fills the where placeholder after the five set columns.
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, LabelLayout obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 of LOAD is the ID that obj already holds, so reading starts at column 2.
			int col = 2;
			obj.setCode(rs.getString(col++));
			obj.setLabelType(rs.getInt(col++));
			obj.setSterile("Y".equals(rs.getString(col++)));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The label type of the layout.
	 */
	@Override
	public int getLabelLayoutType(Transaction trans, long labelLayoutID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// This stays 0 when no layout has this ID, and also when handle returns after an
		// exception.
		int result = 0;
		try {
			stmt = trans.getConnection().prepareStatement("select LABELTYPE from LABELLAYOUT where LABELLAYOUT_ID = ?");
			stmt.setLong(1, labelLayoutID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The first layout of the label type, or null.
	 */
	@Override
	public LabelLayout getDefaultLabelLayout(Transaction trans, int labelType) throws ServerArchipelException {
		LabelLayout obj = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement("select LABELLAYOUT_ID from LABELLAYOUT where LABELTYPE = ? order by LABELLAYOUT_ID");
			stmt.setInt(1, labelType);
			rs = stmt.executeQuery();
			if (rs.next()) {
				obj = new LabelLayout(rs.getLong(1));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The full load runs only after the lookup's result set and statement are closed, so just
		// one of them is open at a time. When no row matched, null is returned without any load.
		if (obj != null) {
			loadInfo(trans, obj);
		}
		return obj;
	}
}
