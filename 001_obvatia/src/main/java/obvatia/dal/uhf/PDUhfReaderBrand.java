/*
 * Maps UHFREADERBRAND rows, which hold only a brand number and a name besides their key, to
 * UhfReaderBrand objects. create, store and loadInfo use fixed parameter and column positions that
 * must match CREATE, STORE and LOAD.
 */
package obvatia.dal.uhf;

import obvatia.bl.uhf.UhfReaderBrand;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * The brands of the UHF readers (the brand box of the reader configuration).
 */
@Repository
public class PDUhfReaderBrand extends PersistenceDelegate<UhfReaderBrand> implements IPDUhfReaderBrand {

	public PDUhfReaderBrand() {
		CREATE = "insert into UHFREADERBRAND (UHFREADERBRAND_ID, BRANDNUMBER, NAME) values (" + getParams(3) + ")";
		LOAD = "select BRANDNUMBER, NAME from UHFREADERBRAND where UHFREADERBRAND_ID = ? ";
		STORE = "update UHFREADERBRAND set BRANDNUMBER = ?, NAME = ? where UHFREADERBRAND_ID = ? ";
		REMOVE = "delete from UHFREADERBRAND where UHFREADERBRAND_ID = ? ";
		TABLENAME = "UHFREADERBRAND";
		TABLENAME_ID = "UHFREADERBRAND_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, UhfReaderBrand obj, long sysUserID) throws Exception {
		// Positions 1 to 3 follow the insert's column list: key, brand number, name; the key
		// reaches obj only after execute returns.
		long id = getTableNextID(con, "UHFREADERBRAND");
		stmt.setLong(1, id);
		stmt.setLong(2, obj.getBrandNumber());
		stmt.setString(3, obj.getName());
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, UhfReaderBrand obj, long sysUserID) throws Exception {
		stmt.setLong(1, obj.getBrandNumber());
		stmt.setString(2, obj.getName());
		// The key at position 3 fills the where clause; no row with it gives an SQLException with
		// vendor code NO_DATA_FOUND.
		stmt.setLong(3, obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, UhfReaderBrand obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// getLong returns 0 for a NULL brand number.
			obj.setBrandNumber(rs.getLong(1));
			obj.setName(rs.getString(2));
		} finally {
			DbUtils.close(rs);
		}
	}
}
