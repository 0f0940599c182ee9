package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.product.TreatmentTypePerBU;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of TreatmentTypePerBU: the rows of table TREATMENTTYPEPERBU.
 */
@Repository
public class PDTreatmentTypePerBU extends PersistenceDelegate<TreatmentTypePerBU> implements IPDTreatmentTypePerBU
{
	public PDTreatmentTypePerBU()
	{
		TABLENAME = "TREATMENTTYPEPERBU";
		TABLENAME_ID = "TREATMENTTYPEPERBU_ID";
		CREATE = "insert into TREATMENTTYPEPERBU (TREATMENTTYPEPERBU_ID, TREATMENTTYPE_ID, REGISTERBYDEFAULT, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		LOAD = "select TREATMENTTYPEPERBU_ID, TREATMENTTYPE_ID, REGISTERBYDEFAULT, SYSTEMUSER_ID, TIMESTAMP from TREATMENTTYPEPERBU where TREATMENTTYPEPERBU_ID = ?";
		STORE = "update TREATMENTTYPEPERBU set TREATMENTTYPE_ID = ?, REGISTERBYDEFAULT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TREATMENTTYPEPERBU_ID = ?";
		REMOVE = "delete from TREATMENTTYPEPERBU where TREATMENTTYPEPERBU_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, TreatmentTypePerBU obj) throws Exception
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
			long treatmentTypeID = rs.getLong(index++);
			obj.setTreatmentType(rs.wasNull() ? null : new TreatmentType(treatmentTypeID));
			obj.setRegisterByDefault("Y".equals(rs.getString(index++)));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, TreatmentTypePerBU obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, TreatmentTypePerBU obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Insert and update bind the same values; the key comes first for an insert and last, in the
	 * where clause, for an update.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, TreatmentTypePerBU obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			id = getTableNextID(conn, "TREATMENTTYPEPERBU");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		if (obj.getTreatmentType() != null)
			stmt.setLong(index++, obj.getTreatmentType().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setString(index++, obj.isRegisterByDefault() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setTimestamp(now);
		return id;
	}
}
