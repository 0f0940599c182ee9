/*
 * Keeps out of service records in OUTOFSERVICEPRODUCT, each naming a stock reservation per grade,
 * a status, a date, a remark and a sequence number. loadInfo and createOrStore move the same
 * columns in and out. Both set the previous status equal to the current one, so after a load or a
 * write statusPrev matches status until the entity changes. isOutOfServiceSRG answers from the
 * table alone, counting records in status 0 dated before now.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.product.OutOfServiceProduct;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of OutOfServiceProduct: the rows of table OUTOFSERVICEPRODUCT, a stock reservation
 * per grade taken out of service from a date (status 0 while it is out of service).
 */
@Repository
public class PDOutOfServiceProduct extends PersistenceDelegate<OutOfServiceProduct> implements IPDOutOfServiceProduct
{
	/** The status of a product that is out of service. */
	private static final int STATUS_OUT_OF_SERVICE = 0;

	public PDOutOfServiceProduct()
	{
		TABLENAME = "OUTOFSERVICEPRODUCT";
		TABLENAME_ID = "OUTOFSERVICEPRODUCT_ID";
		// The key is the last column of CREATE, just as it is the where key of STORE, so
		// createOrStore binds the same eight values in the same order for both.
		CREATE = "insert into OUTOFSERVICEPRODUCT (STOCKRESERVATIONPERGRADE_ID, STATUS, OUTOFSERVICEDATE, REMARK, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP, "
				+ "OUTOFSERVICEPRODUCT_ID) values (" + getParams(8) + ")";
		LOAD = "select OUTOFSERVICEPRODUCT_ID, STOCKRESERVATIONPERGRADE_ID, STATUS, OUTOFSERVICEDATE, REMARK, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP "
				+ "from OUTOFSERVICEPRODUCT where OUTOFSERVICEPRODUCT_ID = ?";
		STORE = "update OUTOFSERVICEPRODUCT set STOCKRESERVATIONPERGRADE_ID = ?, STATUS = ?, OUTOFSERVICEDATE = ?, REMARK = ?, SEQUENCENUMBER = ?, SYSTEMUSER_ID = ?, "
				+ "TIMESTAMP = ? where OUTOFSERVICEPRODUCT_ID = ?";
		REMOVE = "delete from OUTOFSERVICEPRODUCT where OUTOFSERVICEPRODUCT_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, OutOfServiceProduct obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 2;
			// getLong reads a null column as 0, so wasNull tells the two apart and the entity gets
			// null instead of a reservation with key 0.
			long srgID = rs.getLong(idx++);
			obj.setStockReservationPerGrade(rs.wasNull() ? null : new StockReservationPerGrade(srgID));
			obj.setStatus(rs.getInt(idx++));
			// The previous status starts equal to the loaded one, which lets a later change of
			// status be detected by comparison.
			obj.setStatusPrev(obj.getStatus());
			obj.setOutOfServiceDate(rs.getDate(idx++));
			obj.setRemark(rs.getString(idx++));
			obj.setSequencenumber(rs.getInt(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, OutOfServiceProduct obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, OutOfServiceProduct obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	private long createOrStore(Connection conn, PreparedStatement stmt, OutOfServiceProduct obj, long sysUserID, boolean createOperation) throws Exception
	{
		// Store keeps the entity's key, while create takes a new one from getTableNextID.
		long id = createOperation ? getTableNextID(conn, "OUTOFSERVICEPRODUCT") : obj.getID();
		int index = 1;
		// A missing reservation is written as a null number, the counterpart of the wasNull check
		// in loadInfo.
		if (obj.getStockReservationPerGrade() != null)
			stmt.setLong(index++, obj.getStockReservationPerGrade().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, obj.getStatus());
		if (obj.getOutOfServiceDate() != null)
			stmt.setDate(index++, obj.getOutOfServiceDate());
		else
			stmt.setNull(index++, Types.DATE);
		stmt.setString(index++, obj.getRemark());
		stmt.setInt(index++, obj.getSequencenumber());
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		// The key goes last: in CREATE it fills OUTOFSERVICEPRODUCT_ID, and in STORE it fills the
		// where condition.
		stmt.setLong(index++, id);
		int rows = stmt.executeUpdate();
		// A store that touched no row means the key is unknown, and it is reported as
		// NO_DATA_FOUND.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// The entity is updated only after the statement succeeded, so an exception leaves its
		// key, timestamp and previous status as they were.
		obj.setID(id);
		obj.setTimestamp(now);
		obj.setStatusPrev(obj.getStatus());
		// Create returns the new key and store returns 0.
		return createOperation ? id : 0;
	}

	/**
	 * Whether the stock reservation per grade is out of service today.
	 */
	@Override
	public boolean isOutOfServiceSRG(Transaction trans, long stockReservationPerGradeID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Only records in status 0 dated before now count: one dated yesterday counts, and one
			// dated tomorrow does not count yet.
			stmt = trans.getConnection().prepareStatement("select count(*) from OUTOFSERVICEPRODUCT where STOCKRESERVATIONPERGRADE_ID = ? "
					+ "and OUTOFSERVICEDATE < sysdate and STATUS = ?");
			stmt.setLong(1, stockReservationPerGradeID);
			stmt.setInt(2, STATUS_OUT_OF_SERVICE);
			rs = stmt.executeQuery();
			// A single matching record is enough. An unknown reservation gives a count of 0, and
			// so false.
			return rs.next() && rs.getLong(1) > 0;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Reached only when handle returns after an error.
		return false;
	}
}
